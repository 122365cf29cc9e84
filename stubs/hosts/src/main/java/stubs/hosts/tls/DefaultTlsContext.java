// Stand-in TLS wiring: the stand-ins' trust becomes the JVM's default SSL context, which still answers as the JDK's "Default" one.
package stubs.hosts.tls;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The stand-ins write their certificates into the trust store the {@code javax.net.ssl.trustStore} properties name,
 * and build a context from it: what the JDK's default context reads from those properties, had it not been made
 * before they were set. It is installed under the JDK's name for the default context, as the code checks that the
 * default it hands on to a child process (the Hive profile worker, which reads the same properties) is that one.
 */
public final class DefaultTlsContext {
    private DefaultTlsContext() {}

    public static void install(SSLContext context) {
        SSLContext.setDefault(new SSLContext(new Delegate(context), context.getProvider(), "Default") {});
    }

    private static final class Delegate extends SSLContextSpi {
        private final SSLContext context;

        Delegate(SSLContext context) { this.context = context; }

        @Override
        protected void engineInit(KeyManager[] keys, TrustManager[] trust, SecureRandom random)
                throws KeyManagementException {
            throw new KeyManagementException("The default SSL context is initialized already");
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() { return context.getSocketFactory(); }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() { return context.getServerSocketFactory(); }

        @Override
        protected SSLEngine engineCreateSSLEngine() { return context.createSSLEngine(); }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) { return context.createSSLEngine(host, port); }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() { return context.getServerSessionContext(); }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() { return context.getClientSessionContext(); }

        @Override
        protected SSLParameters engineGetDefaultSSLParameters() { return context.getDefaultSSLParameters(); }

        @Override
        protected SSLParameters engineGetSupportedSSLParameters() { return context.getSupportedSSLParameters(); }
    }
}
