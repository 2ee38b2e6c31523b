/*
 * Sends an XML body by HTTP POST and returns the response body decoded as UTF-8. Connect and read
 * timeouts are each 60 seconds. When the client is built with the option, an HTTPS connection
 * takes the socket factory of SslContextProvider's context; plain HTTP connections are not
 * affected. postData and the three-argument post both forward to the two-argument post.
 */
package com.fenmevia.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts the SDK's XML requests and returns the response body.
 */
public class HttpClient {

    /**
     * In milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT_MILLIS = 60000;
    private final boolean useSdkSslContext;

    /**
     * useSdkSslContext: HTTPS connections take SslContextProvider's context.
     */
    public HttpClient(boolean useSdkSslContext) {
        this.useSdkSslContext = useSdkSslContext;
    }

    public String post(String xml, String url) throws IOException, GeneralSecurityException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The socket factory must be set before getOutputStream, which is where the connection is
        // actually made.
        if (useSdkSslContext && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(SslContextProvider.getSslContext().getSocketFactory());
        }
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // Closing the output stream ends the request body before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for 4xx and 5xx replies, so an error status reaches the caller
            // as an IOException, not as a body.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // Bytes are collected first and decoded once, so a multi-byte character split
                // across two reads stays intact.
                return body.toString("UTF-8");
            }
        } finally {
            // Runs after success and after any exception, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * The same as post(xml, url); the flag is taken in the callers' form and changes nothing.
     */
    public String post(String xml, String url, boolean flag) throws IOException, GeneralSecurityException {
        return post(xml, url);
    }

    public String postData(String xml, String url) throws IOException, GeneralSecurityException {
        return post(xml, url);
    }
}
