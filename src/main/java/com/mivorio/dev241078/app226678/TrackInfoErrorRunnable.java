package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Removes the dialog the success paths also remove, then shows a long toast saying track info is
 * unavailable.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final private Radio13941						radio;
	
	TrackInfoErrorRunnable(final Radio13941 radioField) {
		super();
		radio		=	radioField;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG).
							show();
	}
}
