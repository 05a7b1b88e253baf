/*
 * Sends one form-encoded POST synchronously from its constructor and keeps the outcome for the two
 * getters. The text goes as the "request" form field to a fixed JSON path, with uuid and lang as
 * query parameters, and the whole response body becomes resultText. Any exception instead stores
 * its toString text and clears the success flag. The client is closed in both cases.
 */
package ru.yandex.speechkit.internal;

import android.net.Uri;
import android.net.http.AndroidHttpClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

class PostRequest {
    private String resultText;
    private boolean wasSuccessful = true;

    public PostRequest(String request, String server, int port, String scheme, String language, String uuid) {
        AndroidHttpClient client = null;

        try {
            client = AndroidHttpClient.newInstance(System.getProperty("http.agent"));
            Uri.Builder builder = new Uri.Builder()
                    .path("/vins/0.x/json")
                    .appendQueryParameter("uuid", uuid)
                    .appendQueryParameter("lang", language);
            // The URI carries only path and query; host, port and scheme come from the HttpHost
            // given to execute.
            HttpPost post = new HttpPost(builder.build().toString());
            post.setHeader("Content-type", "application/x-www-form-urlencoded");
            post.setHeader("Accept", "text/plain");

            List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
            pairs.add(new BasicNameValuePair("request", request));
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            HttpHost host = new HttpHost(server, port, scheme);
            HttpResponse response = client.execute(host, post);
            InputStream is = response.getEntity().getContent();

            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty body makes next() throw, which the catch reports as a
            // failure.
            resultText = new Scanner(is).useDelimiter("\\A").next();
        } catch (Exception e) {
            resultText = e.toString();
            wasSuccessful = false;
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    public String getResultText() {
        return resultText;
    }

    public boolean wasRequestSuccessful() {
		return wasSuccessful;
	}
}
