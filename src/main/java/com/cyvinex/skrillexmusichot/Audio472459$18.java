package com.cyvinex.skrillexmusichot;

/**
 * Shows the details for one item with only its title and url, leaving every other field empty.
 */
final class Audio472459$18
  implements Runnable
{
  final Audio472459 this$0;
  final AudioItem item;

  Audio472459$18(Audio472459 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.stopProgress();
    this$0.refreshControls();
    this$0.detailsTitle = item.title;
    this$0.detailsArtist = "";
    this$0.detailsAlbum = "";
    this$0.detailsGenre = "";
    this$0.detailsComment = "";
    this$0.detailsUrl = item.url;
    this$0.updateTrackInfo();
    this$0.detailsShown = true;
    this$0.showDialog(2);
  }
}
