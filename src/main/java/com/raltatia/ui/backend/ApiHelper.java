package com.raltatia.ui.backend;

import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.Video;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the models from the backend's JSON.
 */
public class ApiHelper {
    private ApiHelper() {
    }

    /**
     * Reads a video's id, name, description, trick play URL and ads. The screens read the access,
     * source, rating and duration fields themselves.
     */
    public static Video getVideoFromJson(JSONObject json) throws JSONException {
        Video video = new Video();
        video.setId(json.getInt("id"));
        video.setName(json.getString("name"));
        video.setDescription(json.optString("description"));
        video.setTrickPlayUrl(json.optString("trick_play_url", null));
        video.setAds(json.optBoolean("ads"));
        return video;
    }

    /**
     * Reads a recording with its event and channel, and, with readVideo, its video (HLS source
     * and duration included), when it has one.
     */
    public static Dvr getDvrFromJson(JSONObject json, boolean readVideo) throws JSONException {
        JSONObject jsonEvent = json.getJSONObject("event");
        JSONObject jsonChannel = json.getJSONObject("channel");
        Video video = null;
        if (readVideo && json.has("video")) {
            JSONObject jsonVideo = json.getJSONObject("video");
            video = getVideoFromJson(jsonVideo);
            video.setUrl(jsonVideo.getJSONObject("sources").getString("hls"));
            video.setDuration(jsonVideo.getLong("duration"));
        }
        return new Dvr(json.getInt("id"),
                Dvr.Status.valueOf(json.getString("status")),
                new Event(jsonEvent.getInt("id"), jsonEvent.getString("name"), jsonEvent.optString("description"),
                        jsonEvent.getLong("start"), jsonEvent.getLong("duration")),
                new Channel(jsonChannel.getString("name")),
                video);
    }
}
