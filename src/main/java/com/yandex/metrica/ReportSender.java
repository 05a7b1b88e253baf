/*
 * sendNow and sendLater schedule one shared runnable on the owning Reporter's handler. send turns
 * up to BATCH_SIZE of the oldest stored rows into one JSON report, POSTs it, and deletes those
 * rows only after a 2xx reply. Any other reply or an I/O error reschedules the send RETRY_DELAY_MS
 * (30 s) later, while a JSON error drops the attempt without rescheduling.
 */
package com.yandex.metrica;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the reports that ReportStorage stored, on the handler thread of its Reporter, to the
 * analytics server, and drops what the server took. The server's address is the setting (system
 * property) metrica.report.url; without it the reports stay stored.
 */
class ReportSender {

    static final String REPORT_URL_PROPERTY = "metrica.report.url";
    static final int BATCH_SIZE = 100;
    static final long RETRY_DELAY_MS = 30000;

    private static final String LOG_TAG = "ReportSender";

    private final Reporter mOwner;
    /**
     * Volatile so a value written by updateReportUrl on one thread is seen by send on the handler
     * thread.
     */
    private volatile String mReportUrl;

    private final Runnable mSend = new Runnable() {
        @Override
        public void run() {
            send();
        }
    };

    ReportSender(Reporter owner) {
        mOwner = owner;
        updateReportUrl();
    }

    /** The configuration changed: read the server's address again. */
    void updateReportUrl() {
        mReportUrl = System.getProperty(REPORT_URL_PROPERTY);
    }

    /** Stops sending. */
    void stop() {
        mOwner.getHandler().removeCallbacks(mSend);
    }

    /** Sends now. */
    void sendNow() {
        // Removing first keeps at most one pending run of mSend, so repeated calls do not queue
        // duplicate uploads.
        mOwner.getHandler().removeCallbacks(mSend);
        mOwner.getHandler().post(mSend);
    }

    /** Sends later, once the retry delay has passed. */
    void sendLater() {
        mOwner.getHandler().removeCallbacks(mSend);
        mOwner.getHandler().postDelayed(mSend, RETRY_DELAY_MS);
    }

    private void send() {
        ReportStorage storage = mOwner.getStorage();
        // Read once into a local so the empty check and the post use the same address.
        String url = mReportUrl;
        // Storage is null after Reporter.close(); an unset URL leaves the reports stored until a
        // later call.
        if (storage == null || StringUtils.isEmpty(url)) {
            return;
        }
        // Rows come ordered by id ascending, so after the loop lastId is the largest id in the
        // batch.
        long lastId = -1;
        ReportProtos.Report report;
        Cursor cursor = storage.queryReports(BATCH_SIZE);
        try {
            report = new ReportProtos.Report(mOwner.getApiKey(), mOwner.getConfiguration().getUuid());
            while (cursor.moveToNext()) {
                lastId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                report.addEvent(cursor.getLong(cursor.getColumnIndexOrThrow("session_id")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("number")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("time")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("value")));
            }
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Can't build the report", e);
            return;
        } finally {
            cursor.close();
        }
        // Nothing is stored, so it returns without posting or rescheduling.
        if (report.getEventCount() == 0) {
            return;
        }
        try {
            if (post(url, report.toByteArray())) {
                // Deletes ids up to lastId; rows stored while the upload ran get larger ids and
                // stay for a later send.
                storage.deleteReports(lastId);
            } else {
                sendLater();
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Can't send the reports to " + url + ": " + e.getMessage());
            sendLater();
        }
    }

    private static boolean post(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length mode sends the byte count as Content-Length and streams the body
            // instead of buffering it.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            connection.disconnect();
        }
    }
}
