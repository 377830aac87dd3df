/*
 * JSON event that adds to the base event's JSON, under a fixed key, whether the previous report
 * succeeded.
 */
package analytics2;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreviousSuccessEvent extends JsonEvent {
   public final boolean previousSuccess;

   public PreviousSuccessEvent(boolean previousSuccess) {
      this.previousSuccess = previousSuccess;
   }

   @Override
   public final JSONObject toJson() throws JSONException {
      JSONObject json = super.toJson();
      json.put("fl.report.previous.success", this.previousSuccess);
      return json;
   }
}
