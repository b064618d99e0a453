package com.mivorio.dev241078.app226678;

/**
 * Fills the fields like the callback given null track info does.
 */
final class Shoutcastradio_1599840463_77c8f9a0c3$17 implements Runnable
{
	final Shoutcastradio_1599840463_77c8f9a0c3 owner;
	final AudioItem audioItem;

	Shoutcastradio_1599840463_77c8f9a0c3$17(Shoutcastradio_1599840463_77c8f9a0c3 owner, AudioItem item)
	{
		this.owner = owner;
		this.audioItem = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The refresh happens right after clearing, before the fields and infoReady are set.
		owner.refreshTrackInfo();
		owner.infoTitle = audioItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = audioItem.description;
		owner.applyTrackInfo();
		owner.infoReady = true;
		owner.showDialog(2);
	}
}
