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

/**
 * {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.<br>
 * <br>
 * This is responsible for saving and loading playlists, and expanding the placeholder playlist.  When doing any of these tasks, it notifies any interested locally registered <code>BroadcastReceiver</code>s;
 * see the {@link #broadcaster} variable which is initialised in {@link #onCreate()}.
 */

public class Audio472461_PlaylistManager extends IntentService
{
    /**
     * Written only through setStatus, which also persists it. It is volatile because onDestroy
     * reads it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and stays for as long as the process lives.
     * An expand request uses whatever playlist is held here.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistStore loader;                  // published so it can be interrupted if we're destroyed
    private volatile Playlist.PlaylistExpander expander;             // ditto
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing shown resets
     * it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Instance of the <code>LocalBroadcastManager</code> which can be used to send notifications to any locally registered <code>BroadcastReceiver</code>s.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Custom Intent Actions and Extras
     */
    public static class Constants
    {
        /**
         * Every action and broadcast name starts with the string that getPrefix returns, so the
         * two must change together.
         */
        public static final String ACTION_LOAD_PLAYLIST     = "com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager.action.LOAD";
        public static final String ACTION_SAVE_PLAYLIST     = "com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager.action.SAVE";
        public static final String ACTION_CANCEL_PLAYLIST   = "com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager.action.CANCEL";
        public static final String ACTION_EXPAND_PLAYLIST   = "com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager.action.EXPAND";
        public static final String ACTION_PLAYLIST_LOADED   = "com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String ACTION_PLAYLIST_SAVED    = "com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String ACTION_PLAYLIST_EXPANDED = "com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String ACTION_PLAYLIST_NOT_LOADED = "com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String ACTION_PLAYLIST_ERROR    = "com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager.broadcast.ERROR";

        /**
         * Extra names use a shorter prefix without "Audio472461.", so getPrefix does not match
         * them.
         */
        public static final String  EXTRA_FILENAME             = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME";
        public static final String  EXTRA_MAX_AGE_MILLISECS    = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String  EXTRA_STATUS               = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.STATUS";
        public static final String  EXTRA_FILES_RES_ID         = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILES_RES_ID";
        public static final String  EXTRA_TITLES_RES_ID        = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.TITLES_RES_ID";
        public static final String  EXTRA_DESCRIPTIONS_RES_ID  = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String  EXTRA_TRACK_TYPES_RES_ID   = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String  EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String  EXTRA_PLAYLIST_ID          = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.PLAYLIST_ID";
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    /**
     * Returns a new Intent which loads the playlist from the given file without any check on its age.
     *
     * @param source Context which is the source for the Intent.
     * @param filename File to load the playlist from.
     * @return Intent which can be used for performing a load operation through this service.
     */
    static Intent createLoadIntent(final Context source, final String filename) {
        final Intent intent = new Intent(Constants.ACTION_LOAD_PLAYLIST, null, source, Audio472461_PlaylistManager.class);
        intent.putExtra(Constants.EXTRA_FILENAME,          filename);
        // Zero turns off the age check in loadPlaylist. An intent that omits this extra gets a
        // one-day limit instead.
        intent.putExtra(Constants.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    /**
     * Try to load the playlist which has been stored to a file.
     *
     * @param filename       File to load the playlist from.
     * @param maxAgeMillisecs If the playlist store is older that this, it will not be loaded.  If not positive, no check will be made.
     * @return Playlist that was loaded, or <code>null</code> on failure.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Stored in the volatile field so that onStartCommand or onDestroy can cancel it
        // while load is still running.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel no status is set here, so the caller's LOADING stays and null is
                // returned. A failure without an exception is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = timeNow - loader.timestamp;
                    // A negative age means the stored timestamp is in the future, and it is
                    // treated as stale. Example: with a limit of 86400000 and a store written 25
                    // hours ago, the age is 90000000, so the status is STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before the caller sets currentPlaylist
                        // and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This must stay before the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    /**
     * Retrieve information about the status previously stored by this <code>IntentService</code>
     * in its <code>SharedPreferences</code> by {@link #setStatus(PlaylistStatus)}.
     *
     * @param context The context that called <code>getSharedPreferences()</code>.
     * @return {@link PlaylistStatus} value that was stored by the most recent call to {@link #setStatus(PlaylistStatus)} in this Service class.
     */
    static PlaylistStatus readStoredStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must match those used in setStatus.
        final SharedPreferences settings = context.getSharedPreferences("com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(name);
        }
        return playlistStatus;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
	/**
	 * Return the first part of the action and broadcast names used by this service.
	 *
	 * @return Prefix of this service's action and broadcast names.
	 */
    public static String getPrefix() {
        return "com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager.";
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    /**
     * Save the playlist to the given file and broadcast the result.
     *
     * @param playlist Playlist to save.
     * @param filename File to save the playlist to.
     */
    private void  savePlaylist(final Playlist playlist, final String filename)
    {
        boolean ok = false;
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null  &&  filename != null  &&  !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field. onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // The status is stored before broadcasting, so receivers that call
                    // readStoredStatus see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(Constants.ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Constants.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    ok = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError copies the status field, so setStatus must run before it. Every
            // caller keeps this order.
            broadcastError(filename, null);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    /**
     * Save the new PlaylistStatus under the key "STATUS" in this service's SharedPreferences.
     * That way it can be read at a later date by calling {@link #readStoredStatus(ContextWrapper)}
     * from any Activity by passing in its Context.
     *
     * @param newStatus New value of the status to be saved.
     */
    private void    setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences settings = getSharedPreferences("com.cyvinex.skrillexmusichot.Audio472461.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status can be read as soon as this
                // returns. This runs on the worker thread, not the main thread.
                editor.commit();
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    /**
     * Emit a ACTION_PLAYLIST_ERROR broadcast.
     *
     * @param filename   Optional filename associated with the error.
     * @param playlistId Optional playlist ID associated with the error.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(Constants.ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Constants.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    ////////////////////////////////////////////////////////////////////////////////
    //
    static boolean isExpanding(final ContextWrapper context)
    {
        // This reads the persisted value, which survives the process. A value written by an
        // earlier run is returned until it is overwritten.
        final PlaylistStatus playlistStatus = readStoredStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus playlistStatus = readStoredStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus playlistStatus = readStoredStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled. Every broadcast relies on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    /**
     * If any load or expansion is in progress, it is cancelled.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left to run. Only a load, or a store not reached through
        // savePlaylist, is cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.command = Playlist.PlaylistStore.PlaylistStoreCommand.CANCEL;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Constants.ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename          = intent.getStringExtra(Constants.EXTRA_FILENAME);
                // The default limit applies only when the extra is absent. createLoadIntent passes
                // 0 instead.
                final long   maxAgeMillisecs   = intent.getLongExtra(Constants.EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load and takes priority over any playlist
                    // that was returned. Any of the three flags counts.
                    if (cancelled  || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bintent = new Intent();
                            bintent.setAction(Constants.ACTION_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on a successful, uncancelled load. A stale, missing or
                            // failed load keeps the previous playlist.
                            currentPlaylist = playlist;
                            bintent.putExtra(Constants.EXTRA_FILENAME, filename);
                            bintent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(bintent);
                        }
                    } else {
                        final Intent bintent = new Intent();
                        bintent.setAction(Constants.ACTION_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        bintent.putExtra(Constants.EXTRA_STATUS, status.name());
                        bintent.putExtra(Constants.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bintent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (Constants.ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Use the playlist that was loaded by a previous run
                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four resource IDs default to 0, and getStringArray throws
                    // Resources.NotFoundException for that ID, so all four extras must be
                    // supplied.
                    final int       filesResId      = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
                    final int       titlesResId     = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
                    final int       descriptionsResId = intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int       trackTypesResId = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String    filename        = intent.getStringExtra(Constants.EXTRA_FILENAME);
                    // An empty filename disables saving even if it was requested. A null filename
                    // passes through to savePlaylist, which reports ERROR_SAVING.
                    final boolean   saveIt          = "".equals(filename) ? false : intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the data into a full playlist unless the service has been cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String files[]        = resources.getStringArray(filesResId);
                                final String titles[]       = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String tracktypes[]   = resources.getStringArray(trackTypesResId);
                                // These settings are carried over so that the expanded playlist
                                // keeps the loaded playlist's options, mode, position and extras.
                                expander.options     = playlist.options;
                                expander.mode        = playlist.mode;
                                expander.position    = playlist.position;
                                expander.extras      = playlist.extras;
                                playlist = expander.expand(files, titles, descriptions, tracktypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked after expand returns, because onStartCommand or onDestroy may call
                    // cancel on the main thread during expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent bintent = new Intent();
                            bintent.setAction(Constants.ACTION_PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bintent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(bintent);
                        }
                        // Saving happens after the EXPANDED broadcast, and it moves the status on
                        // to SAVED or ERROR_SAVING.
                        if (saveIt) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (Constants.ACTION_SAVE_PLAYLIST.equals(action)) {
                // If the arguments are invalid, savePlaylist goes straight to ERROR_SAVING, so
                // this value is only briefly visible.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(Constants.EXTRA_FILENAME));

            } else if (Constants.ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancelling is done in onStartCommand.
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread at once.
        // onHandleIntent would only see the cancel after the current work finishes on the single
        // worker thread. The cancel intent is still queued below, and onHandleIntent then ignores
        // it.
        if (intent != null && Constants.ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.command = Playlist.PlaylistStore.PlaylistStoreCommand.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // This stops the service whatever other start requests are pending, which leads to
            // onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
