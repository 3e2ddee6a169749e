package com.cyvinex.skrillexmusichot;

/**
 * Fills the details fields for one item from the fetched track info, then shows dialog 2.
 */
final class Audio472459$17
  implements InfoCallback
{
  final Audio472459 this$0;
  final AudioItem item;

  Audio472459$17(Audio472459 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.stopProgress();
    this$0.detailsTitle = item.title;
    // A null result leaves empty strings, so no values from an earlier item remain in the details.
    if (trackInfo != null)
    {
      this$0.detailsArtist = trackInfo.artist;
      this$0.detailsAlbum = trackInfo.album;
      this$0.detailsGenre = trackInfo.genre;
    }
    else
    {
      this$0.detailsArtist = "";
      this$0.detailsAlbum = "";
      this$0.detailsGenre = "";
    }
    // The comment is always cleared, and the url always comes from the item rather than the track
    // info.
    this$0.detailsComment = "";
    this$0.detailsUrl = item.url;
    this$0.updateTrackInfo();
    // Set before dialog 2 is shown.
    this$0.detailsShown = true;
    this$0.refreshControls();
    this$0.showDialog(2);
  }
}
