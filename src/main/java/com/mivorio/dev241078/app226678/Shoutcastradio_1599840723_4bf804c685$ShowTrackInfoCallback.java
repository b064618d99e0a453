/*
 * Callback for one AudioItem that turns a TrackInfo lookup result into dialog 2 on the owner. It
 * removes dialog 3, drops owner.trackInfoTask and owner.trackInfoItem, and copies artist, album
 * and year from the result. Title and description always come from the stored item, and the
 * shoutcast field is always blanked.
 */
package com.mivorio.dev241078.app226678;

	final class Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoCallback implements TrackInfoCallback {
		final Shoutcastradio_1599840723_4bf804c685 owner;
		final AudioItem item;

		Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoCallback(Shoutcastradio_1599840723_4bf804c685 owner,
				final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			// The fields are filled before the dialog is shown so it shows them. A
			// null trackinfo leaves artist, album and year empty rather than null.
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;
			if (trackinfo != null) {
				owner.trackInfoArtist = trackinfo.artist;
				owner.trackInfoAlbum = trackinfo.album;
				owner.trackInfoYear = trackinfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// Reset to 0 so no scroll position carries over from an earlier item.
			owner.trackInfoScrollY = 0;
			// The flag is set before showDialog(2) so the dialog is created while already marked
			// as showing.
			owner.showingTrackInfo = true;
			owner.trackInfoItem = null;
			owner.showDialog(2);
		}
	}
