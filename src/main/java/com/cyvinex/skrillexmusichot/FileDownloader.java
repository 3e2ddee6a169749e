/*
 * Each request is handled in turn on the service's worker thread. Cancels are recorded in
 * cancelTimes on the main thread as they arrive, so the worker sees them before connecting and
 * after each chunk it reads. Every broadcast is built by result, which copies the request's uri,
 * path, cache file name and autoplay extras. A request may add an Accept header and a list of
 * content types to refuse. A download that hits an IOException or is cancelled midway has its file
 * deleted.
 */
package com.cyvinex.skrillexmusichot;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, broadcasting DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED. CANCEL is caught in onStartCommand on the main thread, so it
 * reaches the running download as well as those still queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.cyvinex.skrillexmusichot.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.cyvinex.skrillexmusichot.FileDownloader.broadcast.";
    private static final String EXTRA = "com.cyvinex.skrillexmusichot.extra.";

    /** The time of the latest cancel of each uri: downloads queued before it are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Math::max keeps the latest cancel per uri, so cancels at 1000 then 900 leave
                // 1000; a cancel without TIMESTAMP uses its arrival time.
                cancelTimes.merge(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()), Math::max);
            }
        }
        // The cancel is still queued to super, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long queuedAt) {
        Long cancelledAt = cancelTimes.get(uri);
        // A request queued at or before the cancel is cancelled: with a cancel at 1000, requests
        // stamped 1000 or 900 stop and one stamped 1100 runs.
        return cancelledAt != null && queuedAt <= cancelledAt;
    }

    /** A broadcast carrying the request's uri, path, cache file name and autoplay extras. */
    private Intent result(Intent request, String name) {
        Intent result = new Intent(BROADCAST_PREFIX + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        result.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        result.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        result.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return result;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Without TIMESTAMP the request counts as queued now, after any earlier cancel, so only a
        // later cancel stops it.
        long queuedAt = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        if (isCancelled(fromUri, queuedAt)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        send(result(intent, "DOWNLOADING"));
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        boolean cancelled = false;
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try (InputStream in = connection.getInputStream()) {
                String type = connection.getContentType();
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, trimmed and lowercased: Audio/MPEG; charset=x
                // becomes audio/mpeg, so the list must hold lowercase types. No file has been
                // created yet when this refuses.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Unacceptable type " + type + ": " + fromUri));
                    return;
                }
                // URLConnection gives -1 when the length is unknown; it is sent as TOTAL_BYTES
                // unchanged.
                long total = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[65536];
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                        // Checked after each read but before writing, so the chunk just read is
                        // dropped; break closes both streams through try-with-resources.
                        if (isCancelled(fromUri, queuedAt)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        // PROGRESS_BYTES is the running total, sent once per chunk of up to 65536
                        // bytes.
                        send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partial file is removed before ERROR is sent.
            file.delete();
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e)));
            return;
        }
        if (cancelled) {
            file.delete();
            send(result(intent, "CANCELLED"));
        } else {
            send(result(intent, "DOWNLOADED"));
        }
    }
}
