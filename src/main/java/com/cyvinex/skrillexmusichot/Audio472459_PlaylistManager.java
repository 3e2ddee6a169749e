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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * Handles the following tasks:
 * - All playlist management functions, including loading, saving and expanding
 *       playlists, but NOT editing them. Implements cancellation of these actions.
 *       This includes saving the status after each action.
 *
 */
public class Audio472459_PlaylistManager extends IntentService {
 // Action prefix
 private static final String ACTION_PREFIX =
     "com.cyvinex.skrillexmusichot.Audio472459.PlaylistManager.";

 // Intent action constants
 private static final String ACTION_LOAD =
     ACTION_PREFIX + "action.LOAD";
 private static final String ACTION_EXPAND =
     ACTION_PREFIX + "action.EXPAND";
 private static final String ACTION_SAVE =
     ACTION_PREFIX + "action.SAVE";
 private static final String ACTION_CANCEL =
     ACTION_PREFIX + "action.CANCEL";

 // Intent extra constants
 private static final String EXTRA_FILENAME =
     "com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME";
 private static final String EXTRA_MAX_AGE_MILLISECS =
     "com.cyvinex.skrillexmusichot.PlaylistManager.extra.MAX_AGE_MILLISECS";
 private static final String EXTRA_FILES_RES_ID =
     "com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILES_RES_ID";
 private static final String EXTRA_TITLES_RES_ID =
     "com.cyvinex.skrillexmusichot.PlaylistManager.extra.TITLES_RES_ID";
 private static final String EXTRA_DESCRIPTIONS_RES_ID =
     "com.cyvinex.skrillexmusichot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 private static final String EXTRA_TRACK_TYPES_RES_ID =
     "com.cyvinex.skrillexmusichot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 private static final String EXTRA_SAVE_AFTER_EXPANDING =
     "com.cyvinex.skrillexmusichot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 private static final String EXTRA_STATUS =
     "com.cyvinex.skrillexmusichot.PlaylistManager.extra.STATUS";
 private static final String EXTRA_PLAYLIST_ID =
     "com.cyvinex.skrillexmusichot.PlaylistManager.extra.PLAYLIST_ID";

 // Broadcast action constants
 private static final String BROADCAST_PLAYLIST_LOADED =
     ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
 private static final String BROADCAST_PLAYLIST_NOT_LOADED =
     ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
 private static final String BROADCAST_PLAYLIST_EXPANDED =
     ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
 private static final String BROADCAST_PLAYLIST_SAVED =
     ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
 private static final String BROADCAST_ERROR =
     ACTION_PREFIX + "broadcast.ERROR";

 // Local broadcast manager
 private LocalBroadcastManager broadcastManager;

 // Objects used to do the work
 private volatile Playlist.PlaylistStore loader;
 /**
  * Both are fields rather than locals so onStartCommand and onDestroy, running on the main thread,
  * can reach the object doing the current work.
  */
 private volatile Playlist.PlaylistExpander expander;

 // Various things that need to be used
 // from various threads.
 private volatile boolean cancelled;
 /**
  * cancelled is set on the main thread in onStartCommand and read on the worker thread in
  * onHandleIntent; status is written by setStatus and read from onDestroy, hence volatile.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

 /**
  * Static, so it outlives each service instance; it is replaced after every successful load or
  * expand.
  */
 private static Playlist currentPlaylist;

 // The currently-loaded or expanded playlist (global to entire app)
 static Playlist getCurrentPlaylist() {
   return currentPlaylist;
 }

 /**
  * Sets the current playlist.
  */
 static void setCurrentPlaylist(Playlist playlist) {
   currentPlaylist = playlist;
 }

 // Retrieved from the SharedPreferences
 static PlaylistStatus getStatus(ContextWrapper context) {
   PlaylistStatus status = PlaylistStatus.UNKNOWN;    // default

   // Retrieve the SharedPreferences
   SharedPreferences prefs =
       context.getSharedPreferences("com.cyvinex.skrillexmusichot.Audio472459.PlaylistManager",
           Context.MODE_PRIVATE);
   // This file name and the "STATUS" key must match the ones setStatus writes.
   if ((prefs != null) && (prefs.contains("STATUS"))) {
     // Found it--retrieve it as a string
     String statusStr = prefs.getString("STATUS",
         PlaylistStatus.UNKNOWN.name());
     // valueOf throws IllegalArgumentException for a name that is not a constant; setStatus only
     // ever stores name(), so values round-trip while constants keep their names.
     status = PlaylistStatus.valueOf(statusStr);
   }

   return status;
 }

 /**
  * The prefix of the actions and broadcasts
  * used by the service.
  */
 public static String getActionPrefix() {
   return ACTION_PREFIX;
 }

 // Creates a LOAD intent for a given filename with no
 // age limit
 static Intent createLoadIntent(Context context, String filename) {
   // A max age of 0 disables the age check in loadPlaylist, overriding the one-day default used
   // when the extra is missing.
   Intent intent = new Intent(ACTION_LOAD, null, context,
       Audio472459_PlaylistManager.class);
   intent.putExtra(EXTRA_FILENAME, filename);
   intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
   return intent;
 }

 // Determines whether the playlist is expanding
 static boolean isExpanding(ContextWrapper context) {
   // Reads the persisted status rather than the field, so other components can ask without a
   // service instance.
   return (getStatus(context) == PlaylistStatus.EXPANDING);
 }

 // Determines whether the playlist is loading or
 // expanding
 static boolean isLoadingOrExpanding(ContextWrapper context) {
   PlaylistStatus status = getStatus(context);
   return ((status == PlaylistStatus.LOADING)
       || (status == PlaylistStatus.EXPANDING));
 }

 // Determines whether the playlist is saving or
 // expanding
 static boolean isSavingOrExpanding(ContextWrapper context) {
   PlaylistStatus status = getStatus(context);
   return ((status == PlaylistStatus.SAVING)
       || (status == PlaylistStatus.EXPANDING));
 }

 /**
  * Creates the service with a named worker thread.
  */
 public Audio472459_PlaylistManager() {
   // IntentService hands intents to this one worker thread one at a time, in arrival order.
   super("Audio472459_PlaylistManager");
 }

 @Override
 public void onCreate() {
   // Initialization
   super.onCreate();

   // Get the broadcast manager
   broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
   // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
   // while the worker is still busy with an earlier intent.
   if ((intent != null)
       && (ACTION_CANCEL.equals(intent.getAction()))) {
     cancelled = true;

     // Cancel a load or save by setting the Loader's command
     // field to indicate that
     if (loader != null) {
       // The store may belong to a load or a save, whichever ran last.
       loader.command = Playlist.PlaylistStore
           .PlaylistStoreCommand.CANCEL;
     }

     // Cancel an expansion
     if (expander != null) {
       expander.cancel();
     }

     // Stop the service now
     this.stopSelf();
   }

   // The cancel intent is still queued here; onHandleIntent then ignores it.
   return super.onStartCommand(intent, flags, startId);
 }

 @Override
 public void onDestroy() {
   // Assure that any loading or saving is cancelled,
   // but only after the save is complete
   if ((status != PlaylistStatus.SAVING)
       && (loader != null)
       && (loader.isPending() || loader.isRunning())) {
     loader.command = Playlist.PlaylistStore.PlaylistStoreCommand.CANCEL;
   }

   // Assure that any expansion is cancelled
   if ((expander != null) && (expander.isPending() || expander.isRunning())) {
     expander.cancel();
   }

   // Let the superclass clean up
   super.onDestroy();
 }

 @Override
 protected void onHandleIntent(Intent intent) {
   if (intent != null) {
     final String action = intent.getAction();

     if (ACTION_LOAD.equals(action)) {
       // Mark that we're loading
       setStatus(PlaylistStatus.LOADING);

       // Retrieve the filename and the maximum age
       // (default 1 day equals 86,400,000 ms) from
       // the caller
       final String filename = intent.getStringExtra(EXTRA_FILENAME);
       // createLoadIntent always sends 0, so the one-day default applies only to intents built
       // elsewhere.
       final long maxAgeMillis =
           intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
               86400000L);

       // Be sure the filename is present
       if ((filename == null) || ("".equals(filename))) {
         // No filename, set an error
         setStatus(PlaylistStatus.ERROR_LOADING);
         // setStatus must come before broadcastError, which reads the status field into the
         // broadcast.
         broadcastError(filename, null);
         return;
       }

       // Load from storage
       Playlist playlist = loadPlaylist(filename, maxAgeMillis);

       // Check if cancelled. That's indicated either by the
       // service being cancelled or by the Loader's command field
       // being set to indicate cancellation
       if (cancelled ||
           ((loader != null) && loader.isCancelled()) ||
           ((expander != null) && expander.isCancelled())) {
           // Cancelled, set the status
       setStatus(PlaylistStatus.CANCELLED_LOADING);
         // The broadcast carries CANCELLED_LOADING because the status was set just above.
         broadcastError(filename, null);
       // Not cancelled, check if playlist loaded
       } else if (playlist != null) {

         // Playlist loaded sucessfully
         if (playlist != null) {

           // Notify any listeners of the result
           Intent localIntent = new Intent();
           localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
           localIntent.addCategory(Intent.CATEGORY_DEFAULT);

           // Also set it as the currently loaded playlist
           Audio472459_PlaylistManager.setCurrentPlaylist(playlist);

           // Send it along with the filename and ID
           localIntent.putExtra(EXTRA_FILENAME, filename);
           // The ID lets receivers match this result to the playlist now returned by
           // getCurrentPlaylist.
           localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
           broadcastManager.sendBroadcast(localIntent);
         }
       } else {
         // Playlist not loaded, send the status and the filename
         Intent localIntent = new Intent();
         localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
         localIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
         // why nothing loaded.
         localIntent.putExtra(EXTRA_STATUS, status.name());
         localIntent.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(localIntent);
       }
     } else if (ACTION_EXPAND.equals(action)) {
       setStatus(PlaylistStatus.EXPANDING);

       // Retrieve the currently-loaded expanded playlist
       Playlist currentPlaylist = Audio472459_PlaylistManager.getCurrentPlaylist();
       if (currentPlaylist == null) {
         // Nothing to expand
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, null);
         return;
       }
       // Kept aside so the cancel and error broadcasts below can still name the playlist.
       String currentPlaylistId = currentPlaylist.id;

         // Retrieve the resource IDs from the caller
         int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId =
             intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId =
             intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // An empty filename disables saving; a null one does not, and savePlaylist then reports
         // ERROR_SAVING.
         boolean saveAfterExpanding =
             (("".equals(filename)
                 ? false
                 : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

         Resources resources = null;
         Playlist expandedPlaylist = null;
         if (cancelled) {
           // Set the status
           setStatus(PlaylistStatus.CANCELLED_EXPANDING);

           // Notify anybody listening
           broadcastError(null, currentPlaylist.id);
         } else if (currentPlaylist != null) {
           // Expand playlist from resources
           resources = this.getResources();

           // Create the expander and expand the playlist
           if (resources != null) {
             // Stored in the field before expanding so a cancel from onStartCommand reaches it.
             expander =
                 new Playlist.PlaylistExpander(
                     currentPlaylist.id,
                     currentPlaylist.name);
             if (expander != null) {
               String files[] =
                   resources.getStringArray(filesResId);
               String titles[] =
                   resources.getStringArray(titlesResId);
               String descriptions[] =
                   resources.getStringArray(descriptionsResId);
               String trackTypes[] =
                   resources
                       .getStringArray(trackTypesResId);

               // Copy the playlist's settings into the expander
               expander.maxCacheSize =
                   currentPlaylist.maxCacheSize;
               expander.cachePath =
                   currentPlaylist.cachePath;
               expander.expansionFactor = currentPlaylist.expansionFactor;
               expander.maxCachedImages = currentPlaylist.maxCachedImages;

               // Expand the tracks
               expandedPlaylist =
                   expander.expand(files, titles,
                           descriptions, trackTypes)
                       .build();
             }
           }
           }

           // Check for a cancellation
           if ((expander != null) && expander.isCancelled()) {
             // Set the status
             setStatus(PlaylistStatus.CANCELLED_EXPANDING);

               // Notify anybody listening
             broadcastError(null, currentPlaylistId);
           } else if (expandedPlaylist != null) {
             // Expansion succeeded. Mark the playlist as expanded.
             setStatus(PlaylistStatus.EXPANDED);
             AudioService.onPlaylistExpanded(expandedPlaylist);

             // Share the expanded playlist with any listeners
             if (expandedPlaylist != null) {
               // Create the intent to broadcast
               Intent localIntent = new Intent();
               localIntent
                   .setAction(BROADCAST_PLAYLIST_EXPANDED);
               localIntent.addCategory(Intent.CATEGORY_DEFAULT);

               // Send it along with the ID
                 Audio472459_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
               // The current playlist is replaced before the broadcast, so receivers calling
               // getCurrentPlaylist get the expanded one.
               localIntent.putExtra(EXTRA_PLAYLIST_ID,
                   expandedPlaylist.id);

               // Broadcast it
               broadcastManager.sendBroadcast(localIntent);
             }

             // Save as requested
             if (saveAfterExpanding) {
               // Runs within this same intent; the status moves on from EXPANDED to SAVING, then
               // SAVED or ERROR_SAVING.
               savePlaylist(expandedPlaylist, filename);
             }
           } else {
             // Set status
             setStatus(PlaylistStatus.ERROR_EXPANDING);
             broadcastError(null, currentPlaylistId);
         }
     } else if (ACTION_SAVE.equals(action)) {
       setStatus(PlaylistStatus.SAVING);
       final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saves whatever playlist is current; if none is, savePlaylist reports ERROR_SAVING.
         savePlaylist(Audio472459_PlaylistManager.getCurrentPlaylist(), filename);
     } else if (ACTION_CANCEL.equals(action)) {
       // Currently handled in onStartCommand(), so no
       // code needed here

     }
   }
 }

 /**
  * Loads a playlist from a file.
  *
  * @param filename The name of the file to load from
  * @param maxAgeMillis The maximum age of the file in milliseconds, or 0 if no
  *                     checking should be done
  * @return The playlist or null if not found or too old
  */
 private Playlist loadPlaylist(final String filename,
     final long maxAgeMillis) {
   // Replaces the shared loader field so a cancel request reaches this load.
   Playlist playlist = null;

   // Instantiate the playlist loader
   loader = new Playlist.PlaylistStore();
   if (loader != null) {
     try {
       // Load the playlist, being sure that
       // it's not too old
       long startTimeMillis = System.currentTimeMillis();
       // The start time is taken before loading, so the age is measured from when the load began.
       loader.load(this, filename);

       // Stop if the load was cancelled or failed
       if (loader.isCancelled() || loader.hasFailed()) {
         // A failed load is ERROR_LOADING; onHandleIntent decides whether this counts as
         // cancelled or not loaded.
         if (!loader.isCancelled()) {
           setStatus(PlaylistStatus.ERROR_LOADING);
         }
         return playlist;
       }

       // Check the age of the playlist
         long timeDiffMillis = startTimeMillis - loader.timestamp;
       // Example: with a max age of 86,400,000 ms, a file saved 90,000,000 ms before the start is
       // STALE; a save time after the start, giving a negative difference, is STALE too.
       if ((maxAgeMillis > 0)
           && ((timeDiffMillis < 0) || (timeDiffMillis > maxAgeMillis))) {
         // The playlist is too old
         setStatus(PlaylistStatus.STALE);

       } else {
         // Playlist is not too old, so extract it from the loader into the
         // receiver
         playlist = loader.getPlaylist(this);

         // Mark as fresh
         setStatus(PlaylistStatus.FRESH);

         // Hand the playlist to the audio service
         AudioService.onPlaylistLoaded(playlist);
       }
     } catch (FileNotFoundException e) {
       // Playlist file was not found
       setStatus(PlaylistStatus.NOT_FOUND);
     } catch (IOException e) {
       // An error occurred loading the playlist
       e.printStackTrace();
       // FileNotFoundException is a subclass of IOException, so its handler has to come first; any
       // other I/O failure lands here.
       setStatus(PlaylistStatus.ERROR_LOADING);
     }
   }

   return playlist;
 }

 /**
  * Rejects a null playlist or a null or empty filename with ERROR_SAVING, otherwise saves and
  * reports SAVED or ERROR_SAVING.
  */
 private void savePlaylist(Playlist playlist,
     final String filename) {
   // First be sure we have a playlist
   // to save and that it has a valid filename
   if ((playlist == null)
       || ((filename == null) || ("".equals(filename)))) {
     // Set before broadcastError so the broadcast carries ERROR_SAVING.
     setStatus(PlaylistStatus.ERROR_SAVING);
     broadcastError(filename, null);
     return;
   }

   setStatus(PlaylistStatus.SAVING);

   // Instantiate a saver and save the
   // playlist to a file
   loader = new Playlist.PlaylistStore(playlist);
   // The field is replaced so a cancel from onStartCommand reaches this save.
   if (loader != null) {
     try {
       // Save
       loader.save(this, filename);

       // Store the status
       setStatus(PlaylistStatus.SAVED);

       // Share the filename with any listeners
       // Create the intent to broadcast
       Intent localIntent = new Intent();
       localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
       localIntent.addCategory(Intent.CATEGORY_DEFAULT);

       // Send it along with the filename
       localIntent.putExtra(EXTRA_FILENAME, filename);

       // Broadcast it
       broadcastManager.sendBroadcast(localIntent);
       // Returning here keeps a successful save out of the error path below.
       return;
     } catch (IOException e) {
       e.printStackTrace();
     }

     // Saving failed
     setStatus(PlaylistStatus.ERROR_SAVING);
     broadcastError(filename, null);
   }
   return;
 }

 // Saves playlist status in private storage
 private void setStatus(final PlaylistStatus status) {
   // The field is updated first so broadcastError, which reads it, matches the stored value.
   this.status = status;
   SharedPreferences prefs =
       this.getSharedPreferences("com.cyvinex.skrillexmusichot.Audio472459.PlaylistManager",
           Context.MODE_PRIVATE);
   if (prefs != null) {
     SharedPreferences.Editor editor = prefs.edit();
     if (editor != null) {
       editor.putString("STATUS", status.name());
       // commit() writes synchronously; blocking is acceptable on the worker thread, and getStatus
       // sees the new value once it returns.
       editor.commit();
     }
   }
 }

 // Broadcasts an operation error to interested listeners
 private void broadcastError(final String filename, final String playlistId) {
   // Create the intent to broadcast
   Intent localIntent = new Intent();
   localIntent.setAction(BROADCAST_ERROR);
   localIntent.addCategory(Intent.CATEGORY_DEFAULT);
   localIntent.putExtra(EXTRA_STATUS, status.name());
   // Null values are left out, so receivers find the extra absent rather than null.
   if (filename != null) {
     localIntent.putExtra(EXTRA_FILENAME, filename);
   }
   if (playlistId != null) {
     localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
   }
   broadcastManager.sendBroadcast(localIntent);

   return;
 }

}
