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
		// A duration of 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
