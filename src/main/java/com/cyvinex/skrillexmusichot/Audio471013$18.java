package com.cyvinex.skrillexmusichot;

final class Audio471013$18 implements Runnable {
    final Audio471013 outer;
    final AudioItem item;
    
    Audio471013$18(final Audio471013 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This is the fallback when no track info is available. It fills the same fields as the
        // info callback, with artist, album and genre left empty.
        this.outer.removeDialog(3);
        this.outer.stopProgress();
        this.outer.refreshControls();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
