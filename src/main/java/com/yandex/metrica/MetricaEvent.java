/*
 * Carries an event's fields and converts them to and from bundle keys. toBundle copies a
 * configuration bundle and adds the event keys, and fromBundle reads them back, so one bundle
 * carries both the settings and the event to the service.
 */
package com.yandex.metrica;

import android.os.Bundle;

/**
 * One reported event: a name, an optional value (JSON or text) and a type id of
 * EventConstants.EventType. It travels to the service inside the counter configuration's bundle.
 */
class MetricaEvent {

    private static final String KEY_NAME = "event_name";
    private static final String KEY_VALUE = "event_value";
    private static final String KEY_TYPE = "event_type";
    private static final String KEY_ENVIRONMENT = "event_environment";

    private String mName;
    private String mValue;
    private int mType;
    private String mEnvironment;

    MetricaEvent(String name, int type) {
        // An event built with only a name gets an empty value rather than null.
        this("", name, type);
    }

    MetricaEvent(String value, String name, int type) {
        mValue = value;
        mName = name;
        mType = type;
    }

    MetricaEvent(MetricaEvent other) {
        this(other.mValue, other.mName, other.mType);
        mEnvironment = other.mEnvironment;
    }

    static MetricaEvent fromBundle(Bundle bundle) {
        // A missing type defaults to the regular type id (4). A missing name, value or environment
        // comes back null.
        MetricaEvent event = new MetricaEvent(bundle.getString(KEY_VALUE), bundle.getString(KEY_NAME),
                bundle.getInt(KEY_TYPE, EventConstants.EventType.EVENT_TYPE_REGULAR.getTypeId()));
        event.mEnvironment = bundle.getString(KEY_ENVIRONMENT);
        return event;
    }

    Bundle toBundle(Bundle configuration) {
        // Copies the configuration bundle first, so adding the event keys does not change the
        // caller's bundle.
        Bundle bundle = new Bundle(configuration);
        bundle.putString(KEY_NAME, mName);
        bundle.putString(KEY_VALUE, mValue);
        bundle.putInt(KEY_TYPE, mType);
        bundle.putString(KEY_ENVIRONMENT, mEnvironment);
        return bundle;
    }

    String getName() {
        return mName;
    }

    void setName(String name) {
        mName = name;
    }

    String getValue() {
        return mValue;
    }

    void setValue(String value) {
        mValue = value;
    }

    int getType() {
        return mType;
    }

    void setType(int type) {
        mType = type;
    }

    String getEnvironment() {
        return mEnvironment;
    }

    void setEnvironment(String environment) {
        mEnvironment = environment;
    }
}
