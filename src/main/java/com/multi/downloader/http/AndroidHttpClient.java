/*
 * Lets code written against Apache's HttpGet and HttpResponse run on HttpURLConnection. execute
 * copies the request's url and headers onto a new connection, waits for the status and wraps the
 * status, message and body stream in a BasicHttpResponse. Every connection is remembered so that
 * close, which may run on another thread, can disconnect them all and end reads that are still in
 * progress.
 */
package com.multi.downloader.http;

import com.multi.downloader.services.DownloadTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs HttpGet requests over HttpURLConnection and hands the body back as an Apache response.
 * A status of 400 or more fails with an IOException.
 */
public final class AndroidHttpClient {

    private final String userAgent;
    private final List<HttpURLConnection> connections = new ArrayList<HttpURLConnection>();

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpGet request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        // Added before any network work, so close can also cut off the connect and the wait below.
        synchronized (connections) {
            connections.add(connection);
        }
        connection.setConnectTimeout(DownloadTask.TIME_OUT);
        connection.setReadTimeout(DownloadTask.TIME_OUT);
        connection.setRequestProperty("User-Agent", userAgent);
        // A request header with the same name replaces the user agent set above, because
        // setRequestProperty overwrites the value.
        for (Header header : request.getAllHeaders()) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
        // getResponseCode sends the request and blocks until the status arrives or the timeouts
        // expire.
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1,
                connection.getResponseCode(), connection.getResponseMessage());
        // getInputStream throws for error statuses, which produces the IOException; the length is
        // -1 when the server sends none.
        response.setEntity(new InputStreamEntity(connection.getInputStream(),
                connection.getContentLengthLong()));
        return response;
    }

    /**
     * Ends every connection that this client opened.
     */
    public void close() {
        synchronized (connections) {
            for (HttpURLConnection connection : connections) {
                connection.disconnect();
            }
            connections.clear();
        }
    }
}
