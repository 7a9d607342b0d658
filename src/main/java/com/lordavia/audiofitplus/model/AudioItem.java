/*
 * A plain mutable holder for one media library entry, filled field by field through setters. The
 * audio list page reads its path, title, artist and duration.
 */
package com.lordavia.audiofitplus.model;

import android.net.Uri;

/**
 * One audio file of the media library.
 */
public class AudioItem {
    private int id;
    /**
     * Compared with the deck's current path to mark a row, and turned into the file Uri that a
     * pick returns.
     */
    private String path;
    private long dateAdded;
    /**
     * Passed unchanged to TimeFormatter.format for the row's duration text.
     */
    private long duration;
    private long size;
    private String title;
    private String artist;
    private String album;
    /**
     * Four separate booleans, so an item may carry any mix of these kinds.
     */
    private boolean ringtone;
    private boolean notification;
    private boolean music;
    private boolean alarm;
    private Uri contentUri;

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setRingtone(boolean ringtone) {
        this.ringtone = ringtone;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public void setMusic(boolean music) {
        this.music = music;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }
}
