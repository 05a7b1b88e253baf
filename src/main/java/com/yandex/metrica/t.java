package com.yandex.metrica;

import java.util.concurrent.TimeUnit;

/**
 * Delays of the reporting instances.
 */
final class t {
    /** How long b waits, in milliseconds, before it shuts down after c(). */
    static final long a = TimeUnit.SECONDS.toMillis(10);

    private t() {}
}
