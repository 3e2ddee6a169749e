package com.cyvinex.skrillexmusichot;

import android.widget.Toast;

final class Audio472452$19 implements Runnable {
    final Audio472452 outer;
    
    Audio472452$19(final Audio472452 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure with a long toast (duration 1).
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
