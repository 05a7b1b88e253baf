/*
 * Tracks, under the class lock, whether native crash reporting is enabled and whether the native
 * library has loaded. CrashReportTask ignores those flags: it reads each file of the crash folder
 * under the app's files directory as UTF-8 text, passes it to MetricaCore.reportNativeCrash and
 * deletes it.
 */
package com.yandex.metrica;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Native crash reporting needs the SDK's native library, which this build does not ship: loading
 * it fails and says so. Crash dumps that such a library left in the crash folder are still sent.
 */
final class NativeCrashesHelper {

    private static final String LOG_TAG = "NativeCrashesHelper";
    private static final String LIBRARY = "YandexMetricaNativeModule";
    private static final String CRASH_FOLDER = "YandexMetricaNativeCrashes";

    private static boolean sEnabled = true;
    private static boolean sLoaded;

    private NativeCrashesHelper() {}

    static synchronized boolean isEnabled() {
        return sEnabled;
    }

    static synchronized void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    static synchronized boolean loadLibrary(Context context) {
        // After a success, later calls return true at once; after a failure the flag stays false
        // and the next call tries again.
        if (!sLoaded) {
            try {
                System.loadLibrary(LIBRARY);
                sLoaded = true;
            } catch (Throwable t) {
                // Catching Throwable also covers UnsatisfiedLinkError, so a missing library only
                // logs and returns false.
                Log.w(LOG_TAG, "Native crash reporting is off: the library " + LIBRARY + " can't be loaded (" + t.getMessage() + ")");
            }
        }
        return sLoaded;
    }

    static synchronized void release() {
        // Clears only the flag; the next loadLibrary call runs System.loadLibrary again.
        sLoaded = false;
    }

    static final class CrashReportTask implements Runnable {
        private final Context mContext;
        private final MetricaCore mCore;

        CrashReportTask(Context context, MetricaCore core) {
            mContext = context;
            mCore = core;
        }

        @Override
        public void run() {
            File[] crashes = new File(mContext.getFilesDir(), CRASH_FOLDER).listFiles();
            // listFiles returns null when the folder is missing, and the task then does nothing.
            if (crashes == null) {
                return;
            }
            for (File crash : crashes) {
                try {
                    mCore.reportNativeCrash(read(crash));
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Can't read native crash " + crash, e);
                }
                // Runs whether or not the read succeeded, so an unreadable dump is not tried
                // again.
                crash.delete();
            }
        }

        private static String read(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                // A read may return fewer bytes than asked, hence the loop; a negative count ends
                // it early and only the bytes read are decoded.
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new String(data, 0, read, "UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
