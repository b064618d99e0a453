/*
 * Runnable that opens the track info dialog (2) from an item's title and description alone. It
 * first removes progress dialog 3 and drops the owner's metadata task. Every other info field is
 * blanked and the scroll offset is reset to the top. showingTrackInfo is set just before
 * showDialog, so the dialog is prepared with these values.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599839600_aadc906594$ShowTrackInfoRunnable implements Runnable {
  final Shoutcastradio_1599839600_aadc906594 owner;
  final AudioItem item;

  Shoutcastradio_1599839600_aadc906594$ShowTrackInfoRunnable(Shoutcastradio_1599839600_aadc906594 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fills the same dialog as a successful lookup, but with no lookup data.
    // The pending item is cleared here before the fields are set.
    owner.removeDialog(3);
    owner.metadataTask = null;
    owner.pendingAudioItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
