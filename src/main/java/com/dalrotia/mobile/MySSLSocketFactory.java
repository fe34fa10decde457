package com.dalrotia.mobile;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory whose sockets come from the given SSLContext, so the context's trust
 * managers check the server's certificate chain. It is built through the KeyStore constructor,
 * which both Android's own SSLSocketFactory and httpclient's have.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
    private final SSLContext sslContext;

    public MySSLSocketFactory(SSLContext sslContext) throws GeneralSecurityException {
        super((KeyStore) null);
        this.sslContext = sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
