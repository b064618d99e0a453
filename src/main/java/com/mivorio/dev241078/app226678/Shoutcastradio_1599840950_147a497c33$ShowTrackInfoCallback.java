/*
 * Completion step of a tag lookup for one item on this owner. It clears the task reference and
 * copies the item's title and description, plus the tags or blanks, into the owner. It then resets
 * the scroll, clears the pending item and requests dialog 2 with all fields in place.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840950_147a497c33$ShowTrackInfoCallback implements TrackInfoCallback 
{
	Shoutcastradio_1599840950_147a497c33$ShowTrackInfoCallback(final Shoutcastradio_1599840950_147a497c33 outer,final AudioItem item)
	{
		this.outer=outer;
		this.item=item;
	}
	
	final Shoutcastradio_1599840950_147a497c33 outer; 
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3 is dismissed before the metadata is applied and dialog 2 is shown at the end.
		this.outer.removeDialog(3);
		
		outer.trackInfoTask = null;

		// The title comes only from the item; info.title is not used.
		outer.trackInfoTitle = item.title;
		
		// Set metadata if available
		if(info!=null)
		{
			outer.trackInfoArtist=info.artist;
			outer.trackInfoYear=info.year;
			outer.trackInfoAlbum=info.album;
		}
		else
		{
			outer.trackInfoArtist="";
			outer.trackInfoYear="";
			outer.trackInfoAlbum="";
		}
		// The Shoutcast text is always cleared, even when track info is present.
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=item.description;
		
		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		
		outer.pendingTrackItem = null;
		
		outer.showDialog(2);
	}
}
