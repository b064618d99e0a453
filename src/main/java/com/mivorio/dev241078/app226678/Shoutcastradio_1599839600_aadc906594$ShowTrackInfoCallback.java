/*
 * Takes the tags fetched for one item and shows them in dialog 2 of
 * Shoutcastradio_1599839600_aadc906594. First it fills that activity's trackInfo fields from the
 * tags and the item.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599839600_aadc906594$ShowTrackInfoCallback implements TrackInfoCallback {
  final Shoutcastradio_1599839600_aadc906594 owner;
  final AudioItem item;

  Shoutcastradio_1599839600_aadc906594$ShowTrackInfoCallback(Shoutcastradio_1599839600_aadc906594 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and year
    // are blanked, leaving only the title and description.
    owner.removeDialog(3);
    // The finished fetch is dropped from metadataTask.
    owner.metadataTask = null;
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The Shoutcast field is always blank on this path.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The scroll offset resets to zero for each item. showingTrackInfo is set and the pending item
    // cleared before showDialog(2), so both hold by the time the dialog is shown.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingAudioItem = null;
    owner.showDialog(2);
  }
}
