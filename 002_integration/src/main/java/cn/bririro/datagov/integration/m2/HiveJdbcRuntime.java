package cn.bririro.datagov.integration.m2;

import cn.bririro.datagov.integration.datasource.DataSourceProfileHiveWorker;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.CodeSource;
import java.security.Security;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * Hive JDBC access: connections through the Hive driver alone (never another driver that might answer the URL),
 * and the files of the short-lived Hive profile worker process (its classes and the driver jar).
 */
@Component
public class HiveJdbcRuntime {

    private static final String DRIVER = "org.apache.hive.jdbc.HiveDriver";

    /**
     * The driver's SASL helper adds the Hive PLAIN server provider to the JVM once, when it is first loaded; a
     * client needs only the JDK's own PLAIN client. Loading it here and taking the provider out keeps this JVM's
     * security runtime the one a fresh JVM has, which the Hive profile worker requires of its parent.
     */
    public HiveJdbcRuntime() {
        try {
            Class.forName("org.apache.hive.service.auth.PlainSaslHelper", true, HiveJdbcRuntime.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError absent) {
            return;
        }
        Security.removeProvider("HiveSaslPlain");
    }

    /** Work done on an open Hive connection. */
    @FunctionalInterface
    public interface ConnectionWork<T> {
        T apply(Connection connection) throws SQLException;
    }

    /**
     * Opens a connection to a {@code jdbc:hive2://} URL, runs the work on it and closes it. The password is
     * dropped from the connection properties once the connection is made.
     *
     * @throws IllegalStateException when the Hive driver is not available
     */
    public <T> T withConnection(String url, String user, String password, ConnectionWork<T> work) throws SQLException {
        if (url == null || !url.startsWith("jdbc:hive2://") || work == null) {
            throw new SQLException("Hive JDBC URL is invalid", "08001");
        }
        Properties properties = new Properties();
        if (user != null) properties.setProperty("user", user);
        if (password != null) properties.setProperty("password", password);
        Connection connection;
        try {
            connection = driver().connect(url, properties);
        } finally {
            properties.clear();
        }
        if (connection == null) throw new SQLException("Hive JDBC driver refused the URL", "08001");
        try (connection) {
            return work.apply(connection);
        }
    }

    /**
     * Lays out the profile worker in a private temporary directory: the worker's classes under
     * {@code classes/}, next to the Hive driver jar. {@link ProfileWorkerFiles#verify()} checks them before the
     * worker starts; {@link ProfileWorkerFiles#close()} removes the directory.
     */
    public ProfileWorkerFiles prepareProfileWorker() throws IOException {
        Path jar = driverJar();
        Path directory = Files.createTempDirectory("aixun-hive-profile-",
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        ProfileWorkerFiles files = new ProfileWorkerFiles(directory);
        try {
            Path classes = directory.resolve("classes");
            ClassLoader loader = DataSourceProfileHiveWorker.class.getClassLoader();
            for (Class<?> type : DataSourceProfileHiveWorker.class.getNestMembers()) {
                String resource = type.getName().replace('.', '/') + ".class";
                Path target = classes.resolve(resource);
                Files.createDirectories(target.getParent());
                try (InputStream in = loader.getResourceAsStream(resource)) {
                    if (in == null) throw new IOException("Hive profile worker class unavailable");
                    Files.copy(in, target);
                }
                files.expected.put(target, stamp(target));
            }
            if (jar == null) {
                // A driver nested in an application archive is copied out next to the classes.
                Path copy = directory.resolve("hive-jdbc.jar");
                try (InputStream in = driverLocation().openStream()) {
                    Files.copy(in, copy);
                }
                jar = copy;
            }
            files.expected.put(jar, stamp(jar));
            files.classPath = classes + File.pathSeparator + jar;
            return files;
        } catch (IOException | RuntimeException exception) {
            files.close();
            throw exception;
        }
    }

    /** The worker's class path and working directory. */
    public static final class ProfileWorkerFiles implements Closeable {
        private final Path directory;
        private final Map<Path, String> expected = new LinkedHashMap<>();
        private String classPath;

        private ProfileWorkerFiles(Path directory) {
            this.directory = directory;
        }

        public Path directory() { return directory; }

        public String classPath() { return classPath; }

        /** Fails when any laid-out file is gone or changed since it was prepared. */
        public void verify() throws IOException {
            if (classPath == null) throw new IOException("Hive profile worker files incomplete");
            for (Map.Entry<Path, String> file : expected.entrySet()) {
                if (!Files.isRegularFile(file.getKey()) || !file.getValue().equals(stamp(file.getKey()))) {
                    throw new IOException("Hive profile worker files changed");
                }
            }
        }

        @Override
        public void close() throws IOException {
            if (!Files.exists(directory)) return;
            try (Stream<Path> paths = Files.walk(directory)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }
    }

    private static Driver driver() {
        try {
            return (Driver) Class.forName(DRIVER).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException("Hive JDBC driver unavailable", exception);
        }
    }

    private static URL driverLocation() throws IOException {
        try {
            CodeSource source = Class.forName(DRIVER).getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) throw new IOException("Hive JDBC driver unavailable");
            return source.getLocation();
        } catch (ClassNotFoundException | LinkageError exception) {
            throw new IOException("Hive JDBC driver unavailable", exception);
        }
    }

    /** The driver jar on disk, or null when the driver sits inside another archive. */
    private static Path driverJar() throws IOException {
        URL location = driverLocation();
        try {
            Path jar = "file".equals(location.getProtocol()) ? Path.of(location.toURI()) : null;
            return jar != null && Files.isRegularFile(jar) ? jar : null;
        } catch (URISyntaxException exception) {
            throw new IOException("Hive JDBC driver unavailable", exception);
        }
    }

    /** Size and modification time: what must not change between preparing and starting the worker. */
    private static String stamp(Path file) throws IOException {
        return Files.size(file) + ":" + Files.getLastModifiedTime(file).toMillis();
    }
}
