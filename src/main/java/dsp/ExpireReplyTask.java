/*
 * When a Timer runs it, clears the owner's timer field and serial number, then notifies listeners
 * of the emptied value.
 */
package dsp;

import java.util.TimerTask;

public class ExpireReplyTask  extends TimerTask
{
  public final MixerProtocolBase owner;

  public ExpireReplyTask(MixerProtocolBase owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    owner.serialNumTimer = null;
    owner.serialNumber = "";
    owner.notifySerialNumber();
  }
}
