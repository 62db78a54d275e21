/*
 * An immutable value built by ApiHelper.getDvrFromJson. It can be serialized because Event,
 * Channel and Video are Serializable too.
 */
package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * A DVR recording: the recorded event, its channel, its status and, once there is one, its video.
 */
public class Dvr implements Serializable {
    /**
     * Constant names must match the backend's status strings exactly, since ApiHelper parses them
     * with valueOf and any other string throws.
     */
    public enum Status {
        PENDING, RECORDING, READY, FAILED
    }

    private final int id;
    private final Status status;
    private final Event event;
    private final Channel channel;
    /**
     * Null when the recording was read without readVideo or its JSON has no video.
     */
    private final Video video;

    public Dvr(int id, Status status, Event event, Channel channel, Video video) {
        this.id = id;
        this.status = status;
        this.event = event;
        this.channel = channel;
        this.video = video;
    }

    public int getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public Event getEvent() {
        return event;
    }

    public Channel getChannel() {
        return channel;
    }

    public Video getVideo() {
        return video;
    }
}
