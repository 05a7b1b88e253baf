/*
 * Sets up app-wide services once per process start, in a fixed order: preferences first, then the
 * default font, then the metrics counter (which at once reports an app-started event), then the
 * speech library, and last the phrase spotter, whose prepare call comes before its instantiate
 * call.
 */
package ru.yandex.dictation;

import android.app.Application;

import com.yandex.metrica.Counter;

import ru.yandex.dictation.content.preferences.Preferences;
import ru.yandex.dictation.speechkit.manager.PhraseSpotterManager;
import ru.yandex.speechkit.SpeechKit;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class YandexDictationApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // preferences
        Preferences.instantiate(this);

        // typeface
        CalligraphyConfig.initDefault(getString(R.string.roboto_regular), R.attr.typefacePath);

        // metrica
        Counter.initialize(this);
        Counter.sharedInstance().reportEvent(getString(R.string.metrica_app_started));

        // speech kit
        SpeechKit.getInstance();

        // hotword
        PhraseSpotterManager.prepare(this);
        PhraseSpotterManager.instantiate(this);
    }

}
