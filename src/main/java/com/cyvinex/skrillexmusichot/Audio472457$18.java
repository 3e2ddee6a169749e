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
    // filled; access$5500 is called before the fields are set here.
    this$0.removeDialog(3);
    Audio472457.access$5300(this$0);
    Audio472457.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoGenre = "";
    this$0.trackInfoComment = "";
    this$0.trackInfoDescription = val$item.description;
    Audio472457.access$5100(this$0);
    this$0.trackInfoDialogShown = true;
    this$0.showDialog(2);
  }
}
