package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840950_147a497c33$16 implements TrackInfoCallback 
{
	Shoutcastradio_1599840950_147a497c33$16(final Shoutcastradio_1599840950_147a497c33 playlistView,final AudioItem item)
	{
		outer=playlistView;
		this.item=item;
	}
	
	final Shoutcastradio_1599840950_147a497c33 outer; 
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3 is dismissed before the metadata is applied and dialog 2 is shown at the end.
		this.outer.removeDialog(3);
		
		Shoutcastradio_1599840950_147a497c33.access$5200(outer);

		outer.itemTitle = item.title;
		
		// Set metadata if available
		if(info!=null)
		{
			outer.trackArtist=info.artist;
			outer.trackTitle=info.title;
			outer.trackAlbum=info.album;
		}
		else
		{
			outer.trackArtist="";
			outer.trackTitle="";
			outer.trackAlbum="";
		}
		// The comment is always cleared, even when track info is present.
		outer.trackComment="";
		outer.itemDescription=item.description;
		
		Shoutcastradio_1599840950_147a497c33.access$5000(outer);

		outer.startPlayback = true;
		
		Shoutcastradio_1599840950_147a497c33.access$5400(outer);
		
		outer.showDialog(2);
	}
}
