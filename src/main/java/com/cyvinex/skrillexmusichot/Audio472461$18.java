package com.cyvinex.skrillexmusichot;

final class Audio472461$18 implements Runnable {
 final Audio472461 audio;
 final AudioItem item;

 Audio472461$18(Audio472461 audio, AudioItem item) {
   this.audio = audio;
   this.item = item;
 }

 @Override
 public final void run() {
   this.audio.removeDialog(3);
   this.audio.stopProgress();
   this.audio.refreshControls();
   // Same end state as the info callback, but with no metadata: only the title and source are
   // filled.
   this.audio.infoTitle = this.item.title;
   this.audio.infoArtist = "";
   this.audio.infoAlbum = "";
   this.audio.infoGenre = "";
   this.audio.infoComment = "";
   this.audio.infoSource = this.item.url;
   this.audio.updateTrackInfo();
   this.audio.trackInfoReady = true;
   this.audio.showDialog(2);
 }
}
