package com.melmerix.bill.util;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One shared HttpClient (getClient) for the app's small requests. A caller that shuts the client's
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
     * A client whose https goes through the platform's default TLS sockets (which check the
     * certificate and the host name) rather than the library's SSL factory, which differs between
     * Android releases.
     */
    public static DefaultHttpClient newClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, new DefaultTlsSocketFactory()));
        return httpClient;
    }

    private static class DefaultTlsSocketFactory implements SchemeLayeredSocketFactory {
        @Override
        public Socket createSocket(HttpParams params) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
            socket.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
            return createLayeredSocket(socket, remote.getHostName(), remote.getPort(), params);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String host, int port, HttpParams params) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            return ssl;
        }

        @Override
        public boolean isSecure(Socket socket) {
            return true;
        }
    }
}
