/*
 * Holds a language and a country, with null replaced by an empty string, and adds each to the
 * JsonParams output only when it is non-empty.
 */
package analytics2;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocaleParams extends JsonParams {
    public LocaleParams(String language, String country) {
        String value;
        if (language == null) {
            value = "";
        } else {
            value = language;
        }

        this.language = value;
        if (country == null) {
            value = "";
        } else {
            value = country;
        }

        this.country = value;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Empty values, including nulls turned into empty strings by the constructor, are left out
        // of the JSON instead of being written as empty strings.
        if (!TextUtils.isEmpty(this.language)) {
            json.put("fl.language", this.language);
        }

        if (!TextUtils.isEmpty(this.country)) {
            json.put("fl.country", this.country);
        }

        return json;
    }

    public final String language;
    public final String country;
}
