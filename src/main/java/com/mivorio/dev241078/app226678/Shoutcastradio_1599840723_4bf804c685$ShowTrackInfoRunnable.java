/*
 * Runnable that shows dialog 2 for one AudioItem without lookup data. Title and description come
 * from the item, artist, album, year and shoutcast are blank, the scroll offset is 0, and
 * showingTrackInfo is set before the dialog opens. It also clears the owner's trackInfoTask and
 * trackInfoItem.
 */
package com.mivorio.dev241078.app226678;

	final class Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoRunnable implements Runnable {
		final Shoutcastradio_1599840723_4bf804c685 owner;
		final AudioItem item;

		Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoRunnable(Shoutcastradio_1599840723_4bf804c685 owner,
				final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same fields as the callback path, but with every track detail empty. Unlike that
			// path, the pending item is cleared before the fields are filled.
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.trackInfoItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
