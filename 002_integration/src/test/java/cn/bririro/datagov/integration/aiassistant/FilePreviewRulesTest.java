/*
 * These unit tests check FilePreviewParser on in-memory bytes and FilePreviewGrants.safeRelative
 * on strings. They cover CSV quoting and broken records, NDJSON record rules, the record limit and
 * which relative paths stay below a granted directory.
 */
package cn.bririro.datagov.integration.aiassistant;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

class FilePreviewRulesTest {

    private static FilePreviewApi.Parsed parse(String text, String format) {
        // Text is encoded as UTF-8, so only the explicit byte array below holds invalid UTF-8.
        return FilePreviewParser.parse(text.getBytes(UTF_8), format);
    }

    @Test
    void csvIsReadAfterRfc4180AndBrokenRecordsAreReported() {
        // CRLF and LF line endings are mixed, and doubled quotes escape a quote, so the name in
        // row 1 is the five-character 'a "b"'. Row 2 has an empty name. The amount column is seen
        // as DECIMAL first, from 1.5, and then as STRING, from x.
        var parsed = parse("id,name,amount\r\n1,\"a \"\"b\"\"\",1.5\n2,,x\n", "CSV");
        assertThat(parsed.state()).isEqualTo("COMPLETE");
        assertThat(parsed.fields()).extracting(FilePreviewApi.Field::key).containsExactly("/0", "/1", "/2");
        assertThat(parsed.fields().get(1)).isEqualTo(new FilePreviewApi.Field("/1", "name", List.of("STRING"), 0, 0, 1, 5));
        assertThat(parsed.fields().get(2).observedKinds()).containsExactly("DECIMAL", "STRING");

        var broken = parse("id,name\n1\n2,\"open\n", "CSV");
        assertThat(broken.state()).isEqualTo("INVALID");
        assertThat(broken.issues()).containsExactly(new FilePreviewApi.Issue("FIELD_COUNT_MISMATCH", 1, 2),
                new FilePreviewApi.Issue("QUOTE_UNCLOSED", 2, 3));
        // A repeated header name, a bare quote inside an unquoted field and a lead byte followed
        // by a non-continuation byte each give their own first issue.
        assertThat(parse("a,a\n1,2\n", "CSV").issues().getFirst().code()).isEqualTo("HEADER_INVALID");
        assertThat(parse("a,b\n1,x\"y\n", "CSV").issues().getFirst().code()).isEqualTo("QUOTE_INVALID");
        var notUtf8 = FilePreviewParser.parse(new byte[]{'a', '\n', (byte) 0xC3, '('}, "CSV");
        assertThat(notUtf8.issues().getFirst().code()).isEqualTo("UTF8_INVALID");
    }

    @Test
    void ndjsonRecordsMustBeObjectsWithUniqueNames() {
        var parsed = parse("{\"a\":1,\"b\":\"x\"}\n{\"a\":null}\n[1]\n{\"a\":1,\"a\":2}\n", "NDJSON");
        assertThat(parsed.state()).isEqualTo("INVALID");
        assertThat(parsed.fields().getFirst()).isEqualTo(new FilePreviewApi.Field("/a", "a", List.of("INTEGER"), 2, 1, 0, 1));
        assertThat(parsed.issues()).extracting(FilePreviewApi.Issue::physicalLine).containsExactly(3, 4);
        // One line over MAX_RECORDS stops parsing at exactly MAX_RECORDS records with state
        // LIMITED.
        var limited = parse("{\"a\":1}\n".repeat(FilePreviewParser.MAX_RECORDS + 1), "NDJSON");
        assertThat(limited.state()).isEqualTo("LIMITED");
        assertThat(limited.records()).isEqualTo(FilePreviewParser.MAX_RECORDS);
    }

    @Test
    void relativePathsStayBelowTheGrantedDirectory() {
        assertThat(List.of("daily", "stream/2024", "a.b/c_d-1")).allMatch(FilePreviewGrants::safeRelative);
        // These paths are refused: empty, a parent segment, absolute, an empty segment, a dot
        // segment, a hidden leading dot, a trailing slash and a backslash.
        assertThat(List.of("", "../x", "a/../b", "/abs", "a//b", "a/./b", ".hidden", "a/", "a\\b"))
                .noneMatch(FilePreviewGrants::safeRelative);
    }
}
