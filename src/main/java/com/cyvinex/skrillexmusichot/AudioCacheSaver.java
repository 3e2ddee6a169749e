/*
 * Saves a registered cache map on the service's worker thread. onHandleIntent looks up the map
 * that AudioCacheService holds under the FILENAME extra and hands it to writeMap, which
 * AudioCacheUpdater also calls. The service enters the foreground in onCreate, before any intent
 * is handled, and each handled intent ends in one broadcast carrying the file name.
 */
package com.cyvinex.skrillexmusichot;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name to that private file, in the foreground,
 * and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.cyvinex.skrillexmusichot.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.cyvinex.skrillexmusichot.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass give its own worker thread name, as AudioCacheUpdater does.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's earlier contents; the stream is closed even when write
        // throws, and the exception reaches the caller.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // Stays ERROR when no map is registered under the name, in which case the file is left
        // untouched.
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
