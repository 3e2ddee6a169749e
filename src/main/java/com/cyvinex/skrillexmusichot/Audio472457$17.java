package com.cyvinex.skrillexmusichot;

final class Audio472457$17
  implements InfoCallback
{
  final Audio472457 this$0;
  final AudioItem val$item;

  Audio472457$17(Audio472457 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the track info dialog (2) is shown.
    this$0.removeDialog(3);
    this$0.stopProgress();
    this$0.trackInfoTitle = val$item.title;
    // A null trackInfo still shows the dialog, with empty artist, album and genre.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoGenre = trackInfo.genre;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoGenre = "";
    }
    // The comment is cleared in both branches, regardless of trackInfo.
    this$0.trackInfoComment = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfo();
    this$0.trackInfoDialogShown = true;
    this$0.refreshControls();
    this$0.showDialog(2);
  }
}
