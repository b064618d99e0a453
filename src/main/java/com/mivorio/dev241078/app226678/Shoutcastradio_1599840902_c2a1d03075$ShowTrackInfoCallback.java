/*
 * Completion step of a tag lookup for one item. It clears the owner's task and pending item
 * references and writes the title, tags, description and reset scroll position into the owner.
 * Only then does it call showDialog(2), so the dialog is requested with every field already set.
 */
package com.mivorio.dev241078.app226678;

/**
 * Callback that fills the owner's track info fields and swaps dialog 3 for dialog 2.
 */
final class Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoCallback implements TrackInfoCallback
{
	final Shoutcastradio_1599840902_c2a1d03075 owner;
	final AudioItem item;
	
	Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoCallback(Shoutcastradio_1599840902_c2a1d03075 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 and the pending task are cleared before dialog 2 is shown, so only one of them
		// is up.
		this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // The title always comes from the item; the title in trackInfo is never read here.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
        	// Tags are copied as they are, so a tag the lookup left null stays null in the owner.
        	this.owner.trackInfoArtist = trackInfo.artist;
        	this.owner.trackInfoAlbum = trackInfo.album;
        	this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
        	// A null result blanks the fields so values from the previously shown item do not
        	// remain.
        	this.owner.trackInfoArtist = "";
        	this.owner.trackInfoAlbum = "";
        	this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackInfoItem = null;
        this.owner.showDialog(2);
	}
}
