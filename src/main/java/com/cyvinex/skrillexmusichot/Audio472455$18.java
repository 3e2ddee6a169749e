package com.cyvinex.skrillexmusichot;

final class Audio472455$18 implements Runnable {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$18(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as the info callback, but with no track info. Here refreshControls runs before
        // the fields are filled.
        audio.removeDialog(3);
        audio.stopProgress();
        audio.refreshControls();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoLocation = item.url;
        audio.updateTrackInfo();
        // Set only after every field is assigned and before dialog 2 opens.
        audio.infoReady = true;
        audio.showDialog(2);
    }

}
