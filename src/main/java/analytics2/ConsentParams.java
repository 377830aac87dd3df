/*
 * Adds consent settings to the JSON built by JsonParams: a GDPR-scope flag and a nested object for
 * consent strings.
 */
package analytics2;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConsentParams extends JsonParams {
    public ConsentParams(boolean isGdprScope, Map<String, String> consentStrings) {
    }
    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("fl.consent.isGdprScope", false);
        JSONObject strings = new JSONObject();
        json.put("fl.consent.strings", strings);
        return json;
    }
}
