/*
 * Runs playlist load, expand and save jobs sent to it as intents, one at a time on the
 * IntentService worker thread, and reports each result through local broadcasts. Progress is kept
 * in the volatile status field and also in private SharedPreferences, so the static readStatus,
 * isLoading, isExpanding and isSaving helpers can answer without a service instance. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE intents
 * take as their input. A CANCEL intent is handled in onStartCommand on the main thread, which
 * flags the running job and tells the current store or expander to stop.
 */
package com.cyvinex.skrillexmusichot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {

    private static  final String ACTION_PREFIX =
            "com.cyvinex.skrillexmusichot.Audio472457.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.cyvinex.skrillexmusichot.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds for a load. A value of 0 turns the staleness check off,
     * and a LOAD intent without this extra uses 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Acted on in onStartCommand before the intent is queued. When its turn comes on the worker
     * thread it does nothing.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX =
            "com.cyvinex.skrillexmusichot.Audio472457.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Name of the private SharedPreferences file that holds the STATUS key. setStatus writes it
     * and readStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME =
            "com.cyvinex.skrillexmusichot.Audio472457.PlaylistManager";
    //- keys for SharedPreferences values
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Obtained in onCreate. Every result and error in this class is sent through it, so only
     * receivers in this app's process get them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
     * and setCurrentPlaylist. LOAD and EXPAND replace it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save. onStartCommand and onDestroy read it on the main thread to
     * ask the running store to cancel.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread and read by LOAD and EXPAND on the worker
     * thread, which is why it is volatile.
     */
    private volatile boolean cancelled;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Audio472457_PlaylistManager.ACTION_LOAD,
                null, context, Audio472457_PlaylistManager.class);
        intent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so this intent accepts a
        // playlist file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. When
     * cancelled, the status stays as the caller set it; a failed load is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxPlaylistAge) {
        Playlist result = null;
        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                // The clock is read before the store loads, so the age is measured from when the
                // load began.
                long now = System.currentTimeMillis();

                store.load(this, filename);

                // A cancelled store leaves the status unchanged here. onHandleIntent then sees
                // store.isCancelled() and records CANCELLED_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long currentPlaylistAge = now - store.timestamp;

                    // A timestamp in the future, which gives a negative age, also counts as stale.
                    // Example: with the default of 86,400,000 ms and a file saved 25 hours ago,
                    // the age is 90,000,000 ms. The status becomes STALE, null is returned and the
                    // caller broadcasts PLAYLIST_NOT_LOADED.
                    if (maxPlaylistAge > 0 &&
                            (currentPlaylistAge < 0 ||
                                    currentPlaylistAge > maxPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // This is the only branch that returns a playlist. It runs before
                        // onHandleIntent stores the playlist in currentPlaylist and broadcasts
                        // PLAYLIST_LOADED.
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // after we have finished loading, pass the playlist to the audio service
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND, not as a loading error. That name is
                // sent in the PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    // Can be called by anyone at any given time to know what our status is.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                // Only names written by setStatus are stored, so valueOf finds a match. When the
                // key is absent, the result stays UNKNOWN.
                result = PlaylistStatus.valueOf(
                        prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);

        result = status == PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading too, so callers see one busy state for the whole expand.
        result = status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving, because an expand can end with a save when the
        // save-after-expanding extra is set.
        result = status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;

        return result;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE intent works on. Nothing here writes it
     * to storage.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        boolean ok = true;

        // A null playlist, a null filename or an empty filename skips the store and falls through
        // to ERROR_SAVING with an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            ok = false; // nothing to save
        }

        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }

        }

        if (ok) {
            try {
                // SAVED and the saved broadcast follow only if save returns without an
                // IOException.
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }

        // This branch handles both bad input and a failed write. The status is set before
        // broadcastError because that method copies the status into the intent.
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor updater = prefs.edit();
            if (updater != null) {
                updater.putString(PREFS_KEY_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new status.
                updater.commit();
            }
        }
    }

    /**
     * A null identifier is left out of the intent. The status extra comes from the field, so
     * callers must set the failing status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class uses this manager, so handling intents depends on onCreate
        // having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running store is told to cancel when the service is torn down, except while
        // the status is SAVING. An unfinished save is therefore not cancelled.
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isPending() || store.isRunning())) {
            store.command = Playlist.PlaylistStore.PlaylistStoreCommand.CANCEL;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //- load action: load a playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is 60 × 60 × 24 × 1000 = 86,400,000 ms.
                // createLoadIntent always sets 0 instead.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        60L * 60L * 24L * 1000L);
                Playlist loaded = null;

                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxPlaylistAge);

                    // Cancellation is checked after loading ends, through either the service flag
                    // or a cancelled store. It is reported as an error broadcast carrying
                    // CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent fileIntent = new Intent();

                                fileIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                fileIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = loaded;

                                fileIntent.putExtra(EXTRA_FILENAME, filename);
                                fileIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        (loaded != null ? loaded.id : null));
                                broadcastManager.sendBroadcast(fileIntent);
                            }

                        } else {
                            Intent fileIntent = new Intent();
                            fileIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point the status holds the reason loadPlaylist returned
                            // null: STALE, NOT_FOUND or ERROR_LOADING.
                            fileIntent.putExtra(EXTRA_STATUS, status.name());
                            fileIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(fileIntent);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without creating a
                    // store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever LOAD or setCurrentPlaylist last stored. If nothing is stored,
                // the expand ends as ERROR_EXPANDING with an error broadcast that carries no
                // identifiers.
                Playlist loaded = currentPlaylist;

                if (loaded != null) {
                    // The id is captured before expanding, so the cancel and error broadcasts
                    // below can name the source playlist.
                    String originalPlaylistId = loaded.id;
                    Playlist expandedPlaylist = null;
                    int filesId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID,
                                    0);
                    int titlesId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                    0);
                    int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag extra is true and the filename is not the
                    // empty string.
                    boolean saveAfterExpanding =
                            "".equals(filename) == false &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // ----- expand the playlist -----
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                    } else if (loaded != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // Before expanding, the base path and the default artist, album
                                // and track type are copied from the loaded playlist onto the
                                // expander.
                                expander.basePath = loaded.basePath;
                                expander.defaultArtist = loaded.defaultArtist;
                                expander.defaultAlbum = loaded.defaultAlbum;
                                expander.defaultTrackType = loaded.defaultTrackType;

                                // The four resource arrays go to expand, and build yields the new
                                // playlist. If the expander is cancelled, the next check reports
                                // CANCELLED_EXPANDING.
                                expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // ----- finish building the new playlist -----
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {


                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist. It replaces
                            // currentPlaylist just below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent fileIntent = new Intent();
                                fileIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                fileIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;
                                fileIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(fileIntent);
                            }

                            // The save starts only after the EXPANDED broadcast. The status then
                            // moves on to SAVING, and after that to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // playlist not loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always uses currentPlaylist. If no load or expand has stored one,
                // savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                ;   // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, outside the worker's queue, so a cancel reaches a job
            // that is still in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.command = Playlist.PlaylistStore.PlaylistStoreCommand.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy then also cancels a pending or running
                // expander.
                stopSelf();
            }
        }


        // The CANCEL intent is still passed on and queued, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
