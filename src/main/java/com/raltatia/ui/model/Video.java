/*
 * A mutable bean: ApiHelper sets the id, name, description, trick play URL and ads flag, and
 * callers set the remaining fields. Unset fields keep their Java defaults (0, false, null), except
 * url.
 */
package com.raltatia.ui.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * An on-demand video. Its url is the HLS stream's, empty until one is read, and its duration is
 * in seconds.
 */
public class Video implements Serializable {
    private int id;
    private String name;
    private String description;
    /**
     * Starts empty rather than null, so getUrl returns a string even before setUrl.
     */
    private String url = "";
    private String externalUrl;
    /**
     * Null when the JSON lacks trick_play_url, because ApiHelper reads it with a null default.
     */
    private String trickPlayUrl;
    private float rating;
    /**
     * In seconds. getDurationFormatted renders it as a clock string.
     */
    private long duration;
    /**
     * False when the JSON has no ads flag, since ApiHelper uses optBoolean.
     */
    private boolean ads;
    private boolean ppv;
    private boolean ticket;
    private String purchaseUrl;
    private String price;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public String getTrickPlayUrl() {
        return trickPlayUrl;
    }

    public void setTrickPlayUrl(String trickPlayUrl) {
        this.trickPlayUrl = trickPlayUrl;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** For example 3725 s gives "1:02:05", and 605 s gives "10:05". */
    public String getDurationFormatted() {
        long hours = duration / 3600;
        // The modulo keeps minutes below 60 once hours are shown. Below an hour, duration / 60 is
        // already under 60.
        long minutes = duration / 60 % 60;
        long seconds = duration % 60;
        // Locale.US keeps ASCII digits whatever the device locale. 59 s gives "0:59", since
        // minutes are not zero-padded.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public boolean hasAds() {
        return ads;
    }

    public void setAds(boolean ads) {
        this.ads = ads;
    }

    public boolean isPpv() {
        return ppv;
    }

    public void setPpv(boolean ppv) {
        this.ppv = ppv;
    }

    public boolean hasTicket() {
        return ticket;
    }

    public void setTicket(boolean ticket) {
        this.ticket = ticket;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        this.purchaseUrl = purchaseUrl;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
