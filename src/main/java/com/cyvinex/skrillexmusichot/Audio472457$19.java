package com.cyvinex.skrillexmusichot;

import android.widget.Toast;

final class Audio472457$19
  implements Runnable
{
  final Audio472457 this$0;

  Audio472457$19(Audio472457 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay on
    // screen behind the toast.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
