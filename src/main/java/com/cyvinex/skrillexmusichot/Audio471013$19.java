package com.cyvinex.skrillexmusichot;

import android.widget.Toast;

final class Audio471013$19 implements Runnable {
    final Audio471013 outer;
    
    Audio471013$19(final Audio471013 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure with a long toast (duration 1).
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
