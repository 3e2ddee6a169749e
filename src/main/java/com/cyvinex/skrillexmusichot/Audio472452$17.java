package com.cyvinex.skrillexmusichot;

final class Audio472452$17 implements InfoCallback {
    final Audio472452 outer;
    final AudioItem item;
    
    Audio472452$17(final Audio472452 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dismisses dialog 3 first. All info fields are filled before dialog 2 is shown so that it
        // sees complete data.
        this.outer.removeDialog(3);
        this.outer.stopProgress();
        this.outer.infoTitle = this.item.title;
        // With no track info, artist, album and genre become empty strings rather than keeping
        // values from an earlier item.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.infoReady = true;
        this.outer.refreshControls();
        this.outer.showDialog(2);
    }
}
