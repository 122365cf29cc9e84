package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.dataops.api.fileingestion.FilePreviewSourceDirectory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

/**
 * Reads one file of a granted inbound directory on Linux. The directory is opened segment by segment from the
 * filesystem root without following links (FilePreviewStore.open), and the file relative to that handle with
 * O_NOFOLLOW, so a link anywhere on the way is refused. The file must be a regular file of at most 1 MiB, and the
 * same file (identity, size, modification time) after the read as before it.
 */
final class FilePreviewLinuxRead {
    static final int MAX_BYTES = 1 << 20;

    private FilePreviewLinuxRead() {
    }

    static byte[] read(FilePreviewSourceDirectory.Source source, FilePreviewGrants.Snapshot grants, String name) {
        try (var directory = FilePreviewStore.open(source, grants)) {
            var file = Path.of(name);
            var view = directory.leaf().getFileAttributeView(file, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            var before = view.readAttributes();
            // Checked before the open: a FIFO or device would block or never end.
            if (!before.isRegularFile()) throw new FilePreviewException("FILE_SELECTION_INVALID");
            if (before.size() > MAX_BYTES) throw new FilePreviewException("FILE_TOO_LARGE");
            var buffer = ByteBuffer.allocate((int) before.size() + 1);
            try (var channel = directory.leaf().newByteChannel(file, Set.of(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))) {
                while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
                    // reads until the end or one byte past the size seen before, which tells a grown file
                }
            }
            var after = view.readAttributes();
            if (buffer.position() != before.size() || after.size() != before.size() || !Objects.equals(before.fileKey(), after.fileKey())
                    || !before.lastModifiedTime().equals(after.lastModifiedTime())) throw new FilePreviewException("FILE_CHANGED", 409);
            directory.verify();
            return Arrays.copyOf(buffer.array(), buffer.position());
        } catch (IOException error) {
            throw new FilePreviewException("FILE_READ_UNAVAILABLE", 409);
        }
    }
}
