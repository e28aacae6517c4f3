package com.melmerix.bill.util;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One shared HttpClient for the app's small GET requests. A caller that shuts the client's
 * connection manager down calls release(), so the next getClient() makes a new one.
 */
public class HttpClientPool {
    private static HttpClient client;

    public static synchronized HttpClient getClient() {
        if (client == null) {
            client = newClient();
        }
        return client;
    }

    public static synchronized void release() {
        client = null;
    }

    /**
     * A client whose http and https schemes are set up here (https through the platform's default
     * TLS sockets, which check the certificate and the host name) rather than by the library's
     * defaults, whose SSL factory differs between Android releases.
     */
    public static DefaultHttpClient newClient() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", 443, new TlsSchemeSocketFactory()));
        DefaultHttpClient httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(registry));
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);
        return httpClient;
    }

    private static class TlsSchemeSocketFactory implements SchemeLayeredSocketFactory {
        private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        @Override
        public Socket createSocket(HttpParams params) throws IOException {
            return new Socket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
            Socket plain = socket != null ? socket : new Socket();
            if (local != null) {
                plain.bind(local);
            }
            plain.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
            plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            // The name asked for (not the resolved address) is what the certificate must match.
            String host = remote instanceof HttpInetSocketAddress
                    ? ((HttpInetSocketAddress) remote).getHttpHost().getHostName() : remote.getHostName();
            return createLayeredSocket(plain, host, remote.getPort(), params);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String host, int port, HttpParams params) throws IOException {
            SSLSocket ssl = (SSLSocket) factory.createSocket(socket, host, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            return ssl;
        }

        @Override
        public boolean isSecure(Socket socket) {
            return socket instanceof SSLSocket;
        }
    }
}
