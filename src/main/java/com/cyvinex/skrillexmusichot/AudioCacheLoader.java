/*
 * Loads one cache file on the service's worker thread. The FILENAME extra names a file in the
 * app's private files, and AudioCacheMap.read parses it. The new map is registered with
 * AudioCacheService under that same name, and then a broadcast names the outcome.
 */
package com.cyvinex.skrillexmusichot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a new map, registers the map under the
 * file's name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.cyvinex.skrillexmusichot.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.cyvinex.skrillexmusichot.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cyvinex.skrillexmusichot.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // FileNotFoundException is a subclass of IOException, so its catch must come first; a
        // missing file is reported as FILE_NOT_FOUND, not ERROR.
        try (InputStream in = openFileInput(filename)) {
            // A malformed line or unknown status makes read throw, so nothing is registered and
            // the result is ERROR.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        // The flag is only passed through, defaulting to false, for the receiver to act on.
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
