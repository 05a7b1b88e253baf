package com.yandex.metrica;

import java.util.concurrent.TimeUnit;

class c {
    /**
     * Timed cache slot. e stays true until the first a(T); c() checks only for a null value, so a
     * stored null counts as empty.
     */
    public static class a<T> {
        private T d;
        private long c;
        private long b;
        private boolean e;

        public static final long a = TimeUnit.SECONDS.toMillis(60);

        public a(long timeoutMs) {
            this.b = timeoutMs;
            d = null;
            c = 0;
            e = true;
        }

        public a() {
            this(a);
        }

        protected final boolean a() {
            return e;
        }

        protected T b() {
            return d;
        }

        protected void a(T value) {
            this.d = value;
            this.c = System.currentTimeMillis();
            e = false;
        }

        protected final boolean c() {
            return this.d == null;
        }

        /**
         * Example: set at 10,000 ms with the 60,000 ms default, expired from 70,001 ms.
         */
        protected final boolean d() {
            long timeout = this.b;
            long currentTime = System.currentTimeMillis();
            long time = this.c;
            long diff = currentTime - time;
            return diff > timeout || diff < 0; // A negative diff means the clock was set back
        }
    }
}
