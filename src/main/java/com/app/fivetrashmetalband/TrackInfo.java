/*
 * Holds the title, artist, album and genre tags of one track, set once by the constructor.
 */
package com.app.fivetrashmetalband;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
