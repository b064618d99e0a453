package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840463_77c8f9a0c3$16 implements InfoCallback
{
	final Shoutcastradio_1599840463_77c8f9a0c3 owner;
	final AudioItem audioItem;

	Shoutcastradio_1599840463_77c8f9a0c3$16(Shoutcastradio_1599840463_77c8f9a0c3 owner, AudioItem item)
	{
		this.owner = owner;
		this.audioItem = item;
	}

	/**
	 * Title and description always come from the item. When trackInfo is null, the artist, album
	 * and year become empty strings.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.infoTitle = audioItem.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = audioItem.description;
		owner.applyTrackInfo();
		// infoReady is set before refreshTrackInfo, and dialog 2 is shown only after that.
		owner.infoReady = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
