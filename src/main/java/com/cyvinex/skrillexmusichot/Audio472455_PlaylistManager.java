/*
 * Runs playlist jobs (load from a local file, expand from string-array resources, save to a file)
 * on the single worker thread of an IntentService, so queued intents are handled one at a time in
 * arrival order. The working playlist lives in a static field: LOAD fills it, EXPAND reads and
 * replaces it, and SAVE writes it out, so EXPAND and SAVE depend on an earlier LOAD or
 * setLoadedPlaylist(). Each step records a PlaylistStatus both in a field and in shared
 * preferences, which lets the static query helpers answer without a running service. Results go
 * out as local broadcasts. A CANCEL intent is acted on in onStartCommand rather than in the worker
 * queue.
 */
package com.cyvinex.skrillexmusichot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles the action intents on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread and reach into the same loader and expander fields.
 */
public class Audio472455_PlaylistManager extends IntentService {
	
	/**
	 * The action names are getPrefix() plus a suffix. They must stay equal to the string literals
	 * that onHandleIntent compares against, or the intents will fall through unhandled.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Extra keys use their own fixed prefix, without the Audio472455 segment; they are only bundle
	 * keys and need not match the action names.
	 */
	public static final String EXTRA_FILENAME = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.STATUS";

    /**
     * Local broadcast actions sent back to listeners once a job finishes; ACTION_ERROR carries
     * EXTRA_STATUS to tell the kind of failure apart.
     */
    public static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Shared-preferences file holding the single "STATUS" key written by setStatus() and read by
     * readStatus().
     */
    public static final String PREFERENCES_FILENAME = "com.cyvinex.skrillexmusichot.Audio472455.PlaylistManager";
    
    
    /**
     * Assigned in onCreate(), which runs before any intent reaches onHandleIntent().
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager; //for sending local broadcasts

    /**
     * Volatile because the worker thread replaces them while onStartCommand and onDestroy read
     * them on the main thread to request cancellation.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance and can be read through getLoadedPlaylist()
	 * after the service stops.
	 */
	private static Playlist loadedPlaylist; //holds the most recently loaded playlist
    
    /**
     * In-memory copy of the status. It is changed only through setStatus(), which also persists
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472455_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio472455_PlaylistManager");
	}
    
    /**
     * Creates an intent that starts this service to perform a LOAD action, loading the playlist
     * from a local file. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The component class makes this an explicit intent for this service, with ACTION_LOAD
        // selecting the branch in onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); //0: accept the playlist file at any age
        return intent;
    }

	/**
	 * Loads a saved playlist from a local file, returning the loaded playlist or 
	 * null if this fails. Possible failures include the file not existing, not being 
	 * able to parse the file contents, the loaded playlist being considered to be 
	 * "empty" and the loaded playlist being considered too old. 
	 * 
	 * @param fileName The name of the local file containing the playlist to load
	 * @param maxAgeMillis The maximum age for which the loaded playlist should be accepted, 
     * or 0 to accept any age
	 * @return The loaded playlist, or null if this fails
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
        // Kept in the field rather than a local so that a CANCEL arriving on the main thread can
        // set its command while load() is running.
        loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long startTimeMilliseconds = System.currentTimeMillis();
				loader.load(this, fileName);
                // A cancelled load returns null without changing the status, so it stays LOADING
                // as set by the caller. An empty one is ERROR_LOADING.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
				    // Age of the stored playlist: for example, a start time of 10,000 and a stored
				    // timestamp of 4,000 give 6,000 ms.
				    long duration = startTimeMilliseconds - loader.timestamp;
				    // With maxAgeMillis 5,000, an age of 6,000 is STALE. A negative age, meaning a
				    // timestamp later than now, is also STALE. A maxAgeMillis of 0 skips the check
				    // entirely.
				    if ((maxAgeMillis > 0) && ((duration < 0) || (duration > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
				    } 
					else {
                        // The playlist is built only after the age check passes, and AudioService
                        // is told about it before the result is returned.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
                else {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    result = null;
                }
			} catch (FileNotFoundException exFileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
			} catch (IOException exIOException) {
				exIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
			}
		}
		return result;
	}

    /**
     * Reads the persisted status, so it can be called while the service is not running. With no
     * stored key it returns UNKNOWN, and the stored string must be a PlaylistStatus constant name
     * for valueOf() to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * A static method, so the static final action constants can call it during class
     * initialisation.
     */
    public static String getPrefix() {
    	return "com.cyvinex.skrillexmusichot.Audio472455.PlaylistManager.";
    }
    
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will work on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
    	Audio472455_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * Writes the playlist to fileName and broadcasts ACTION_PLAYLIST_SAVED. A null playlist, a
     * null or empty fileName, or an IOException all end in ERROR_SAVING plus an ACTION_ERROR
     * broadcast carrying the fileName when it is non-null.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        boolean error = false;
        if ((playlistToSave != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The store wraps the playlist to be written and replaces the field, so cancellation
            // in onStartCommand targets this saving store.
            loader = new Playlist.PlaylistStore(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    //Notify whoever is interested that the playlist has been saved
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(ACTION_PLAYLIST_SAVED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(doneIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = true;
                }
            }
            else {
                return;
            }
        } else {
            error = true;
        }
        
        // The status is set before broadcastError(), because that method copies the current status
        // into the intent.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null); //Notify whoever is interested
        }
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the caller moves on to
     * broadcasting, and the static helpers then see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        //Store the current status in the shared preferences file so that it can be queried, 
        //where necessary, even if the service is not currently running
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit(); //Open the preferences for editing
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name. The file name and playlist id are added
     * only when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These three helpers reflect the last persisted status, not whether work is actually running
     * at this moment.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING));
    }
    

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store in the middle of saving is left alone. Only a pending or running load is told to
        // cancel when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && 
              ((loader.isPending()) || (loader.isRunning()))) {
            loader.command = Playlist.PlaylistStore.PlaylistStoreCommand.CANCEL;
        }
        if ((expander != null) && 
            ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // This literal equals ACTION_LOAD, i.e. getPrefix() + "action.LOAD".
            if ("com.cyvinex.skrillexmusichot.Audio472455.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio472455_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent the default is 86,400 × 1,000 = 86,400,000 ms, which is
                // 24 hours. createLoadIntent() always passes 0, meaning any age is accepted.
                long maxAgeMillis = intent.getLongExtra(Audio472455_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400*1000);
                if ((filename != null) && !( "".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled job reports
                    // CANCELLED_LOADING as an error even if a playlist came back.
                    if ((cancelled) || ( (loader != null) && (loader.isCancelled()) ) ||
                        ( (expander != null && (expander.isCancelled())) ) ) { //cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        //Update the service-private variable but also post an Intent with the result
                        if (playlist != null) { //loaded ok
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(ACTION_PLAYLIST_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast is sent, so
                            // receivers that call getLoadedPlaylist() find the new one.
                            loadedPlaylist = playlist;
                            doneIntent.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
                            doneIntent.putExtra(Audio472455_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(doneIntent);
                        }
                    }
                    else { //unable to load/parse the playlist
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist() left behind: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        resultIntent.putExtra(Audio472455_PlaylistManager.EXTRA_STATUS, status.name());
                        resultIntent.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else {
                    // A null or empty file name never reaches loadPlaylist(); it is reported
                    // straight away as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.cyvinex.skrillexmusichot.Audio472455.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND always works on the static playlist. Without one it sends ACTION_ERROR
                // carrying only the status.
                Playlist playlistToExpand = Audio472455_PlaylistManager.loadedPlaylist;
                if (playlistToExpand == null) { //nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String playlistFile = "";
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                // Each resource id defaults to 0 when its extra is missing, and each is passed to
                // getStringArray() below.
                filesResId = intent.getIntExtra(Audio472455_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(Audio472455_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(Audio472455_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(Audio472455_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                playlistFile = intent.getStringExtra(Audio472455_PlaylistManager.EXTRA_FILENAME);
                // "".equals(null) is false, so a missing file name with the flag set still yields
                // true; savePlaylist() then rejects the null name with ERROR_SAVING.
                saveAfterExpanding = (!"".equals(playlistFile)) &&
                    (intent.getBooleanExtra(Audio472455_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
                else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before expand() runs so that a CANCEL can reach
                        // it, and the title, author, description and date are copied from the
                        // source playlist.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = playlistToExpand.title;
                            expander.author = playlistToExpand.author;
                            expander.description = playlistToExpand.description;
                            expander.date = playlistToExpand.date;
                            // The four resource arrays are handed to expand() together, and
                            // build() produces the new playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                //Check whether the expander was cancelled
                if ( (expander != null) && (expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else { //Success 
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is told of the expanded playlist before any broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    //Update the service-private variable but also post an Intent with the result
                    if (expandedPlaylist != null) { //expanded ok
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist means a later SAVE writes the expanded
                        // version.
                        loadedPlaylist = expandedPlaylist;
                        doneIntent.putExtra(Audio472455_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                    if (saveAfterExpanding) { //saving after expanding was requested
                        // The save runs in the same intent on the same thread, so the status
                        // passes from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, playlistFile);
                    }
                }
            }
            else if ("com.cyvinex.skrillexmusichot.Audio472455.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held statically; if none is held,
                // savePlaylist() reports ERROR_SAVING.
                savePlaylist(Audio472455_PlaylistManager.loadedPlaylist,
                        intent.getStringExtra(Audio472455_PlaylistManager.EXTRA_FILENAME));
            }
            else if ("com.cyvinex.skrillexmusichot.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
                //Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL can reach a
        // load or expansion already running on the worker thread instead of waiting behind it in
        // the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.command = Playlist.PlaylistStore.PlaylistStoreCommand.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() asks the system to stop the service, and onDestroy() then repeats the
            // cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still passed on to the queue; onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
