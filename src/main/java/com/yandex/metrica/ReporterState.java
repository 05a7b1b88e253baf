package com.yandex.metrica;

/**
 * The per-instance state object that Reporter creates and hands out through getState(); no caller
 * reads anything from it yet.
 */
final class ReporterState {
}
