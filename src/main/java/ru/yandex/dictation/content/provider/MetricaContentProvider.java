/*
 * Exposes the metrics library's content provider under this app's package, unchanged.
 */
package ru.yandex.dictation.content.provider;

public class MetricaContentProvider extends com.yandex.metrica.MetricaContentProvider {}
