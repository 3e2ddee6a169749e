package com.cyvinex.skrillexmusichot;

final class Audio472455$17 implements InfoCallback {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$17(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3, then fills every info field before setting infoReady and showing dialog
        // 2.
        audio.removeDialog(3);
        audio.stopProgress();
        audio.infoTitle = item.title;
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The comment field is always cleared, whatever info returned.
        audio.infoComment = "";
        audio.infoLocation = item.url;
        audio.updateTrackInfo();
        audio.infoReady = true;
        audio.refreshControls();
        audio.showDialog(2);
    }
}
