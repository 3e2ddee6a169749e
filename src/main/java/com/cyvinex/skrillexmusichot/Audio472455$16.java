package com.cyvinex.skrillexmusichot;

final class Audio472455$16 implements TrackResolver.ResultListener {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$16(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack rtrack) {
        audio.onTrackResolved(item, rtrack);
    }

    @Override
    public final void onError(String title, int error) {
        // Only error codes -3 and -1 record the failed title. All other codes are ignored.
        if ((error != -3) && (error != -1)) {
            return;
        }
        audio.failedTitle = title;
    }

}
