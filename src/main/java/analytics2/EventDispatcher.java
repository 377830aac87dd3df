/*
 * Turns a payload into a frame and posts it to the reporter's frame sink, with the type given to
 * the constructor choosing the handling. Type 0 expects a Consent and sends a consent data frame.
 * Every other type expects SessionInfoData and sends a session info frame. If no sink is
 * registered, the frame is dropped. A null payload sends nothing.
 */
package analytics2;

import analytics.Consent;
import logging.Logger;

public final class EventDispatcher implements Callback {
   public final int type;

   public EventDispatcher(int type) {
      this.type = type;
   }

   @Override
   public final void accept(Object payload) {
      switch (this.type) {
         case 0:
            if ((Consent) payload == null) {
               Logger.log(2, "ConsentFrame", "Consent is null, do not send the frame.");
            } else {
               ConsentPayload consentPayload = new ConsentPayload(false, null);
               DataFrame frame = new DataFrame(consentPayload, 5);
               FrameSink sink = ServiceLocator.getInstance().registry.reporter.frameSink;
               if (sink != null) {
                  sink.post(frame);
               }
            }
            return;
         default:
            SessionInfoData info = (SessionInfoData) payload;
            if (info != null) {
               InstantAppState.getInstance();
               int mainDeviceType = AgentReport.Type.AGENT_REPORT_TYPE_MAIN_DEVICE.value;
               InstantAppInfo instantAppInfo = info.instantAppInfo;
               // The report type is instant-app only when instant-app info is present and flagged;
               // if the info is null or not flagged, the main device type is used.
               int reportType = instantAppInfo != null && instantAppInfo.isInstantApp ? AgentReport.Type.AGENT_REPORT_TYPE_INSTANT_APP.value : mainDeviceType;
               SessionInfo sessionInfo = new SessionInfo(info.sessionId, reportType, info.startTime, info.duration);
               SessionInfoFrame frame = new SessionInfoFrame(sessionInfo);
               FrameSink sink = ServiceLocator.getInstance().registry.reporter.frameSink;
               if (sink != null) {
                  sink.post(frame);
               }
            }
            "SessionInfoData".concat(String.valueOf(info));
            return;
      }
   }
}
