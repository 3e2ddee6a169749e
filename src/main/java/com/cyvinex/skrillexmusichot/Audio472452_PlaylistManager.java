/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, reporting each
 * outcome through local broadcasts and a status value persisted in shared preferences that any
 * component can poll through readStatus. onHandleIntent dispatches LOAD, EXPAND and SAVE requests
 * one at a time, and a successful load or expand is kept in a static field so that later expand or
 * save requests work on it. CANCEL is handled in onStartCommand on the caller's thread, where it
 * sets a flag and stops any running PlaylistStore or PlaylistExpander. AudioService is told about
 * each loaded and expanded playlist.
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

public class Audio472452_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the preference file that holds the STATUS key; readStatus opens it from any
     * ContextWrapper, so it does not need a running service.
     */
    private static final String PREFS_NAME = "com.cyvinex.skrillexmusichot.Audio472452.PlaylistManager";
    /**
     * Declared ahead of the constants built from it so it has its value during static
     * initialization; extras use the different EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String EXTRA_PREFIX = "com.cyvinex.skrillexmusichot.PlaylistManager.";
    /**
     * ACTION_* values are requests to this service; BROADCAST_* values go out through
     * LocalBroadcastManager, so only receivers in this process get them.
     */
    static final String ACTION_CANCEL                     = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_LOAD                       = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND                     = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE                       = ACTION_PREFIX + "action.SAVE";
    static final String BROADCAST_ERROR                   = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED         = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED       = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED          = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Holds an enum constant name, which readStatus turns back into a PlaylistStatus with valueOf.
     */
    static final String PREF_STATUS                       = "STATUS";
    static final String EXTRA_FILENAME                    = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS                      = EXTRA_PREFIX + "extra.STATUS";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * LOAD falls back to one day (86400000 ms).
     */
    static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * String-array resource ids for EXPAND; an extra that is absent reads as 0.
     */
    static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives this service instance, which stops once its queue drains; a later
     * EXPAND or SAVE in a new instance still finds it.
     */
    private static Playlist lastPlaylist;       // Keep the playlist that is currently loaded

    private LocalBroadcastManager broadcastManager;

    /**
     * Created on the worker thread but cancelled from onStartCommand and onDestroy on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a CANCEL it stays true for the rest of this instance, so LOAD and EXPAND
     * requests handled afterwards report cancellation.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() { return "com.cyvinex.skrillexmusichot.Audio472452.PlaylistManager."; }

    public Audio472452_PlaylistManager() { super("Audio472452_PlaylistManager"); }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored key the result stays UNKNOWN; a stored string that names no constant
        // makes valueOf throw IllegalArgumentException.
        if ((pref != null) && pref.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Builds an explicit intent for startService; the max age of 0 accepts the saved file however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    static void setLastPlaylist(Playlist plist) { lastPlaylist = plist; }

    @SuppressWarnings("unused")
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    @SuppressWarnings("unused")
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    @SuppressWarnings("unused")
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expand can end in a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Updates the in-memory field first, then writes the name with commit, which finishes on this
     * thread before the next broadcast is sent.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell, for example, ERROR_SAVING from
     * CANCELLED_LOADING; the filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(Audio472452_PlaylistManager.BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(Audio472452_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            result.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            result.putExtra(Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(result);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field for writing, so during SAVING the store is left to
        // finish; otherwise a pending or running load is told to cancel.
        if (status != PlaylistStatus.SAVING) {
            //  Abandon any background loading task
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.command = Playlist.PlaylistStore.PlaylistStoreCommand.CANCEL;
       	}
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Loads a playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null on cancel, open failure, staleness or error. Cancel leaves the status at
        // LOADING, and the others write a specific status.
        Playlist playlist = null;
        // Assigned to the field before load runs, so a CANCEL arriving in onStartCommand can reach
        // it mid-load.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before the load, so age is measured from when the request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without writing a status; onHandleIntent sees
                // loader.isCancelled() and writes CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled())
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                long ageMillis = now - loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp 25 hours old, ageMillis is
                // 90000000, which is greater, so the result is STALE; a timestamp in the future
                // gives a negative age and is also STALE.
                if ((maxAgeMillis > 0L) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                writeStatus(PlaylistStatus.FRESH);
                // AudioService is notified before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException exception) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist
     */
    private void savePlaylist(Playlist plist, String filename) {
        // A null playlist, or a null or empty filename, skips to the ERROR_SAVING report at the
        // end.
        if ((plist != null) && (filename != null) && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(plist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
                // Returning here skips the error report; an IOException falls through to it.
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Playlist playlist;

        if (intent == null)
            return;                 // What's this? No intent.
        final String action = intent.getAction();

        if (Audio472452_PlaylistManager.ACTION_LOAD.equals(action)) {
            writeStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always sets this extra to 0, so the one-day default applies only to
            // intents built elsewhere.
            long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeInMillis);
            // && binds tighter than ||; an expander left over from an earlier EXPAND on this
            // instance counts as well.
            if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on success, so a failed load keeps the previous playlist for
                    // later expand or save requests.
                    lastPlaylist = playlist;
                    result.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
                    result.putExtra(Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                }
            } else {
                Intent result = new Intent();
                result.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                result.putExtra(Audio472452_PlaylistManager.EXTRA_STATUS, status.name());
                result.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
            }
        } else if (Audio472452_PlaylistManager.ACTION_EXPAND.equals(action)) {
            writeStatus(PlaylistStatus.EXPANDING);
            // Needs an earlier successful load or setLastPlaylist; with no playlist the request
            // ends as ERROR_EXPANDING with neither filename nor id.
            playlist = lastPlaylist;
            String inPlaylistId = (playlist != null) ? playlist.id : null;
            // Each id must name a string-array resource, because getStringArray throws
            // Resources.NotFoundException otherwise, including for the default 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // "".equals(null) is false, so a missing filename still lets save be true;
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (playlist != null) {
				Playlist newPlaylist = null;
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					Resources res = getResources();
					if (res != null) {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						// Assigned to the field so onStartCommand can cancel the expansion;
						// author, artwork, description and category are copied from the source
						// before expanding.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expander.description = playlist.description;
							expander.category = playlist.category;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else
							newPlaylist = null;
					}
				}

				// Checked after expand returns; cancellation reports the source playlist id, not
				// the new one.
				if ((expander != null) && expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPlaylistId);
					return;
				}

				if (newPlaylist != null) {
					writeStatus(PlaylistStatus.EXPANDED);
                    // Notified with the expanded playlist. lastPlaylist switches to it just below.
                    AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced here so a following SAVE request writes the expanded playlist.
                        lastPlaylist = newPlaylist;
						result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(result);
					}
					// Runs on the same worker thread, so SAVING and then SAVED or ERROR_SAVING
					// replace the EXPANDED status.
					if (save) {
                        savePlaylist(newPlaylist, filename);
					}
				} else {
					// Reached whenever no expanded playlist was produced.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inPlaylistId);
				}
			} else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
        } else if (ACTION_SAVE.equals(action)) {
			// savePlaylist writes SAVING again; a null lastPlaylist there ends in ERROR_SAVING.
			writeStatus(PlaylistStatus.SAVING);
			playlist = Audio472452_PlaylistManager.lastPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel reaches a running
        // task at once instead of waiting behind it; the CANCEL intent itself does nothing in
        // onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.command = Playlist.PlaylistStore.PlaylistStoreCommand.CANCEL;
            if (expander != null)
                expander.cancel();
            // Leads to onDestroy, which cancels any load that is not a save and any running
            // expansion.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
