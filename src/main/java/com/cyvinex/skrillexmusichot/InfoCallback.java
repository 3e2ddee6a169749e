package com.cyvinex.skrillexmusichot;

/**
 * Told, on the main thread, of the track info read from an item's file; null when it has none.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
