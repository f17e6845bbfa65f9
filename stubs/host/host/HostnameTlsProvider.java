// STAND-IN (see README): not the real part; it only lets the project's code run here.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Collections;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Android's TLS sockets, as far as netcipher needs them: it names the server (SNI) by calling a
 * public setHostname on the TLS socket, which Android's sockets have and the JVM's under
 * Robolectric do not. This provider comes first for "TLS" and hands out the JVM's TLS with
 * sockets that have it.
 */
public class HostnameTlsProvider extends Provider {

    private static SSLContext jvmTls;

    public static void install() throws Exception {
        if (Security.getProvider("HostnameTLS") == null) {
            jvmTls = SSLContext.getInstance("TLS");
            Security.insertProviderAt(new HostnameTlsProvider(), 1);
        }
    }

    HostnameTlsProvider() {
        super("HostnameTLS", "1.0", "TLS sockets with setHostname");
        put("SSLContext.TLS", Spi.class.getName());
    }

    public static class Spi extends SSLContextSpi {
        private final SSLContext ctx;

        public Spi() throws Exception {
            ctx = SSLContext.getInstance("TLS", jvmTls.getProvider());
        }

        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
            ctx.init(km, tm, sr);
        }

        protected SSLSocketFactory engineGetSocketFactory() {
            final SSLSocketFactory f = ctx.getSocketFactory();
            // createSocket() with no arguments is not overridden here. It falls back to
            // javax.net.SocketFactory, which throws SocketException, whereas the JVM's own TLS
            // factory returns an unconnected socket.
            return new SSLSocketFactory() {
                public String[] getDefaultCipherSuites() { return f.getDefaultCipherSuites(); }
                public String[] getSupportedCipherSuites() { return f.getSupportedCipherSuites(); }
                public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
                    return new NamedSocket((SSLSocket) f.createSocket(s, host, port, autoClose));
                }
                public Socket createSocket(String host, int port) throws IOException {
                    return new NamedSocket((SSLSocket) f.createSocket(host, port));
                }
                public Socket createSocket(String host, int port, InetAddress la, int lp) throws IOException {
                    return new NamedSocket((SSLSocket) f.createSocket(host, port, la, lp));
                }
                public Socket createSocket(InetAddress host, int port) throws IOException {
                    return new NamedSocket((SSLSocket) f.createSocket(host, port));
                }
                public Socket createSocket(InetAddress host, int port, InetAddress la, int lp) throws IOException {
                    return new NamedSocket((SSLSocket) f.createSocket(host, port, la, lp));
                }
            };
        }

        protected SSLServerSocketFactory engineGetServerSocketFactory() { return ctx.getServerSocketFactory(); }
        protected SSLEngine engineCreateSSLEngine() { return ctx.createSSLEngine(); }
        protected SSLEngine engineCreateSSLEngine(String host, int port) { return ctx.createSSLEngine(host, port); }
        protected SSLSessionContext engineGetServerSessionContext() { return ctx.getServerSessionContext(); }
        protected SSLSessionContext engineGetClientSessionContext() { return ctx.getClientSessionContext(); }
    }

    /**
     * Socket methods that are not passed on below, such as getLocalAddress, setKeepAlive or
     * isBound, act on this object's own unconnected socket rather than on the wrapped TLS socket.
     * On the JVM socket they wrap, those calls would reach the connection itself.
     */
    public static class NamedSocket extends SSLSocket {
        private final SSLSocket d;

        NamedSocket(SSLSocket d) { this.d = d; }

        public void setHostname(String host) {
            SSLParameters p = d.getSSLParameters();
            if (host != null && !host.matches("[0-9.]+"))
                p.setServerNames(Collections.singletonList(new SNIHostName(host)));
            d.setSSLParameters(p);
        }

        public String[] getSupportedCipherSuites() { return d.getSupportedCipherSuites(); }
        public String[] getEnabledCipherSuites() { return d.getEnabledCipherSuites(); }
        public void setEnabledCipherSuites(String[] s) { d.setEnabledCipherSuites(s); }
        public String[] getSupportedProtocols() { return d.getSupportedProtocols(); }
        public String[] getEnabledProtocols() { return d.getEnabledProtocols(); }
        public void setEnabledProtocols(String[] p) { d.setEnabledProtocols(p); }
        public SSLSession getSession() { return d.getSession(); }
        public void addHandshakeCompletedListener(HandshakeCompletedListener l) { d.addHandshakeCompletedListener(l); }
        public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { d.removeHandshakeCompletedListener(l); }
        public void startHandshake() throws IOException { d.startHandshake(); }
        public void setUseClientMode(boolean m) { d.setUseClientMode(m); }
        public boolean getUseClientMode() { return d.getUseClientMode(); }
        public void setNeedClientAuth(boolean n) { d.setNeedClientAuth(n); }
        public boolean getNeedClientAuth() { return d.getNeedClientAuth(); }
        public void setWantClientAuth(boolean w) { d.setWantClientAuth(w); }
        public boolean getWantClientAuth() { return d.getWantClientAuth(); }
        public void setEnableSessionCreation(boolean f) { d.setEnableSessionCreation(f); }
        public boolean getEnableSessionCreation() { return d.getEnableSessionCreation(); }
        public SSLParameters getSSLParameters() { return d.getSSLParameters(); }
        public void setSSLParameters(SSLParameters p) { d.setSSLParameters(p); }
        public SSLSession getHandshakeSession() { return d.getHandshakeSession(); }
        public InputStream getInputStream() throws IOException { return d.getInputStream(); }
        public OutputStream getOutputStream() throws IOException { return d.getOutputStream(); }
        public void connect(SocketAddress a, int timeout) throws IOException { d.connect(a, timeout); }
        public void close() throws IOException { d.close(); }
        public boolean isConnected() { return d.isConnected(); }
        public boolean isClosed() { return d.isClosed(); }
        public InetAddress getInetAddress() { return d.getInetAddress(); }
        public int getPort() { return d.getPort(); }
        public int getLocalPort() { return d.getLocalPort(); }
        public void setSoTimeout(int t) throws SocketException { d.setSoTimeout(t); }
        public int getSoTimeout() throws SocketException { return d.getSoTimeout(); }
        public void setTcpNoDelay(boolean on) throws SocketException { d.setTcpNoDelay(on); }
        public void shutdownInput() throws IOException { d.shutdownInput(); }
        public void shutdownOutput() throws IOException { d.shutdownOutput(); }
    }
}
