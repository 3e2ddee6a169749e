package com.cyvinex.skrillexmusichot;

/**
 * Receives the result of resolving one item's track.
 */
final class Audio472459$16
  implements TrackResolver.ResultListener
{
  final Audio472459 this$0;
  final AudioItem item;

  Audio472459$16(Audio472459 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void onResolved(ResolvedTrack resolvedTrack)
  {
    this$0.onTrackResolved(item, resolvedTrack);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -1 and -3 keep the message in resolveErrorMessage. Other codes are ignored.
    switch (code)
    {
    default: 
      break;
    case -1: 
    case -3: 
      this$0.resolveErrorMessage = message;
    }
  }
}
