package com.cyvinex.skrillexmusichot;

final class Audio471013$16 implements TrackResolver.ResultListener {
    final Audio471013 outer;
    final AudioItem item;
    
    Audio471013$16(final Audio471013 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResolved(final ResolvedTrack resolvedTrack) {
        // Forwards the resolved track to the outer activity together with the item it was
        // requested for.
        this.outer.onTrackResolved(this.item, resolvedTrack);
    }
    
    @Override
    public final void onError(final String message, final int n) {
        // Only error codes -3 and -1 store the message; every other code is dropped.
        if (n != -3 && n != -1) {
            return;
        }
        this.outer.errorMessage = message;
    }
}
