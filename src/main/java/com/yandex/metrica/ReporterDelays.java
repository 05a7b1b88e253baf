package com.yandex.metrica;

import java.util.concurrent.TimeUnit;

/**
 * Delays of the reporting instances.
 */
final class ReporterDelays {
    /** How long Reporter waits, in milliseconds, before it shuts down after scheduleClose(). */
    static final long CLOSE_DELAY_MS = TimeUnit.SECONDS.toMillis(10);

    private ReporterDelays() {}
}
