package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840950_147a497c33$17 implements Runnable 
{
	Shoutcastradio_1599840950_147a497c33$17(final Shoutcastradio_1599840950_147a497c33 playlistView,final AudioItem item)
	{
		outer=playlistView;
		this.item=item;
	}
	
	final Shoutcastradio_1599840950_147a497c33 outer; 
	final AudioItem item;
	
	@Override
	public final void run()
	{
		// Fallback path without track info: every track field is reset to an empty string.
		outer.removeDialog(3);
		
		Shoutcastradio_1599840950_147a497c33.access$5200(outer);

		// Unlike the track-info callback, access$5400 runs here before the metadata is set.
		Shoutcastradio_1599840950_147a497c33.access$5400(outer);

		// Set metadata
		outer.itemTitle = item.title;
		outer.trackArtist="";
		outer.trackTitle="";
		outer.trackAlbum="";
		outer.trackComment="";
		outer.itemDescription=item.description;
		
		Shoutcastradio_1599840950_147a497c33.access$5000(outer);

		outer.startPlayback=true;
		
		outer.showDialog(2);
	}
}
