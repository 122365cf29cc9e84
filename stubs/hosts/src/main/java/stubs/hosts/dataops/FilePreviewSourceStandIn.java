// Stand-in provider of the dataops service's file-preview source directory, answering from stubs/file-preview-seed.json.
package stubs.hosts.dataops;

import cn.bririro.datagov.dataops.api.fileingestion.FilePreviewSourceDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.core.io.ClassPathResource;
import tools.jackson.databind.json.JsonMapper;

@DubboService
public class FilePreviewSourceStandIn implements FilePreviewSourceDirectory {
    private static final JsonMapper JSON = JsonMapper.builder().build();

    /** A file source granted to one actor of one organisation, with the table files it may load into. */
    record Seeded(long sourceId, long actorId, long orgId, String sourceRef, String relativePath, String format,
                  String fileNamePattern, Map<Long, List<Column>> targets) {}

    record Seed(List<Seeded> sources) {}

    private final List<Seeded> sources;

    public FilePreviewSourceStandIn() throws IOException {
        try (InputStream in = new ClassPathResource("stubs/file-preview-seed.json").getInputStream()) {
            sources = JSON.readValue(in, Seed.class).sources();
        }
    }

    /** Null for an unknown source or a table file it does not load into; without a table file, no target columns. */
    @Override
    public Source current(Selection selection) {
        var seeded = sources.stream().filter(s -> selection != null && selection.sourceId() != null
                && s.sourceId() == selection.sourceId()).findFirst().orElse(null);
        if (seeded == null || selection.targetTableFileId() != null && !seeded.targets().containsKey(selection.targetTableFileId()))
            return null;
        var columns = selection.targetTableFileId() == null ? List.<Column>of() : seeded.targets().get(selection.targetTableFileId());
        var content = List.of(seeded.actorId(), seeded.orgId(), selection, seeded.sourceRef(), seeded.relativePath(),
                seeded.format(), seeded.fileNamePattern(), columns);
        return new Source(seeded.actorId(), seeded.orgId(), selection, seeded.sourceRef(), seeded.relativePath(),
                seeded.format(), seeded.fileNamePattern(), columns, sha(JSON.writeValueAsBytes(content)));
    }

    @Override
    public void validate(Selection selection, String sourceSha256, List<Mapping> mappings) {
        var source = current(selection);
        if (source == null || !source.sha256().equals(sourceSha256)) throw new IllegalStateException("FILE_PREVIEW_SOURCE_CHANGED");
        if (selection.targetTableFileId() == null || mappings == null || mappings.isEmpty()) throw new IllegalArgumentException("TARGET_REQUIRED");
        if (mappings.stream().map(Mapping::targetColumn).distinct().count() != mappings.size()) throw new IllegalArgumentException("MAPPING_DUPLICATE");
        for (var mapping : mappings) {
            var column = source.targetColumns().stream().filter(c -> c.name().equals(mapping.targetColumn())).findFirst();
            if (column.isEmpty() || !column.get().type().toUpperCase(Locale.ROOT).equals(mapping.type())
                    || mapping.nullable() && Boolean.FALSE.equals(column.get().nullable()))
                throw new IllegalArgumentException("MAPPING_INVALID");
        }
    }

    private static String sha(byte[] value) { return stubs.hosts.Sha256.hex(value); }
}
