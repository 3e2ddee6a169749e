package com.cyvinex.skrillexmusichot;

final class Audio472461$16 implements TrackResolver.ResultListener {
 final Audio472461 audio;
 final AudioItem item;

 Audio472461$16(Audio472461 audio, AudioItem item) {
   this.audio = audio;
   this.item = item;
 }

 @Override
 public final void onResolved(ResolvedTrack track) {
   this.audio.onTrackResolved(this.item, track);
 }

 @Override
 public final void onError(String message, int code) {
   // Only these two codes keep the message; any other error code is dropped here.
   if ((code == -3) || (code == -1))
     this.audio.lastErrorMessage = message;
 }
}
