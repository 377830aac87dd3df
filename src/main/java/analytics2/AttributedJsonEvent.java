/*
 * JSON event that extends the base event's JSON with a label and an attribute map, converted to a
 * JSON object, under two fixed keys.
 */
package analytics2;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttributedJsonEvent extends JsonEvent {
   public final String label = null;
   public final Map<String, String> attributes;

   public AttributedJsonEvent(String jsonString, Map<String, String> attributes) {
      this.attributes = attributes;
   }

   @Override
   public final JSONObject toJson() throws JSONException {
      JSONObject baseJson = super.toJson();
      JSONObject attributesJson = JsonMapper.toJsonObject(this.attributes);
      // JSONObject.put with a null value removes the key, so while label is null no label entry
      // appears.
      baseJson.put("fl.origin.attribute.name", this.label);
      baseJson.put("fl.origin.attribute.parameters", attributesJson);
      return baseJson;
   }
}
