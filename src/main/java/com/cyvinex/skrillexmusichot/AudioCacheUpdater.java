/*
 * Handles only SET_DOWNLOADED, on the worker thread and in the foreground that it inherits. It
 * picks the map AudioCacheService holds under AUDIO_CACHE_FILENAME, falling back to reading that
 * file or to a new empty map. It marks the KEY item downloaded at PATH and saves the map with
 * writeMap. One broadcast follows: SAVED with the path and autoplay extras, or ERROR.
 */
package com.cyvinex.skrillexmusichot;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the current one: the map registered
 * under that file's name, else the file as read, is updated and written back.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String ACTION_SET_DOWNLOADED = "com.cyvinex.skrillexmusichot.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.cyvinex.skrillexmusichot.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.cyvinex.skrillexmusichot.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The action is set once the outcome is known; KEY goes on both outcomes so a receiver can
        // tell which item it concerns.
        Intent done = new Intent();
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setPath comes first, and it deletes a file left at the item's old path when that
            // path differs from the new one.
            map.setPath(key, path);
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            writeMap(this, filename, map);
            done.setAction(BROADCAST_PREFIX + "SAVED");
            done.putExtra(EXTRA + "PATH", path);
            done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            done.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            done.setAction(BROADCAST_PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
