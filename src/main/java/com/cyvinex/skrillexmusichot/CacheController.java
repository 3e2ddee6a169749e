package com.cyvinex.skrillexmusichot;

/**
 * What the app asks of the audio cache through the bound AudioCacheService.
 */
public interface CacheController {
    /** Told of each change of an item's status. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void selectFile(String filename);

    boolean download(String url);

    boolean deleteItem(String key);

    boolean isCached(String key);

    String getPath(String url);
}
