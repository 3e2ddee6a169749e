package com.cyvinex.skrillexmusichot;

final class Audio472457$18
  implements Runnable
{
  final Audio472457 this$0;
  final AudioItem val$item;

  Audio472457$18(Audio472457 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // This is the same dialog as in Audio472457$17, but only the item's title and description are
    // filled; refreshControls is called before the fields are set here.
    this$0.removeDialog(3);
    this$0.stopProgress();
    this$0.refreshControls();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoGenre = "";
    this$0.trackInfoComment = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfo();
    this$0.trackInfoDialogShown = true;
    this$0.showDialog(2);
  }
}
