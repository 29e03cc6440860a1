/*
 * The fields are final, so a track is fixed once built; the player screen uses path as the track's
 * key in the audio cache.
 */
package com.app.fivetrashmetalband;

/**
 * One track: its URL, title, description and type.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
