/*
 * Runnable that closes dialog 0x03 on a Radio83699 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio83699 radio;
	
	TrackInfoErrorTask(Radio83699 radio){
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(0x03);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
