package dsp;

import java.util.TimerTask;

public class ExpireStatusTask extends TimerTask
{
  public final BaseSm7Device owner;

  public ExpireStatusTask(BaseSm7Device owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    // Forget the fired timer, then blank the SAP serial number and notify.
    owner.interfaceIdTimer = null;
    owner.sapSerialNumber = "";
    owner.notifySapSerialNumber();
  }
}
