/*
 * When a Timer runs it, clears the owner's timer field and interface ID, then notifies listeners
 * of the emptied value.
 */
package dsp;

import java.util.TimerTask;

public class ExpireAckTask  extends TimerTask
{
  public final MixerProtocolBase owner;

  public ExpireAckTask(MixerProtocolBase owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    owner.interfaceIdTimer = null;
    owner.interfaceId = "";
    owner.notifyInterfaceId();
  }
}
