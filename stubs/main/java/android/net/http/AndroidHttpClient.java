/*
 * Stand-in for android.net.http.AndroidHttpClient, which the SDK 35 host no longer has: the
 * members that the project calls, handing on to Apache httpclient 4.x. It speaks plain HTTP only:
 * the host's own older org.apache.http.conn.ssl classes shadow those that httpclient's TLS
 * support needs.
 */
package android.net.http;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

import java.io.IOException;

public final class AndroidHttpClient {

    private final CloseableHttpClient client;

    private AndroidHttpClient(CloseableHttpClient client) {
        this.client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();
        return new AndroidHttpClient(HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(schemes))
                .setUserAgent(userAgent)
                .build());
    }

    /**
     * Sends the request to the target host. The response's body is read whole, so that it stays
     * readable after close().
     */
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        CloseableHttpResponse response = client.execute(target, request);
        try {
            if (response.getEntity() != null) {
                ContentType type = ContentType.get(response.getEntity());
                response.setEntity(new ByteArrayEntity(EntityUtils.toByteArray(response.getEntity()), type));
            }
            return response;
        } finally {
            response.close();
        }
    }

    public void close() {
        try {
            client.close();
        } catch (IOException ignored) {
            // nothing is left to release
        }
    }
}
