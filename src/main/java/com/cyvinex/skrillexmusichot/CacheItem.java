package com.cyvinex.skrillexmusichot;

/**
 * One entry of the audio cache: where its file is, whether the file is there, and its download
 * status and progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile String path = "";
    volatile boolean available;
    volatile Status status = Status.READY;
    volatile int progress;

    /** An item that is not in the cache. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
