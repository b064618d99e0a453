/*
 * No-lookup path for one item on this screen. It drops the task and pending item and writes the
 * title and description from the item with blank tags and a zero scroll offset. It shows dialog 2
 * once all fields are set.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840950_147a497c33$ShowTrackInfoRunnable implements Runnable 
{
	Shoutcastradio_1599840950_147a497c33$ShowTrackInfoRunnable(final Shoutcastradio_1599840950_147a497c33 outer,final AudioItem item)
	{
		this.outer=outer;
		this.item=item;
	}
	
	final Shoutcastradio_1599840950_147a497c33 outer; 
	final AudioItem item;
	
	@Override
	public final void run()
	{
		// Fallback path without track info: every track field is reset to an empty string.
		outer.removeDialog(3);
		
		outer.trackInfoTask = null;

		// Unlike the track-info callback, the pending item is cleared before the metadata is set.
		outer.pendingTrackItem = null;

		// Set metadata
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist="";
		outer.trackInfoYear="";
		outer.trackInfoAlbum="";
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=item.description;
		
		outer.trackInfoScrollY = 0;

		// Set before showDialog(2), so the flag is already true when the dialog is requested.
		outer.showingTrackInfo=true;
		
		outer.showDialog(2);
	}
}
