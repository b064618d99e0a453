/*
 * No-lookup path for one item. It clears the owner's task and pending item and writes the item's
 * title and description with blank tags and a zero scroll offset. It shows dialog 2 only after
 * every field is set.
 */
package com.mivorio.dev241078.app226678;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * blanked.
 */
final class Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoRunnable implements Runnable
{
	final Shoutcastradio_1599840902_c2a1d03075 owner;
	final AudioItem item;
	
	Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoRunnable(Shoutcastradio_1599840902_c2a1d03075 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
    	this.owner.trackInfoDescription = this.item.description;
    	// Reset to 0 so the dialog starts at the top instead of the offset left by an earlier
    	// item.
    	this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
	}
}
