/*
 * Fallback for one item that opens dialog 2 using only the item's title and description, after
 * clearing the owner's task and pending item.
 */
package com.mivorio.dev241078.app226678;

final class Radio13979$ShowTrackInfoRunnable
	implements Runnable
{
	final Radio13979 owner;
	final AudioItem item;

	 Radio13979$ShowTrackInfoRunnable (Radio13979 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Cleared before the fields are written, while the callback clears it only at the end.
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// There is no lookup result here, so everything except title and description is blanked
		// before dialog 2 opens.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll is reset so the new content opens at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
