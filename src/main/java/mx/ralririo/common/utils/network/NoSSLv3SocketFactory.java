/*
 * Builds SSL sockets through the platform's default HTTPS socket factory and changes only one
 * thing: SSLv3 is dropped from each socket's enabled protocols before it is handed back. Every
 * createSocket overload passes its arguments unchanged to the wrapped factory and sends the result
 * through noSSLv3, while the two cipher-suite queries simply forward.
 */
package mx.ralririo.common.utils.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the default SSL socket factory and takes SSLv3 out of every socket's enabled protocols.
 */
public class NoSSLv3SocketFactory extends SSLSocketFactory {
    private static NoSSLv3SocketFactory sInstance;
    private final SSLSocketFactory delegate;

    private NoSSLv3SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot build two instances. The
     * wrapped factory is whatever the default is at the first call; later changes to the default
     * are not picked up.
     */
    public static synchronized NoSSLv3SocketFactory getInstance() {
        if (sInstance == null) {
            sInstance = new NoSSLv3SocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        }
        return sInstance;
    }

    /**
     * Sockets that are not SSLSockets come back as they are.
     */
    private Socket noSSLv3(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            // The list is copied into an ArrayList because the fixed-size list from Arrays.asList
            // would throw on remove. For example, {"SSLv3", "TLSv1.2"} becomes {"TLSv1.2"}, and a
            // list without "SSLv3" is set back unchanged.
            List<String> protocols = new ArrayList<>(Arrays.asList(ssl.getEnabledProtocols()));
            protocols.remove("SSLv3");
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers SSL over the already connected socket s, and that socket gets the
        // same filtering.
        return noSSLv3(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(address, port, localAddress, localPort));
    }
}
