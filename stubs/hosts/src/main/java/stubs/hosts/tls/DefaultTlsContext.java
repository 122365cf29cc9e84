// Stand-in TLS wiring: the stand-ins' self-signed certificates, trusted by the JVM's default SSL context, which still answers as the JDK's "Default" one.
package stubs.hosts.tls;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The stand-ins write their certificates into the trust store the {@code javax.net.ssl.trustStore} properties name,
 * and build a context from it: what the JDK's default context reads from those properties, had it not been made
 * before they were set. It is installed under the JDK's name for the default context, as the code checks that the
 * default it hands on to a child process (the Hive profile worker, which reads the same properties) is that one.
 */
public final class DefaultTlsContext {
    private DefaultTlsContext() {}

    /**
     * A new key pair and self-signed certificate for the address, made by the JDK's keytool in {@code folder}; the
     * JVM trusts it from now on, next to what it trusted before. Answers the server context that presents it.
     */
    public static synchronized SSLContext serverContext(Path folder, String alias, String address) throws Exception {
        Files.createDirectories(folder);
        Path store = folder.resolve(alias + ".p12");
        Files.deleteIfExists(store);
        char[] password = UUID.randomUUID().toString().toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=" + address, "-ext", "SAN=ip:" + address, "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", new String(password)).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password);
        }
        trust(alias, (X509Certificate) keys.getCertificate(alias), folder.resolve(alias + "-truststore.p12"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * The JVM's trusted CAs (as its trust-store properties name them) plus the certificate become the trust store the
     * javax.net.ssl.trustStore properties point at, and the default SSL context.
     */
    private static void trust(String alias, X509Certificate certificate, Path file) throws Exception {
        TrustManagerFactory current = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        current.init((KeyStore) null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        int n = 0;
        for (TrustManager manager : current.getTrustManagers()) {
            if (manager instanceof X509TrustManager x509) {
                for (X509Certificate ca : x509.getAcceptedIssuers()) trusted.setCertificateEntry("ca-" + n++, ca);
            }
        }
        trusted.setCertificateEntry(alias, certificate);
        char[] password = UUID.randomUUID().toString().toCharArray();
        try (OutputStream out = Files.newOutputStream(file)) {
            trusted.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        TrustManagerFactory managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        managers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, managers.getTrustManagers(), null);
        install(context);
    }

    private static void install(SSLContext context) {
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
