package com.mivorio.dev241078.app226678;

/**
 * Passes stream info for one item on to the activity. HTML is stored only when trackNo is -3 or
 * -1.
 */
final class AudioItemCallback
implements StreamInfoTask.ResultListener
{
    final Shoutcastradio_1599840148_bd7ecc3fb8 activity;
    final AudioItem item;

    AudioItemCallback(Shoutcastradio_1599840148_bd7ecc3fb8 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result)
    {
        Shoutcastradio_1599840148_bd7ecc3fb8.access$3100(activity,
            item, result);
    }

    @Override
    public final void onHtmlResult(final String html, final int trackNo)
    {
        if (trackNo == -3 || trackNo == -1) {
            activity.lastBadHtml = html;
        }
    }
}
