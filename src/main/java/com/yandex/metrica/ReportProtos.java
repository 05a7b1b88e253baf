/*
 * Builds the JSON body of one upload: an object holding the API key, the UUID and an events array,
 * serialized as UTF-8 bytes.
 */
package com.yandex.metrica;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * The wire format of the reports that ReportSender sends: one JSON object per batch.
 */
final class ReportProtos {

    private ReportProtos() {}

    static final class Report {

        private final JSONObject mJson = new JSONObject();
        private final JSONArray mEvents = new JSONArray();

        /** Called once up front so that a missing format class fails early. */
        static void ensureLoaded() {
        }

        Report(String apiKey, String uuid) throws JSONException {
            mJson.put("api_key", apiKey);
            mJson.put("uuid", uuid);
            // The array is stored by reference, so events that addEvent adds later appear when the
            // object is serialized.
            mJson.put("events", mEvents);
        }

        void addEvent(long sessionId, long number, long time, int type, String name, String value)
                throws JSONException {
            JSONObject event = new JSONObject();
            event.put("session_id", sessionId);
            event.put("number", number);
            event.put("time", time);
            event.put("type", type);
            event.put("name", name);
            event.put("value", value);
            mEvents.put(event);
        }

        /**
         * ReportSender uses this to skip posting an empty batch.
         */
        int getEventCount() {
            return mEvents.length();
        }

        /**
         * Serializes the whole object on each call; the bytes become the POST body.
         */
        byte[] toByteArray() {
            return mJson.toString().getBytes(Charset.forName("UTF-8"));
        }
    }
}
