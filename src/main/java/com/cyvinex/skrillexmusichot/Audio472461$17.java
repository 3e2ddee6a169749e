package com.cyvinex.skrillexmusichot;

final class Audio472461$17 implements InfoCallback {
 final Audio472461 audio;
 final AudioItem item;

 Audio472461$17(Audio472461 audio, AudioItem item) {
   this.audio = audio;
   this.item = item;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackInfo) {
   this.audio.removeDialog(3);
   this.audio.stopProgress();
   this.audio.infoTitle = this.item.title;
   // A null result still shows the dialog, with artist, album and genre set to empty strings
   // rather than null.
   if (trackInfo != null) {
     this.audio.infoArtist = trackInfo.artist;
     this.audio.infoAlbum = trackInfo.album;
     this.audio.infoGenre = trackInfo.genre;
   } else {
     this.audio.infoArtist = "";
     this.audio.infoAlbum = "";
     this.audio.infoGenre = "";
   }
   this.audio.infoComment = "";
   this.audio.infoSource = this.item.url;
   this.audio.updateTrackInfo();
   // The flag is set only after every info field is filled, before the controls refresh and the
   // dialog opens.
   this.audio.trackInfoReady = true;
   this.audio.refreshControls();
   this.audio.showDialog(2);
 }
}
