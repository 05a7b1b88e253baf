package com.yandex.metrica;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of an identity event: the JSON handed in, with the package name and API key added.
 */
class IdentityJson {

    private final JSONObject mJson;

    IdentityJson(JSONObject json) {
        mJson = json == null ? new JSONObject() : json;
    }

    IdentityJson(String json) {
        this(parse(json));
    }

    private static JSONObject parse(String json) {
        try {
            return StringUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    IdentityJson putPackageName(String packageName) {
        return put("package_name", packageName);
    }

    IdentityJson putApiKey(String apiKey) {
        return put("api_key", apiKey);
    }

    private IdentityJson put(String key, String value) {
        try {
            mJson.put(key, value);
        } catch (JSONException ignored) {
            // a null key is never passed
        }
        return this;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
