/*
 * Receives text to put in place of the editor range from..to.
 */
package ru.yandex.dictation.speechkit;

public interface WriterListener {
    void onUpdatePrintedResult(String result, int from, int to);
}
