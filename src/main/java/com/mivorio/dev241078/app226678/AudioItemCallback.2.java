package com.mivorio.dev241078.app226678;

final class AudioItemCallback implements StreamInfoTask.ResultListener {
    final Shoutcastradio_1599840280_fc8418206a owner;
    final AudioItem item;
    
    AudioItemCallback(Shoutcastradio_1599840280_fc8418206a shoutcastradio_1599840280_fc8418206a,
			AudioItem item) {
        owner = shoutcastradio_1599840280_fc8418206a;
        this.item = item;
    }

    /**
     * The result is passed to the owner together with the item this callback was created for.
     */
    @Override
    public final void onItemLoaded(TrackInfo2 result) {
    	owner.displayTrackInfo(item,result);
    }
    
    @Override
    public final void onLoadError(String message, int type) 
    {
    	// Other error types are dropped without any report.
    	if ((type==-3) || (type==-1)) {
    		owner.lastBadHtml =  message;
    	}
    }
}
