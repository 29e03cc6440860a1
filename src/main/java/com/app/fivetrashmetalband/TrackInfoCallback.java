package com.app.fivetrashmetalband;

/**
 * Answered on the main thread with a track's tags, or null when its file has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
