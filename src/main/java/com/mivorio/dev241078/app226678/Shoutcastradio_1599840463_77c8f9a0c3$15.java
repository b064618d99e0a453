package com.mivorio.dev241078.app226678;

/**
 * Passes a loaded track for the captured item to the owner. Errors never reach onTrackLoaded.
 */
final class Shoutcastradio_1599840463_77c8f9a0c3$15 implements TrackLoader.ResultListener
{
	final Shoutcastradio_1599840463_77c8f9a0c3 owner;
	final AudioItem audioItem;

	Shoutcastradio_1599840463_77c8f9a0c3$15(Shoutcastradio_1599840463_77c8f9a0c3 owner, AudioItem item)
	{
		this.owner = owner;
		this.audioItem = item;
	}

	@Override
	public final void onLoaded(TrackResult trackResult)
	{
		owner.onTrackLoaded(audioItem, trackResult);
	}

	@Override
	public final void onError(String message, int reason)
	{
		// remember the URL that failed for these error codes
		if (reason == -3 || reason == -1) {
			owner.lastBadUrl = message;
		}
	}
}
