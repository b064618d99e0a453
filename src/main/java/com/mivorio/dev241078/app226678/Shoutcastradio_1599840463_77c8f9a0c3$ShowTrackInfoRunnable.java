/*
 * Runnable that opens dialog 2 for one AudioItem with only its title and description set. It
 * removes dialog 3, drops trackInfoTask and pendingTrackItem, and blanks artist, album, year and
 * trackInfoShoutcast. It then resets trackInfoScrollY to 0 and sets trackInfoShowing just before
 * showDialog(2).
 */
package com.mivorio.dev241078.app226678;

/**
 * Fills the fields like the callback given null track info does.
 */
final class Shoutcastradio_1599840463_77c8f9a0c3$ShowTrackInfoRunnable implements Runnable
{
	final Shoutcastradio_1599840463_77c8f9a0c3 owner;
	final AudioItem audioItem;

	Shoutcastradio_1599840463_77c8f9a0c3$ShowTrackInfoRunnable(Shoutcastradio_1599840463_77c8f9a0c3 owner, AudioItem item)
	{
		this.owner = owner;
		this.audioItem = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// The pending item is cleared with the task, before the fields and trackInfoShowing are set.
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
