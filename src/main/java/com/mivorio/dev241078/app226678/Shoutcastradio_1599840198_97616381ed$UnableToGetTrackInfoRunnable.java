package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840198_97616381ed$UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1599840198_97616381ed this$0;
  
  Shoutcastradio_1599840198_97616381ed$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840198_97616381ed paramShoutcastradio_1599840198_97616381ed)
  {
    this.this$0 = paramShoutcastradio_1599840198_97616381ed;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
