package com.yandex.metrica;

import java.util.Map;

/**
 * Receives the identifiers (keys of PreferenceUtils.ClientStartupKeys) once they are known.
 */
public interface IIdentifierCallback {
    void onReceive(Map<String, String> identifiers);
}
