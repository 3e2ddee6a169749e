package com.cyvinex.skrillexmusichot;

final class Audio472457$16
  implements TrackResolver.ResultListener
{
  final Audio472457 this$0;
  final AudioItem val$item;

  Audio472457$16(Audio472457 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onResolved(ResolvedTrack resolvedTrack)
  {
    this$0.onTrackResolved(val$item, resolvedTrack);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; any other failure code is dropped silently.
    if ((code == -3) || (code == -1))
    {
      this$0.lastErrorMessage = message;
    }
  }
}
