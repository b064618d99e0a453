package com.mivorio.dev241078.app226678;

/**
 * Passes track lookup results for one item to the Radio13941 that started the lookup. Error codes
 * other than -3 and -1 leave lastBadHtml unchanged.
 */
final class TrackLoadListener implements TrackLoader.ResultListener {
	final private Radio13941	radio;
	final private AudioItem		item;
	
	
	TrackLoadListener(final Radio13941 triggeredByField,
														final AudioItem playlistItemField) {
		super();
		
		radio		=	triggeredByField;
		item		=	playlistItemField;
	}
	
	@Override
	public final void onResult(final TrackInfo2 ti2) {
		radio.showTrackInfo(item, ti2);
	}
	
	@Override
	public final void onError(final String htmlResp, final int errorCode) {
		// Keep the response only for these error codes
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml	=	htmlResp;
		}
	}
}
