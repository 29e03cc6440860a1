package com.app.fivetrashmetalband;

/**
 * The file to play for a track.
 */
public class MediaResult {
    public final String path;

    public MediaResult(String path) {
        this.path = path;
    }
}
