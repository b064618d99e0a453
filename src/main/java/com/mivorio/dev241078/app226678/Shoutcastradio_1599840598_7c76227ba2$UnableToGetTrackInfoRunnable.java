package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840598_7c76227ba2$UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1599840598_7c76227ba2 this$0;
  
  Shoutcastradio_1599840598_7c76227ba2$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840598_7c76227ba2 paramShoutcastradio_1599840598_7c76227ba2)
  {
    this.this$0 = paramShoutcastradio_1599840598_7c76227ba2;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
