package com.yandex.metrica;

/**
 * The per-instance state object that b creates and hands out through g(); no caller reads
 * anything from it yet.
 */
final class s {
}
