/*
 * Subclasses Apache's SSLSocketFactory so that sockets come from its own TLS SSLContext, whose
 * trust managers are built from the given trust store, rather than from the parent's setup. Both
 * createSocket overrides delegate to that context's socket factory.
 */
package com.melmerix.bill.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory  {

    /**
     * Field initialisers run before the constructor body, so the context exists when it is
     * initialised below; getInstance can throw the NoSuchAlgorithmException the constructor
     * declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        //使用给定的truststore验证证书（为空时使用系统默认）
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(truststore);
        // No key managers means no client certificate is offered; a null SecureRandom uses the
        // default source.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    }

    @Override

    public Socket createSocket() throws IOException {
        // Returns an unconnected socket for the caller to connect.
        return sslContext.getSocketFactory().createSocket();
    }

    @Override

    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {

        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);

    }
}
