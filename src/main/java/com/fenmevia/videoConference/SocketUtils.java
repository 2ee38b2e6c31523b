/*
 * Creates nv-websocket-client factories and sockets. A factory uses the platform default
 * SSLContext unless selfsigned is true, in which case it gets a TLS context whose trust manager
 * accepts any certificate chain. Factory setup errors are logged and give a null factory;
 * createWebSocket then fails on that null and rethrows it as a RuntimeException.
 */
package com.fenmevia.videoConference;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SocketUtils {

    private static final String TAG = SocketUtils.class.getSimpleName();

    private SocketUtils() {}

    /**
     * getInstance throws NoSuchAlgorithmException for an unknown protocol name, and init failures
     * come back wrapped in RuntimeException.
     */
    public static SSLContext createSslContext(String protocol)
        throws NoSuchAlgorithmException {
        return installTrustAllManager(SSLContext.getInstance(protocol));
    }

    private static SSLContext installTrustAllManager(SSLContext context) {
        try {
            // Null key managers and a null SecureRandom make init fall back to the provider
            // defaults.
            context.init(null, new TrustManager[] { new TrustAllManager() }, null);
            return context;
        } catch (KeyManagementException e) {            // Unexpected.
            throw new RuntimeException(
                "Failed to initialize an SSLContext.", e);
        }
    }

    private static class TrustAllManager implements X509TrustManager {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
            // Unconditionally accept a client certificate.
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
            // Unconditionally accept a server certificate.
        }
    }

    public static WebSocketFactory createWebSocketFactory(boolean selfsigned) {
        SSLContext context = null;
        WebSocketFactory factory = null;
        try {
            // The default context is fetched even when selfsigned is true, so a failure here
            // returns null on either path.
            context = SSLContext.getDefault();
            factory = new WebSocketFactory();
            if (selfsigned) {
                factory.setSSLContext(createSslContext("TLS"));
            } else {
                factory.setSSLContext(context);
            }

        } catch (Exception e) {
            Log.i(TAG, "SSLContextProblem: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return factory;
    }

    /**
     * createSocket only builds the socket; the caller still has to add a listener and call
     * connect.
     */
    public static WebSocket createWebSocket(String url){
        try {
            WebSocketFactory factory = SocketUtils.createWebSocketFactory(false);
            return factory.createSocket(url);
        } catch (Exception e) {
            Log.e(TAG, "getWebsocket: "+e, e);
            throw new RuntimeException("Error while creating websocket.", e);
        }
    }
}
