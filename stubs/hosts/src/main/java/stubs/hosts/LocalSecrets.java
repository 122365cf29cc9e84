// Local secret files: the credentials of the hosts on this machine, written at start where the service's references point.
package stubs.hosts;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Writes each entry of {@code stubs.secrets} (a {@code file:///...} reference and its value) below the secret root,
 * as a deployment puts the secrets of the hosts the service reaches (database passwords, API tokens) in place.
 */
@Component
public class LocalSecrets {
    public record Entry(String ref, String value) {}

    public LocalSecrets(Environment environment, @Value("${datagov.m2.secret-root}") Path secretRoot) throws IOException {
        for (Entry entry : Binder.get(environment).bind("stubs.secrets", Bindable.listOf(Entry.class)).orElse(List.of())) {
            write(secretRoot, entry.ref(), entry.value());
        }
    }

    /** Writes {@code content} at the path of a {@code file:///} reference or an absolute path, taken below {@code root}. */
    public static void write(Path root, String path, String content) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        Path file = base.resolve(URI.create(path).getPath().replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(base) || file.equals(base)) throw new IllegalArgumentException(path + " leaves " + base);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
