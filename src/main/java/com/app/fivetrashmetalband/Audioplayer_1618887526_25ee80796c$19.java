package com.app.fivetrashmetalband;

import android.widget.Toast;

/**
 * Handle failure to retrieve track information.
 */
final class Audioplayer_1618887526_25ee80796c$19 implements Runnable
{
  final Audioplayer_1618887526_25ee80796c owner;
  
  Audioplayer_1618887526_25ee80796c$19(Audioplayer_1618887526_25ee80796c owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed and a toast is shown in place of dialog 2. No track fields change.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
