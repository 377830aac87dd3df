/*
 * When a Timer runs it, clears the owner's timer field and sapSerialNumber, then notifies
 * listeners of the emptied value.
 */
package dsp;

import java.util.TimerTask;

public class ExpireStatusTask extends TimerTask
{
  public final MixerProtocolBase owner;

  public ExpireStatusTask(MixerProtocolBase owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    owner.sapSerialNumTimer = null;
    owner.sapSerialNumber = "";
    owner.notifySapSerialNumber();
  }
}
