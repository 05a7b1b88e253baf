/*
 * Stand-in for the analytics server: a small HTTP receiver on 127.0.0.1 that keeps every report
 * batch the app's report sender (com.yandex.metrica.ReportSender) posts to it, so that a run or a test can
 * show what was reported. start() points the app at it through the setting (system property)
 * metrica.report.url.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AnalyticsServer {

    public static final String REPORT_URL_PROPERTY = "metrica.report.url";

    private final HttpServer server;
    private final List<JSONObject> events = new ArrayList<>();

    private AnalyticsServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free loopback port and sets the app's report URL to it. */
    public static AnalyticsServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AnalyticsServer analytics = new AnalyticsServer(server);
        server.createContext("/report", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                analytics.receive(new String(readAll(in), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.setProperty(REPORT_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
        return analytics;
    }

    private synchronized void receive(String body) throws Exception {
        JSONArray batch = new JSONObject(body).getJSONArray("events");
        for (int i = 0; i < batch.length(); i++) {
            events.add(batch.getJSONObject(i));
        }
        notifyAll();
    }

    /** Every event received so far, oldest first. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** Names of the events received so far. */
    public synchronized List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.optString("name"));
        }
        return names;
    }

    /** Waits (at most timeoutMs) until an event of that name has arrived; returns it or null. */
    public synchronized JSONObject await(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (JSONObject event : events) {
                if (name.equals(event.optString("name"))) {
                    return event;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(REPORT_URL_PROPERTY);
    }

    /** The whole body of a request. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
