package dsp;

import java.util.TimerTask;

public class ExpireAckTask  extends TimerTask
{
  public final BaseSm7Device owner;

  public ExpireAckTask(BaseSm7Device owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    // Forget the fired timer, then blank the interface id and notify.
    owner.interfaceIdExpiryTimer = null;
    owner.interfaceId = "";
    owner.notifyInterfaceId();
  }
}
