/*
 * When a Timer runs it, clears the owner's timer field and package version, then notifies
 * listeners of the emptied value.
 */
package dsp;

import java.util.TimerTask;

public class ExpireResponseTask extends TimerTask
{
  public final MixerProtocolBase owner;

  public ExpireResponseTask(MixerProtocolBase owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    owner.pkgVersionTimer = null;
    owner.pkgVersion = "";
    owner.notifyPkgVersion();
  }
}
