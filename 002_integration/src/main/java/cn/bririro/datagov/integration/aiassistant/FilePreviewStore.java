/*
 * Lists and reads files inside a granted directory at root/inbound/sourceRef/relativePath. open()
 * checks the grant, then walks every path segment from the filesystem root with
 * SecureDirectoryStream handles that do not follow links. It records each directory's file key.
 * list() scans the leaf with entry and result caps, verifies the keys and reopens the path to
 * compare identities. read() checks the name and delegates to FilePreviewLinuxRead.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.dataops.api.fileingestion.FilePreviewSourceDirectory;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
final class FilePreviewStore {
    List<FilePreviewApi.FileEntry> list(FilePreviewSourceDirectory.Source source, FilePreviewGrants.Snapshot grants) {
        try (var directory = open(source, grants)) {
            var result = new ArrayList<FilePreviewApi.FileEntry>(); var scanned = 0;
            for (var path : directory.leaf()) {
                // Every entry is counted, including skipped ones, so 5000 scanned entries abort
                // even when few match.
                if (++scanned > 5000) throw new FilePreviewException("DIRECTORY_ENTRY_LIMIT");
                var name = path.getFileName().toString(); if (!allowed(source, name)) continue;
                // Attributes are read relative to the held leaf handle without following links, so
                // symbolic links and non-regular files are skipped.
                var attributes = attributes(directory.leaf(), name);
                if (!attributes.isRegularFile() || attributes.isSymbolicLink()) continue;
                if (result.size() >= 500) throw new FilePreviewException("FILE_LIST_LIMIT");
                result.add(new FilePreviewApi.FileEntry(name, attributes.size()));
            }
            // verify() re-reads the held handles. The reopen below catches a path that now leads
            // to a different directory.
            directory.verify();
            // Reopen the path and compare directory identities to detect a swap during the scan
            try (var replacement = open(source, grants)) { if (!directory.keys.equals(replacement.keys)) throw new FilePreviewException("DIRECTORY_CHANGED", 409); }
            // Sorting by name gives a stable order; any IOException becomes 409
            // FILE_READ_UNAVAILABLE.
            result.sort(Comparator.comparing(FilePreviewApi.FileEntry::name)); return List.copyOf(result);
        } catch (IOException error) { throw new FilePreviewException("FILE_READ_UNAVAILABLE", 409); }
    }
    byte[] read(FilePreviewSourceDirectory.Source source, FilePreviewGrants.Snapshot grants, String name) {
        if (!allowed(source, name)) throw new FilePreviewException("FILE_SELECTION_INVALID");
        return FilePreviewLinuxRead.read(source, grants, name);
    }
    static boolean allowed(FilePreviewSourceDirectory.Source source, String name) {
        // Must start with a letter or digit, be at most 255 characters and contain no path
        // separator. The extension must equal the format case-insensitively, e.g. format CSV
        // accepts "data.csv".
        if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,254}")) return false;
        if (!name.toLowerCase(Locale.ROOT).endsWith("." + source.format().toLowerCase(Locale.ROOT))) return false;
        var pattern = source.fileNamePattern(); if (pattern == null || !pattern.matches("[A-Za-z0-9*?._-]{1,128}")) return false;
        // Glob translation: * becomes .*, ? becomes ., and every other character is quoted. So
        // pattern "sales_*.csv" accepts "sales_2.csv", case-sensitively.
        var expression = new StringBuilder("^"); for (var value : pattern.toCharArray()) expression.append(value == '*' ? ".*" : value == '?' ? "." : Pattern.quote(String.valueOf(value)));
        return name.matches(expression.append('$').toString());
    }
    private static BasicFileAttributes attributes(SecureDirectoryStream<Path> directory, String name) throws IOException {
        var view = directory.getFileAttributeView(Path.of(name), BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (view == null) throw new FilePreviewException("FILE_IDENTITY_UNAVAILABLE"); return view.readAttributes();
    }
    static OpenDirectory open(FilePreviewSourceDirectory.Source source, FilePreviewGrants.Snapshot grants) throws IOException {
        // The grant must contain the exact (orgId, sourceRef, relativePath) triple. The relative
        // path must pass safeRelative and sourceRef must be 3 to 128 restricted characters;
        // otherwise 403.
        if (!grants.grants().contains(new FilePreviewGrants.Grant(source.orgId(), source.sourceRef(), source.relativePath())) || !FilePreviewGrants.safeRelative(source.relativePath()) || !source.sourceRef().matches("[A-Za-z0-9._:-]{3,128}")) throw new FilePreviewException("DIRECTORY_GRANT_REQUIRED", 403);
        // Segments are the root's components, then inbound, sourceRef and the components of
        // relativePath.
        var root = Path.of(grants.root()); var path = new ArrayList<Path>(); root.forEach(path::add);
        path.add(Path.of("inbound")); path.add(Path.of(source.sourceRef())); Path.of(source.relativePath()).forEach(path::add);
        var opened = new ArrayList<SecureDirectoryStream<Path>>();
        try {
            // Walk segment by segment from the filesystem root without following links
            DirectoryStream<Path> base = Files.newDirectoryStream(root.getRoot()); if (!(base instanceof SecureDirectoryStream<Path> secure)) { base.close(); throw new FilePreviewException("SECURE_DIRECTORY_UNAVAILABLE", 409); }
            // Each segment is opened relative to the previous handle. On any failure, the handles
            // opened so far are closed in reverse order and the error is rethrown.
            opened.add(secure); for (var part : path) opened.add(opened.getLast().newDirectoryStream(part, LinkOption.NOFOLLOW_LINKS));
            return new OpenDirectory(opened);
        } catch (IOException | RuntimeException error) { for (var n = opened.size() - 1; n >= 0; n--) try { opened.get(n).close(); } catch (IOException ignored) { } throw error; }
    }
    /**
     * Holds the handle chain from the filesystem root to the leaf, with each directory's file key
     * captured at construction for later comparison.
     */
    static final class OpenDirectory implements AutoCloseable {
        final List<SecureDirectoryStream<Path>> handles; final List<Object> keys;
        OpenDirectory(List<SecureDirectoryStream<Path>> handles) throws IOException { this.handles = handles; keys = identities(); }
        SecureDirectoryStream<Path> leaf() { return handles.getLast(); }
        List<Object> identities() throws IOException {
            var result = new ArrayList<>();
            // Each handle must still be a directory with a non-null file key, or the call fails
            // with 409.
            for (var handle : handles) { var attributes = handle.getFileAttributeView(BasicFileAttributeView.class).readAttributes(); if (!attributes.isDirectory() || attributes.fileKey() == null) throw new FilePreviewException("DIRECTORY_IDENTITY_UNAVAILABLE", 409); result.add(attributes.fileKey()); }
            return List.copyOf(result);
        }
        void verify() throws IOException { if (!keys.equals(identities())) throw new FilePreviewException("DIRECTORY_CHANGED", 409); }
        /**
         * Closes from the leaf toward the root and attempts every handle. The last IOException
         * seen, which comes from the handle nearest the root, is thrown after all closes.
         */
        @Override public void close() throws IOException { IOException error = null; for (var n = handles.size() - 1; n >= 0; n--) try { handles.get(n).close(); } catch (IOException value) { error = value; } if (error != null) throw error; }
    }
}
