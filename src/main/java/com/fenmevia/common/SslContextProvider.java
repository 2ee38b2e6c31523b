package com.fenmevia.common;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class SslContextProvider {

    private static SSLContext sslContext;

    /**
     * The TLS context of the SDK's HTTPS requests, on the platform's trusted certificates.
     */
    public static synchronized SSLContext getSslContext() throws GeneralSecurityException {
        if (sslContext == null) {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
        }
        return sslContext;
    }
}
