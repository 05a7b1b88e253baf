/*
 * Holds the table of event types, whose numeric ids travel in each event bundle and are compared
 * by the service, and a small bit-flag set whose methods share one lock.
 */
package com.yandex.metrica;

final class EventConstants {

    private EventConstants() {}

    /**
     * Ids are not in declaration order and some exceed 255, so code must use getTypeId rather than
     * ordinal. MetricaEvent.fromBundle falls back to the regular type's id (4) when a bundle has
     * no type.
     */
    enum EventType {
        EVENT_TYPE_INIT(1, "First initialization event"),
        EVENT_TYPE_REGULAR(4, ""),
        EVENT_TYPE_REFERRER(5, "Referrer"),
        EVENT_TYPE_ALIVE(7, "Alive"),
        EVENT_TYPE_PURGE_BUFFER(256, "Forcible buffer clearing"),
        EVENT_TYPE_NATIVE_CRASH(3, "Native crash of app"),
        EVENT_TYPE_ACTIVITY_START(2, "Start of new activity"),
        EVENT_TYPE_ACTIVITY_END(257, "End of activity"),
        EVENT_TYPE_EXCEPTION_USER(10, "Error from developer"),
        EVENT_TYPE_EXCEPTION_UNHANDLED(6, "Crash of App"),
        EVENT_TYPE_STARTUP(258, "Startup request"),
        EVENT_TYPE_IDENTITY(8, "Identity"),
        EVENT_TYPE_AD_IDENTITY(9, "Ad identity"),
        EVENT_TYPE_SESSION_START_MANUALLY(259, "Session start"),
        EVENT_TYPE_INIT_BACKGROUND(260, "Background initialization");

        private final int mTypeId;
        private final String mEventName;

        EventType(int typeId, String eventName) {
            mTypeId = typeId;
            mEventName = eventName;
        }

        int getTypeId() {
            return mTypeId;
        }

        String getEventName() {
            return mEventName;
        }
    }

    /**
     * A set of bit flags; each flag is one bit (1, 2, 4, ...).
     */
    static final class Flags {
        private int mBits;

        synchronized void set(int flag) {
            mBits |= flag;
        }

        synchronized void clear(int flag) {
            // Example: with bits 0b101, clear(4) computes 0b101 & ~0b100 = 0b001, so the other
            // flags stay set.
            mBits &= ~flag;
        }

        synchronized void put(int flag, boolean value) {
            if (value) {
                set(flag);
            } else {
                clear(flag);
            }
        }

        synchronized boolean isSet(int flag) {
            // True if any bit of the argument is set, so passing a mask of several flags tests
            // whether at least one of them is on.
            return (mBits & flag) != 0;
        }
    }
}
