package com.cyvinex.skrillexmusichot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to cache audio items.
 *
 * Downloads audio files into the cache directory through FileDownloader,
 * keeps the current AudioCacheMap in sync, loads and saves cache files
 * through AudioCacheLoader and AudioCacheSaver, and reports every change
 * with a local broadcast. While downloads are running, a progress
 * notification is shown and the service stays in the foreground.
 */

public class AudioCacheService extends Service implements CacheController {
        LocalBroadcastManager broadcaster;
        /**
         * This registry is static and shared by every instance of the service, keyed by cache
         * filename. It is created on the first registerMap call, so getMap returns null until
         * then.
         */
        private static Map<String, AudioCacheMap> cacheMaps;
        /**
         * An empty currentFilename means no cache file has been chosen yet. saves, and merges
         * keyed by it, are then skipped.
         */
        private String currentFilename      = "";
        /**
         * loadingFilename and savingFilename hold the one load and the one save in progress. They
         * stop the same file from being started twice, and results for other names are ignored.
         */
        private String loadingFilename;
        private String savingFilename;
        /**
         * pendingFilename names a load waiting for the running save to end. An empty value means
         * none is waiting.
         */
        private String pendingFilename      = "";
        /**
         * lastChangeTime is set on every status change and load. isChanged() compares it with
         * lastSaveTime.
         */
        private long lastChangeTime;
        private long lastSaveTime;
        /** When the tracked save was started; a finished save counts as of this time. */
        private long saveStartTime;
        /**
         * activeCount is the number of downloads keeping the service in the foreground. It never
         * drops below 0.
         */
        private int activeCount;
        /**
         * pendingDownloads is set back to null whenever it becomes empty, so it is either null or
         * non-empty.
         */
        private Set<String> pendingDownloads;
        // Store notifications if we are downloading
        private NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;

        /**
         * This listener is also attached to maps taken over from the registry. Delete results from
         * any of them are therefore broadcast by this service.
         */
        private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {
            @Override
            public final void onDeleteResult(String uri, String toPath, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(uri, toPath);
                } else {
                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };
        /**
         * This map is replaced in onCreate if it is null or the EMPTY_MAP sentinel.
         */
        AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
        private CacheController.StatusListener statusListener;

        private CacheController.StatusListener mapStatusListener = new CacheController.StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.Status status) {
                // Every status change marks the data as changed, so the next flushIfChanged saves
                // it.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.cyvinex.skrillexmusichot.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cyvinex.skrillexmusichot.extra.STATUS", status.name());
                intent.putExtra("com.cyvinex.skrillexmusichot.extra.FILE", uri);
                broadcaster.sendBroadcast(intent);

                // The outside listener is called after the broadcast, and only if one has been
                // set.
                if (statusListener != null) statusListener.onStatusChanged(uri, status);
            }
        };

        /**
         * AudioCacheSaverReceiver - object for receiving messages
         * from the file saver service.
         */

        public class AudioCacheSaverReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String      action   = intent.getAction();

                if ("com.cyvinex.skrillexmusichot.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                    // The saver told us that it finished saving this file.
                    String filename = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FILENAME");

                    if (filename != null) {
                        // Only the save this service started last is tracked. Results for any
                        // other filename are ignored, including an earlier save whose
                        // savingFilename was overwritten.
                        if (filename.equals(savingFilename)) {
                            // lastSaveTime is only set here, to the time the save started, so a
                            // change made while it ran still counts as unsaved. A cancelled or
                            // failed save leaves isChanged() true, so the next flush tries again.
                            lastSaveTime = saveStartTime;

                            // Notify listeners that the save is complete
                            Intent msg = new Intent();
                            msg.setAction("com.cyvinex.skrillexmusichot.AudioCache.broadcast.SAVED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra("com.cyvinex.skrillexmusichot.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(msg);
                            savingFilename = "";

                            // If there's a file waiting to be loaded, load it.
                            if (pendingFilename != null && pendingFilename.length() > 0) {
                                startLoader(pendingFilename);
                                pendingFilename = "";
                            }
                        }
                    }
                } else if ("com.cyvinex.skrillexmusichot.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    // The save was cancelled.
                    String filename = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FILENAME");

                    if (filename != null) {
                        if (filename.equals(savingFilename)) {
                            broadcastCancelled(filename);
                            savingFilename = "";

                            // If there's a file waiting to be loaded, load it.
                            if (pendingFilename != null && pendingFilename.length() > 0) {
                                startLoader(pendingFilename);
                                pendingFilename = "";
                            }
                        }
                    }
                } else if ("com.cyvinex.skrillexmusichot.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    // Couldn't save the file because of an error.
                    String filename = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FILENAME");

                    if (filename != null) {
                        if (filename.equals(savingFilename)) {
                            broadcastError();
                            savingFilename = "";

                            // If there's a file waiting to be loaded, load it.
                            if (pendingFilename != null && pendingFilename.length() > 0) {
                                startLoader(pendingFilename);
                                pendingFilename = "";
                            }
                        }
                    }
                }
            }
        }

        private AudioCacheSaverReceiver     saverReceiver;

        /**
         * AudioCacheLoaderReceiver - object for receiving messages
         * from the file loader service.
         */

        public class AudioCacheLoaderReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String      action   = intent.getAction();

                if ("com.cyvinex.skrillexmusichot.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                    // The loader told us that it finished loading this file.
                    String filename = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FILENAME");

                    if (filename != null && filename.length() > 0) {
                        boolean loaded = false;

                        if (intent.getBooleanExtra("com.cyvinex.skrillexmusichot.extra.MERGE_AND_DELETE", false)) {
                            if (filename.length() > 0) {
                                // A merge with the current file itself is ignored. Only maps
                                // already registered under the loaded name through getMap can be
                                // merged; if none is registered, nothing changes and no LOADED
                                // broadcast is sent.
                                if (!filename.equals(currentFilename)) {
                                    AudioCacheMap other = getMap(filename);

                                    if (other != null) {
                                        other.deleteListener = mapListener;
                                        other.statusListener = mapStatusListener;

                                        // Merge the current map into the loaded one, which then
                                        // takes its place under the current filename.
                                        if (other != cacheMap) {
                                            if (cacheMap != null) {
                                                other.mergeFrom(cacheMap);
                                            }
                                        }

                                        // The loaded map replaces the current one and is
                                        // registered under currentFilename, not under the name it
                                        // was loaded from. From here on, saves of the current file
                                        // write the merged entries.
                                        cacheMap = other;
                                        registerMap(currentFilename, cacheMap);
                                        // The merged file is deleted in the background. The result
                                        // is ignored, so a failed delete is not reported.
                                        File oldMap = getFileStreamPath(filename);
                                        final String oldMapNameToDelete = oldMap.getAbsolutePath();

                                        if (oldMap.exists()) {
                                            new FileDeleteTask(new FileDeleteTask.TaskResultListener() {
                                                @Override
                                                public final void onResult(boolean deleted) {
                                                }
                                            }).execute(oldMapNameToDelete);
                                        }

                                        // Once merged, the file is flagged as not found. Later
                                        // mergeAndDelete calls for this name then skip it instead
                                        // of loading it again.
                                        markNotFound(AudioCacheService.this, filename);

                                        if (filename.length() > 0 && cacheMaps != null) {
                                            // The registry entry under the merged file's name is
                                            // dropped, so getMap no longer hands out the map under
                                            // that name.
                                            cacheMaps.remove(filename);
                                        }

                                        loaded = true;
                                    }
                                }
                            }

                            if (loaded) {
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        } else {
                            // Plain loads count only for the file that is still current. A load
                            // that finishes after the user switched files is dropped here, and
                            // loadingFilename keeps its value.
                            if (filename.equals(currentFilename)) {
                                // switchFile finds the map registered under this name. With
                                // keepOld it merges the current entries into it whenever it is a
                                // different object from cacheMap.
                                switchFile(filename, true);

                                if (filename.equals(pendingFilename)) {
                                    pendingFilename = "";
                                }

                                lastChangeTime = System.currentTimeMillis();

                                // Notify listeners that the load is complete
                                broadcastLoaded(filename);
                                loadingFilename = "";
                            }
                        }
                    }
                } else if ("com.cyvinex.skrillexmusichot.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    // Can't load it because the load was cancelled.
                    String filename = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FILENAME");

                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                } else if ("com.cyvinex.skrillexmusichot.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    // There's no file to load.
                    String filename = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FILENAME");

                    if (intent.getBooleanExtra("com.cyvinex.skrillexmusichot.extra.MERGE_AND_DELETE", false)) {
                        // With MERGE_AND_DELETE, a missing file is only flagged so it is not tried
                        // again. No error is broadcast and loadingFilename is left alone, because
                        // merge loads never set it.
                        markNotFound(AudioCacheService.this, filename);
                    } else {
                        if (filename != null && filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                } else if ("com.cyvinex.skrillexmusichot.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    // Couldn't load the file because of an error.
                    String filename = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FILENAME");

                    // Errors from merge loads are ignored and the file is not flagged, so a later
                    // mergeAndDelete call will try it again.
                    if (!intent.getBooleanExtra("com.cyvinex.skrillexmusichot.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }

        private AudioCacheLoaderReceiver    loaderReceiver;

        /**
         * AudioCacheUpdaterReceiver - object for receiving messages
         * from the file updater service.
         */

        public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String      action   = intent.getAction();

                if ("com.cyvinex.skrillexmusichot.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                    // The updater told us that it finished updating its item.
                    String key = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.KEY");

                    if (key != null && key.length() > 0) {
                        String toPath = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.PATH");

                        if (intent.getBooleanExtra("com.cyvinex.skrillexmusichot.extra.AUTOPLAY", false)) {
                            // Autoplay fires for every successful update, whether or not the
                            // download was pending here. A cancelled PendingIntent is ignored.
                            PendingIntent playIntent = intent.getParcelableExtra("com.cyvinex.skrillexmusichot.extra.AUTOPLAY_INTENT");

                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }

                        // This download was queued by this service.
                        if (isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Notify listeners that the download is complete.
                            broadcastDownloaded(key, toPath);

                            // Remove this download from the list of active downloads. If there
                            // are no more active downloads, make sure the file has been saved
                            // if it needs to be, then shut down the foreground service.
                            activeCount--;

                            // activeCount is clamped at 0 so that results without a matching
                            // queueDownload cannot drive it negative. The last finished download
                            // saves unsaved changes and removes the notification.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(key, toPath);
                        }
                    }
                } else if ("com.cyvinex.skrillexmusichot.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    // The update was cancelled.
                    String key = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.KEY");

                    if (key != null && key.length() > 0) {
                        // This download was queued by this service.
                        if (isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Remove this download from the list of active downloads. If there
                            // are no more active downloads, make sure the file has been saved
                            // if it needs to be, then shut down the foreground service.
                            activeCount--;

                            if (activeCount <= 0) {
                                activeCount = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else if ("com.cyvinex.skrillexmusichot.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    // Couldn't update the item because of an error.
                    String      key      = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.KEY");

                    if (key != null && key.length() > 0) {
                        // This download was queued by this service.
                        if (isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Remove this download from the list of active downloads. If there
                            // are no more active downloads, make sure the file has been saved
                            // if it needs to be, then shut down the foreground service.
                            activeCount--;

                            if (activeCount <= 0) {
                                activeCount = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

        private AudioCacheUpdaterReceiver    updaterReceiver;

        /**
         * FileDownloaderReceiver - object for receiving messages
         * from the file downloader service.
         */

        public class FileDownloaderReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String      action   = intent.getAction();
                String audioCacheFilename = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.AUDIO_CACHE_FILENAME");
                // A download belongs to the current cache when the downloader echoes back the
                // AUDIO_CACHE_FILENAME that queueDownload stamped on it. Downloads started for an
                // earlier file still update cacheMap if it holds the URI, but they only count
                // against activeCount if they are pending.
                boolean currentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

                if ("com.cyvinex.skrillexmusichot.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                    String fromUri = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI");

                    if (fromUri != null && fromUri.length() > 0) {
                        // The item is marked pending here as well as in queueDownload. That way
                        // downloads started elsewhere for URIs in this map are also counted when
                        // they finish.
                        if (currentCache || cacheMap.contains(fromUri)) {
                            String toPath = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.TO_PATH");
                            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                            markPending(fromUri);

                            // Notify listeners that the downloading is starting.
                            Intent msg = new Intent();
                            msg.setAction("com.cyvinex.skrillexmusichot.AudioCache.broadcast.DOWNLOADING");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI", fromUri);
                            msg.putExtra("com.cyvinex.skrillexmusichot.extra.TO_PATH", toPath);
                            broadcaster.sendBroadcast(msg);
                        }
                    }
                }

                if ("com.cyvinex.skrillexmusichot.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    // The downloader finished this file. Only downloads for the current cache
                    // or queued by this service count against activeCount. Downloads for
                    // another cache file are handed to the updater.
                    String fromUri = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI");

                    if (fromUri != null && fromUri.length() > 0) {
                        if (currentCache || cacheMap.contains(fromUri)) {
                            String toPath = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.TO_PATH");
                            cacheMap.setAvailable(fromUri, true);
                            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                            if (intent.getBooleanExtra("com.cyvinex.skrillexmusichot.extra.AUTOPLAY", false)) {
                                PendingIntent playIntent = intent.getParcelableExtra("com.cyvinex.skrillexmusichot.extra.AUTOPLAY_INTENT");

                                if (playIntent != null) {
                                    try {
                                        playIntent.send();
                                    } catch (PendingIntent.CanceledException canceledException) {
                                    }
                                }
                            }

                            // This download was queued by this service.
                            boolean doCount = currentCache || isPending(fromUri);

                            // doCount has to be worked out before this removal, because isPending
                            // reads pendingDownloads. Once the URI is removed it no longer counts
                            // as queued by this service, and a download for another cache would
                            // then never lower activeCount.
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Notify listeners that the download is complete.
                            broadcastDownloaded(fromUri, toPath);

                            // Remove this download from the list of active downloads. If there
                            // are no more active downloads, make sure the file has been saved
                            // if it needs to be, then shut down the foreground service.
                            if (doCount) {
                                activeCount--;

                                if (activeCount <= 0) {
                                    activeCount = 0;
                                    flushIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }

                        // The download belongs to another cache file, so the updater records it
                        // there. This also runs when cacheMap holds the URI, in which case both
                        // maps are updated.
                        if (!currentCache) {
                            String toPath = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.TO_PATH");
                            // If any value is missing the handler returns early. This is safe
                            // because each intent carries only one action, so none of the checks
                            // below could match anyway.
                            if (audioCacheFilename == null || audioCacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
                                return;
                            }
                            Intent service = new Intent("com.cyvinex.skrillexmusichot.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first. The three putExtra calls below then override
                                // whatever keys they share with the copied extras.
                                service.putExtras(intent.getExtras());
                            }

                            service.putExtra("com.cyvinex.skrillexmusichot.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            service.putExtra("com.cyvinex.skrillexmusichot.extra.KEY", fromUri);
                            service.putExtra("com.cyvinex.skrillexmusichot.extra.PATH", toPath);

                            // Let the updater record the download in the cache file it belongs to.
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }

                if ("com.cyvinex.skrillexmusichot.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    // Show the download progress in the notification.
                    String fromUri = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI");

                    if (fromUri != null && fromUri.length() > 0) {
                        if (currentCache || cacheMap.contains(fromUri)) {
                            long       sendSize     = intent.getLongExtra("com.cyvinex.skrillexmusichot.extra.PROGRESS_BYTES", 0L);
                            long       totalSize    = intent.getLongExtra("com.cyvinex.skrillexmusichot.extra.TOTAL_BYTES", 0L);
                            String     filenameBase = "";
                            String     toPath = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.TO_PATH");

                            if (toPath != null) {
                                filenameBase = toPath;
                                // Only the last path segment is shown. The code checks for '/'
                                // first and falls back to '\'. For example, "/cache/a/song.mp3"
                                // shows as "song.mp3", and a null toPath shows empty text.
                                int       find = filenameBase.lastIndexOf('/');

                                if (find < 0) {
                                    find = filenameBase.lastIndexOf('\\');
                                }

                                if (find >= 0) {
                                    filenameBase = filenameBase.substring(find + 1);
                                }
                            }

                            Notification notification = getNotificationBuilder()
                                .setContentText(filenameBase)
                                .setProgress((int) totalSize, (int) sendSize, false)
                                .build();
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }

                if ("com.cyvinex.skrillexmusichot.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    // The download was cancelled. Remove this download from the list of
                    // active downloads. If there are no more active downloads, make sure the
                    // file has been saved if it needs to be, then shut down the foreground
                    // service.
                    String fromUri = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI");

                    if (fromUri != null && fromUri.length() > 0) {
                        if (currentCache || cacheMap.contains(fromUri)) {
                            cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                            // As with DOWNLOADED, only downloads for the current cache or queued
                            // by this service lower activeCount.
                            if (currentCache || isPending(fromUri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(fromUri);

                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }

                                activeCount--;

                                if (activeCount <= 0) {
                                    activeCount = 0;
                                    flushIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }

                if ("com.cyvinex.skrillexmusichot.FileDownloader.broadcast.ERROR".equals(action)) {
                    // The downloader told us that it couldn't download because there was an
                    // error. Remove this download from the list of active downloads. If
                    // there are no more active downloads, make sure the file has been saved
                    // if it needs to be, then shut down the foreground service.
                    String fromUri = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI");

                    if (fromUri != null && fromUri.length() > 0) {
                        if (currentCache || cacheMap.contains(fromUri)) {
                            cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                            // Pass on the downloader's error message, if there is one.
                            String      message  = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.ERROR_MESSAGE");

                            if (message != null && message.length() > 0) {
                                Intent msg = new Intent();
                                msg.setAction("com.cyvinex.skrillexmusichot.AudioCache.broadcast.ERROR");
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                // The downloader's message is sent in the FILE extra, the same
                                // extra that broadcastError fills with an empty string.
                                msg.putExtra("com.cyvinex.skrillexmusichot.extra.FILE", message);
                                broadcaster.sendBroadcast(msg);
                            } else {
                                broadcastError();
                            }

                            if (currentCache || isPending(fromUri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(fromUri);

                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }

                                activeCount--;

                                if (activeCount <= 0) {
                                    activeCount = 0;
                                    flushIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }

        private FileDownloaderReceiver     downloaderReceiver;

        private static final String PREFS_NAME = "AudioCacheService";
        private static final String PREF_NOT_FOUND_PREFIX      = "notfound_";

        /**
         * markNotFound
         *
         * Indicates that the file was not found.
         */

        private static void markNotFound(Context context, String filename) {
            // A null or empty filename is ignored.
            if (filename != null && filename.length() > 0) {
                // Flags live in the private "AudioCacheService" preferences under "notfound_" plus
                // the filename. For example, "a.cache" becomes "notfound_a.cache". apply() writes
                // them asynchronously.
                SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();

                    if (editor != null) {
                        editor.putBoolean(PREF_NOT_FOUND_PREFIX + filename, true);
                        editor.apply();
                    }
                }
            }
        }

        /**
         * registerMap
         *
         * Saves an AudioCacheMap object under this filename. A null map
         * removes the entry.
         */

        public static void registerMap(String filename, AudioCacheMap map) {
            // Null or empty filenames are ignored, and a null map removes the entry.
            if (filename != null && filename.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
                }

                if (cacheMaps != null) {
                    if (map != null) {
                        cacheMaps.put(filename, map);
                    } else {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }

        /**
         * getMap
         *
         * Retrieves an AudioCacheMap object saved under this filename.
         */

        public static AudioCacheMap getMap(String filename) {
            // Returns null for an empty name or an unknown name, or before any map has been
            // registered.
            if (filename != null && filename.length() > 0) {
                if (cacheMaps != null) {
                    return cacheMaps.get(filename);
                }
            }

            return null;
        }
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one used in getNotificationBuilder. Low
            // importance, no lights, no vibration and hidden on the lockscreen keep progress
            // updates quiet.
            NotificationChannel      channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = mapStatusListener;

        // Each receiver is created and registered only once, and onDestroy unregisters it. Its
        // guard field being null is what allows it to be registered again.
        if (downloaderReceiver == null) {
            // FileDownloader broadcasts its progress, which we
            // receive and use to update the lists.
            IntentFilter      filter = new IntentFilter("com.cyvinex.skrillexmusichot.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyvinex.skrillexmusichot.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyvinex.skrillexmusichot.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyvinex.skrillexmusichot.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyvinex.skrillexmusichot.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // AudioCacheSaver broadcasts a message when it is done,
            // which we receive to know the save has finished.
            IntentFilter      filter = new IntentFilter("com.cyvinex.skrillexmusichot.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyvinex.skrillexmusichot.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyvinex.skrillexmusichot.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // The saver and loader guards are cleared along with registration, so nothing from
                // an earlier instance blocks new work.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter      filter = new IntentFilter("com.cyvinex.skrillexmusichot.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyvinex.skrillexmusichot.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyvinex.skrillexmusichot.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyvinex.skrillexmusichot.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Listen for the updater reporting that an item was stored.
            IntentFilter      filter = new IntentFilter("com.cyvinex.skrillexmusichot.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyvinex.skrillexmusichot.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyvinex.skrillexmusichot.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String      action  = intent.getAction();

        if (action.equals("com.cyvinex.skrillexmusichot.AudioCache.action.START")) {
            // At startup, we don't need to do anything.
        } else if (action.equals("com.cyvinex.skrillexmusichot.AudioCache.action.SAVE_CACHE")) {
            // Save the given file, or the current one if none is given.
            // With ONLY_IF_CHANGED, save only if something changed since
            // the last save.
            String filename = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FILENAME");

            // With no filename given, the current file is used. If both are empty, startSaver does
            // nothing.
            if ((filename == null || filename.length() == 0)
                        && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // Without ONLY_IF_CHANGED the file is saved unconditionally.
            if (!intent.getBooleanExtra("com.cyvinex.skrillexmusichot.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.cyvinex.skrillexmusichot.AudioCache.action.LOAD_CACHE")) {
            // Load the given file, or the current one if none is given.
            String filename = intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                        && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            startLoader(filename);
        } else if (action.equals("com.cyvinex.skrillexmusichot.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.cyvinex.skrillexmusichot.AudioCache.action.DOWNLOAD")) {
            queueDownload(intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI"),
                          intent.getBooleanExtra("com.cyvinex.skrillexmusichot.extra.OVERWRITE", false),
                          intent.getBooleanExtra("com.cyvinex.skrillexmusichot.extra.AUTOPLAY", false),
                          intent.getParcelableExtra("com.cyvinex.skrillexmusichot.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.cyvinex.skrillexmusichot.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI"));
        }

        // The service is not restarted after being killed, so onStartCommand never sees a
        // redelivered intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final flush. Any save started below runs on
        // without this service seeing its result.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves unsaved changes to the current file, if one is selected.
        flushIfChanged();

        if (cacheMap != null) {
            // The map may still be held in the static registry, so its listeners are detached to
            // stop it calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // After this point the accessors return their empty defaults.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * getNotificationBuilder
     *
     * Only allocate the notification builder when it's needed.
     */

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // A single builder is shared by the foreground notification and progress updates.
            // setOnlyAlertOnce stops each progress update from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                      .setContentTitle(getString(R.string.status_downloading))
                                      .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                      .setSmallIcon(android.R.drawable.stat_sys_download)
                                      .setTicker("")
                                      .setOnlyAlertOnce(true)
                                      .setOngoing(true)
                                      .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * selectFile
     *
     * Switches to another cache file. If there is a current file, it is
     * saved first; if there is none yet, the entries already in the map
     * are kept.
     */

    public final void selectFile(String filename) {
        // A null filename throws here. An empty one is ignored.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Selecting the file that is already current does nothing.
                if (filename.equals(currentFilename)) {
                    // No need to switch; duplicate request.
                    return;
                }

                // With a current file, it is registered and saved, and the new file is entered
                // without merging. Entries collected before any file was chosen are merged into
                // the new file instead.
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Save the current cache before switching.
                    registerMap(currentFilename, cacheMap);
                    saveFile(currentFilename);
                } else {
                    switchFile(filename, true);
                    return;
                }
            }

            // This is reached when there is no map, or after saving the old file. The old map is
            // not merged.
            switchFile(filename, false);
        }
    }

    /**
     * switchFile
     *
     * Switches to the AudioCacheMap for this filename, either taking an
     * existing one from memory or creating a new one and loading it from
     * disk. With keepOld set, the previous map is merged into the existing
     * one.
     */

    private void switchFile(String filename, boolean keepOld) {
        AudioCacheMap map = getMap(filename);

        // A new map is registered before the loader starts, so a later getMap for this name finds
        // it. That includes the switchFile call on LOADED.
        if (map == null) {
            // Moving to an all new file! We need to create a completely
            // new map.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapStatusListener;
            registerMap(filename, cacheMap);

            // Load the file's contents.
            startLoader(filename);
        } else {
            // We've been here before, so the map still exists. Obviously we don't
            // need to create a new map or load from disk.
            map.deleteListener = mapListener;
            map.statusListener = mapStatusListener;

            // Without keepOld, the stored map replaces the current one as it is.
            if (keepOld) {
                // Merge the old map into this one.
                if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }
            }

            cacheMap = map;
        }

        // currentFilename is updated on both paths, even while the load is still running.
        currentFilename = filename;
    }

    /**
     * isChanged
     *
     * Indicates that there have been changes to the data since the last time
     * it was saved.
     */

    private boolean isChanged() {
        // Times come from System.currentTimeMillis, so a change in the same millisecond as the
        // save counts as unchanged.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * flushIfChanged
     *
     * Flushes the data to the file if any unsaved changes are detected.
     */

    private void flushIfChanged() {
        if (isChanged()) {
            // An empty currentFilename or null cacheMap makes startSaver skip the save.
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * startSaver
     *
     * Starts the saver for this file if it isn't already saving it.
     */

    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                // Saving a different file replaces savingFilename. The earlier save's result is
                // then ignored.
                if (!filename.equals(savingFilename)) {
                    Intent service = new Intent(this, AudioCacheSaver.class);
                    // The map is registered under the filename before the saver starts, and the
                    // saver is given only the filename.
                    registerMap(filename, map);
                    service.putExtra("com.cyvinex.skrillexmusichot.extra.FILENAME", filename);
                    savingFilename = filename;
                    saveStartTime = System.currentTimeMillis();
                    // Started as a foreground service, so the saver must call startForeground on
                    // Android O and later.
                    ContextCompat.startForegroundService(this, service);
                }
            }
        }
    }

    /**
     * saveFile
     *
     * Saves the current cache to disk under the given filename.
     */

    private void saveFile(String saveFilename) {
        startSaver(saveFilename, cacheMap);
    }

    /**
     * markPending
     *
     * Records that a download for this URI is pending, so it will be
     * reported back to us eventually.
     */

    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            // An ArraySet ignores duplicates, so marking the same URI twice leaves one entry.
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * isPending
     *
     * Indicates that the specified file is pending download, so it will be
     * communicated back to us eventually.
     */

    final boolean isPending(String fromUri) {
        // Returns false for a null URI or when nothing is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }



    /**
     * startLoader
     *
     * Starts the loader for this file if it isn't already loading it.
     */

    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // A load of the file already being loaded is not started again. Starting a different
            // file replaces loadingFilename.
            if (!filename.equals(loadingFilename)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.cyvinex.skrillexmusichot.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(service);

                // A load that was waiting for this name is now satisfied.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * queueDownload
     *
     * Queues a download of this URI into the cache. Unless overwrite is set,
     * an item that is already in the cache is not downloaded again. Returns
     * true if the item is already pending, already cached, or was queued.
     */

    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // A URI already pending is reported as queued without starting another download.
        boolean    pending      = isPending(fromUri);

        if (!pending) {
            if (cacheMap != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    // Don't download something if it's already there.
                    if (!overwrite && cacheMap.isAvailable(fromUri)) {
                        String toPath = cacheMap.getPath(fromUri);
                        File currentFile = new File(toPath);

                        if (currentFile.exists()) {
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            // Notify listeners that the item is already in cache.
                            Intent msg = new Intent();
                            msg.setAction("com.cyvinex.skrillexmusichot.AudioCache.broadcast.ALREADY_IN_CACHE");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI", fromUri);
                            msg.putExtra("com.cyvinex.skrillexmusichot.extra.TO_PATH", toPath);
                            broadcaster.sendBroadcast(msg);
                            return true;
                        }
                    }

                    // Returns false with nothing queued when offline, when the URI is null or
                    // empty, or when there is no map.
                    if (NetworkUtils.isConnected()) {
                        // Show the download notification and keep the service in the
                        // foreground while downloads are running. Only a queued download
                        // raises the count, as only it has a result that lowers it.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        activeCount++;
                        startForeground(R.id.audio_download_notification, notification);
                        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                        // Make sure the cache directory exists.
                        File dir = new File(cacheMap.getDirectory());
                        dir.mkdirs();
                        // A new path is generated and stored before the download starts, so
                        // getPath returns it at once.
                        String toPath = cacheMap.newPath(fromUri);
                        cacheMap.setPath(fromUri, toPath);
                        Intent service = new Intent(this, FileDownloader.class);
                        service.putExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI", fromUri);
                        service.putExtra("com.cyvinex.skrillexmusichot.extra.TO_PATH", cacheMap.getPath(fromUri));
                        service.putExtra("com.cyvinex.skrillexmusichot.extra.ACCEPT_HEADER", "audio/*");
                        service.putExtra("com.cyvinex.skrillexmusichot.extra.AUTOPLAY", autoplay);
                        // The current filename tags the download. The receivers compare it later
                        // to tell whether the download still belongs to the current cache.
                        service.putExtra("com.cyvinex.skrillexmusichot.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        service.putExtra("com.cyvinex.skrillexmusichot.extra.TIMESTAMP", System.currentTimeMillis());

                        if (playIntent != null) {
                            service.putExtra("com.cyvinex.skrillexmusichot.extra.AUTOPLAY_INTENT", playIntent);
                        }

                        // The downloader is always told not to overwrite, even when the caller
                        // asked for overwrite. Overwrite only skips the cached-file check above.
                        service.putExtra("com.cyvinex.skrillexmusichot.extra.OVERWRITE", false);

                        // Don't download HTML pages.
                        ArrayList<String> unacceptables = new ArrayList<String>();
                        unacceptables.add("text/html");
                        service.putStringArrayListExtra("com.cyvinex.skrillexmusichot.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                        startService(service);
                        // The URI is marked pending after the downloader has started. Results
                        // arriving later find it through isPending.
                        markPending(fromUri);
                        return true;
                    }
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * broadcastError
     *
     * Indicates that the file cannot be loaded
     */

    final void broadcastError() {
        Intent msg = new Intent();
        msg.setAction("com.cyvinex.skrillexmusichot.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty, so listeners cannot tell which file failed.
        msg.putExtra("com.cyvinex.skrillexmusichot.extra.FILE", "");
        broadcaster.sendBroadcast(msg);
    }

    /**
     * broadcastErrorFor
     *
     * Indicates that an operation on a particular file failed
     */

    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent msg = new Intent();
        msg.setAction("com.cyvinex.skrillexmusichot.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinex.skrillexmusichot.extra.ERROR_MESSAGE", errorMessage);
        msg.putExtra("com.cyvinex.skrillexmusichot.extra.FILE", filename);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * broadcastLoaded
     *
     * Indicates that this cache file has been loaded.
     */

    final void broadcastLoaded(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.cyvinex.skrillexmusichot.AudioCache.broadcast.LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinex.skrillexmusichot.extra.FILENAME", filename);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * broadcastCancelled
     *
     * Indicates that loading or saving of this cache file was cancelled.
     */

    final void broadcastCancelled(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.cyvinex.skrillexmusichot.AudioCache.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinex.skrillexmusichot.extra.FILENAME", filename);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * broadcastDownloaded
     *
     * Indicates that this file was downloaded to the audio cache.
     */

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.cyvinex.skrillexmusichot.AudioCache.broadcast.DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI", fromUri);
        msg.putExtra("com.cyvinex.skrillexmusichot.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * broadcastDeleted
     *
     * Indicates that this file was deleted from the audio cache.
     */

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.cyvinex.skrillexmusichot.AudioCache.broadcast.DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI", fromUri);
        msg.putExtra("com.cyvinex.skrillexmusichot.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * mergeAndDelete
     *
     * Loads another cache file in the background; once loaded, the current
     * map is merged into it, it becomes the current map and the loaded file
     * is deleted. Files already marked as not found are skipped.
     */

    public final void mergeAndDelete(String filename) {
        // A null filename throws here.
        if (filename.length() > 0) {
            // This flag is true when the file was earlier marked as not found. In that case no
            // load is started.
            boolean notFound = false;

            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                if (preferences != null) {
                    notFound = preferences.getBoolean(PREF_NOT_FOUND_PREFIX + filename, false);
                }
            }

            if (!notFound) {
                // Merging the current file into itself is skipped. The loader runs in
                // MERGE_AND_DELETE mode, so its results take the merge path in the loader
                // receiver.
                if (!filename.equals(currentFilename)) {
                    Intent service = new Intent(this, AudioCacheLoader.class);
                    service.putExtra("com.cyvinex.skrillexmusichot.extra.FILENAME", filename);
                    service.putExtra("com.cyvinex.skrillexmusichot.extra.MERGE_AND_DELETE", true);
                    startService(service);
                }
            }
        }
    }

    /**
     * updateProgress
     *
     * Sets the download progress of an item.
     */

    public final void updateProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    /**
     * updateStatus
     *
     * Call this to reset the status.
     */

    public final void updateStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * markAvailable
     *
     * Call this to mark an item is available.
     */

    public final void markAvailable(String url, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(url, available);
        }
    }

    /**
     * download
     *
     * Call this to download an item to the cache. Returns false if the
     * download cannot be started.
     */

    public final boolean download(String url) {
        return queueDownload(url, false, false, null);
    }

    /**
     * cancelDownload
     *
     * Cancels the download of an item if it is queued or downloading.
     */

    public final void cancelDownload(String url) {
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                CacheItem.Status status = cacheMap.getStatus(url);

                // Only queued or downloading items are sent a cancel. The current filename lets
                // the downloader match the request.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.cyvinex.skrillexmusichot.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.cyvinex.skrillexmusichot.extra.FROM_URI", url);
                    intent.putExtra("com.cyvinex.skrillexmusichot.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.cyvinex.skrillexmusichot.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * deleteItem
     *
     * Deletes an item's file from disk and marks it as no longer available.
     */

    public final boolean deleteItem(final String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // Deleting requires a network connection. Offline, nothing changes and false is
                // returned.
                if (NetworkUtils.isConnected()) {
                    if (cacheMap.isAvailable(key)) {
                        final String path = cacheMap.getPath(key);

                        if (path != null && path.length() > 0) {
                            File file = new File(path);

                            // The delete runs in the background, and the map is only updated once
                            // it succeeds. true means the delete was started, not that it
                            // finished.
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.TaskResultListener() {
                                    @Override
                                    public final void onResult(boolean result) {
                                        if (result) {
                                            // This uses cacheMap as it is when the delete
                                            // finishes, which may be a different map than when it
                                            // started, or none once the service is destroyed.
                                            if (cacheMap != null) {
                                                cacheMap.setAvailable(key, false);
                                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                            }
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                                return true;
                            } else {
                                // A file already gone from disk is marked unavailable straight
                                // away.
                                cacheMap.setAvailable(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                            }
                        }

                        // A stored path that is empty still returns true, with nothing changed.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * getItem
     *
     * Returns the cache item for a URL.
     */

    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }

        // With no map, a CacheItem.empty() is returned instead of null.
        return CacheItem.empty();
    }

    /**
     * Indicates whether the map has an entry for the key.
     */

    public final boolean contains(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }

        return false;
    }

    /**
     * Indicates whether the item is available in the cache.
     */

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(key);
        }

        return false;
    }

    /**
     * Get the path for a URL. Returns a blank path if there is no map.
     */

    public final String getPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }

        return "";
    }

}
