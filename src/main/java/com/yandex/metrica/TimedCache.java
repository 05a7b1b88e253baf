package com.yandex.metrica;

import java.util.concurrent.TimeUnit;

class TimedCache {
    /**
     * Timed cache slot. neverSet stays true until the first setValue(T); isEmpty() checks only for
     * a null value, so a stored null counts as empty.
     */
    public static class Slot<T> {
        private T value;
        private long setTime;
        private long timeout;
        private boolean neverSet;

        public static final long DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(60);

        public Slot(long timeoutMs) {
            this.timeout = timeoutMs;
            value = null;
            setTime = 0;
            neverSet = true;
        }

        public Slot() {
            this(DEFAULT_TIMEOUT);
        }

        protected final boolean isNeverSet() {
            return neverSet;
        }

        protected T getValue() {
            return value;
        }

        protected void setValue(T value) {
            this.value = value;
            this.setTime = System.currentTimeMillis();
            neverSet = false;
        }

        protected final boolean isEmpty() {
            return this.value == null;
        }

        /**
         * Example: set at 10,000 ms with the 60,000 ms default, expired from 70,001 ms.
         */
        protected final boolean isExpired() {
            long diff = System.currentTimeMillis() - setTime;
            return diff > timeout || diff < 0; // A negative diff means the clock was set back
        }
    }
}
