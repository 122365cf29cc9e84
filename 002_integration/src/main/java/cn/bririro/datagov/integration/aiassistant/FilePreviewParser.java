package cn.bririro.datagov.integration.aiassistant;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import tools.jackson.core.JacksonException;
import tools.jackson.core.StreamReadFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Observes a file sample (CSV_RFC4180_NDJSON_UTF8_V1): strict UTF-8, CSV after RFC 4180 with a header record,
 * or NDJSON with one JSON object a line. Each field reports the kinds of value seen (INTEGER, DECIMAL, BOOLEAN,
 * STRING, and OBJECT or ARRAY in NDJSON) and how often it was missing, null or empty. The state is COMPLETE,
 * INVALID (with the issues, at most 20) or LIMITED past 10000 records or 200 fields.
 */
final class FilePreviewParser {
    static final int MAX_RECORDS = 10_000;
    static final int MAX_FIELDS = 200;
    private static final int MAX_ISSUES = 20;
    private static final JsonMapper JSON = JsonMapper.builder().enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).build();

    private FilePreviewParser() {
    }

    static FilePreviewApi.Parsed parse(byte[] bytes, String format) {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new Sample().fail("UTF8_INVALID", 0, 0);
        }
        // A byte-order mark is not part of the first field's name.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        return switch (format == null ? "" : format.toUpperCase(Locale.ROOT)) {
            case "CSV" -> csv(text);
            case "NDJSON" -> ndjson(text);
            default -> new Sample().fail("FORMAT_UNSUPPORTED", 0, 0);
        };
    }

    private static FilePreviewApi.Parsed csv(String text) {
        var sample = new Sample();
        List<String> header = null;
        int line = 1, i = 0, n = text.length();
        if (n == 0) return sample.fail("HEADER_MISSING", 0, 1);
        while (i < n) {
            int start = line;
            var row = new ArrayList<String>();
            var value = new StringBuilder();
            boolean quoted = false, closed = false;
            while (true) {
                if (i >= n) {
                    if (quoted) return sample.fail("QUOTE_UNCLOSED", sample.records + 1, start);
                    row.add(value.toString());
                    break;
                }
                char c = text.charAt(i++);
                if (quoted) {
                    if (c == '"' && i < n && text.charAt(i) == '"') { value.append('"'); i++; }
                    else if (c == '"') { quoted = false; closed = true; }
                    else { if (c == '\n') line++; value.append(c); }
                } else if (c == ',') { row.add(value.toString()); value.setLength(0); closed = false; }
                else if (c == '\n' || c == '\r' && i < n && text.charAt(i) == '\n') {
                    if (c == '\r') i++;
                    line++; row.add(value.toString());
                    break;
                } else if (c == '"' && value.isEmpty() && !closed) quoted = true;
                // A quote inside an unquoted field, text after a closing quote or a bare CR is not RFC 4180.
                else if (c == '"' || c == '\r' || closed) return sample.fail("QUOTE_INVALID", sample.records + 1, line);
                else value.append(c);
            }
            if (header == null) {
                header = row;
                if (header.size() > MAX_FIELDS) return sample.limit("FIELD_LIMIT", 0, start);
                for (int k = 0; k < header.size(); k++) if (sample.column("/" + k, header.get(k)) == null) return sample.fail("HEADER_INVALID", 0, start);
                continue;
            }
            if (sample.records == MAX_RECORDS) return sample.limit("RECORD_LIMIT", sample.records + 1, start);
            sample.records++;
            if (row.size() != header.size()) { sample.issue("FIELD_COUNT_MISMATCH", sample.records, start); continue; }
            for (int k = 0; k < row.size(); k++) sample.columns.get("/" + k).text(row.get(k), kind(row.get(k)));
        }
        return sample.done();
    }

    private static String kind(String value) {
        if (value.matches("-?(0|[1-9][0-9]{0,17})")) return "INTEGER";
        if (value.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?")) return "DECIMAL";
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) return "BOOLEAN";
        return "STRING";
    }

    private static FilePreviewApi.Parsed ndjson(String text) {
        var sample = new Sample();
        var lines = text.split("\n", -1);
        // A final line break ends the last record; it does not start an empty one.
        int count = lines.length > 0 && lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
        if (count == 0) return sample.fail("RECORD_MISSING", 0, 1);
        for (int k = 0; k < count; k++) {
            var line = lines[k].endsWith("\r") ? lines[k].substring(0, lines[k].length() - 1) : lines[k];
            if (sample.records == MAX_RECORDS) return sample.limit("RECORD_LIMIT", sample.records + 1, k + 1);
            sample.records++;
            JsonNode node;
            try {
                node = line.isBlank() ? null : JSON.readTree(line);
            } catch (JacksonException e) {
                node = null;
            }
            if (node == null || !node.isObject()) { sample.issue("RECORD_INVALID", sample.records, k + 1); continue; }
            for (var property : node.properties()) {
                var key = "/" + property.getKey().replace("~", "~0").replace("/", "~1");
                if (!sample.columns.containsKey(key) && sample.columns.size() == MAX_FIELDS) return sample.limit("FIELD_LIMIT", sample.records, k + 1);
                var column = sample.column(key, property.getKey());
                if (column == null) { sample.issue("FIELD_NAME_INVALID", sample.records, k + 1); continue; }
                var value = property.getValue();
                if (value.isNull()) { column.seen++; column.nulls++; }
                else if (value.isString()) column.text(value.asString(), "STRING");
                else column.text(value.toString(), value.isIntegralNumber() ? "INTEGER" : value.isNumber() ? "DECIMAL"
                            : value.isBoolean() ? "BOOLEAN" : value.isArray() ? "ARRAY" : "OBJECT");
            }
        }
        return sample.done();
    }

    private static final class Column {
        final String key, name;
        final TreeSet<String> kinds = new TreeSet<>();
        int seen, nulls, empty, maximumLength;

        Column(String key, String name) { this.key = key; this.name = name; }

        void text(String value, String kind) {
            seen++;
            if (value.isEmpty()) empty++;
            else kinds.add(kind);
            maximumLength = Math.max(maximumLength, value.codePointCount(0, value.length()));
        }
    }

    private static final class Sample {
        final Map<String, Column> columns = new LinkedHashMap<>();
        final List<FilePreviewApi.Issue> issues = new ArrayList<>();
        int records;

        /** The field of this key, added on first sight; null when its name is blank, too long or already taken. */
        Column column(String key, String name) {
            var existing = columns.get(key);
            if (existing != null) return existing;
            if (name.isBlank() || name.length() > 128 || columns.values().stream().anyMatch(c -> c.name.equals(name))) return null;
            var column = new Column(key, name);
            columns.put(key, column);
            return column;
        }

        void issue(String code, int record, int line) {
            if (issues.size() < MAX_ISSUES) issues.add(new FilePreviewApi.Issue(code, record, line));
        }

        FilePreviewApi.Parsed fail(String code, int record, int line) { issue(code, record, line); return result("INVALID"); }

        FilePreviewApi.Parsed limit(String code, int record, int line) { issue(code, record, line); return result("LIMITED"); }

        FilePreviewApi.Parsed done() { return result(issues.isEmpty() ? "COMPLETE" : "INVALID"); }

        private FilePreviewApi.Parsed result(String state) {
            return new FilePreviewApi.Parsed(state, records, columns.values().stream().map(c -> new FilePreviewApi.Field(c.key, c.name,
                    List.copyOf(c.kinds), records - c.seen, c.nulls, c.empty, c.maximumLength)).toList(), List.copyOf(issues));
        }
    }
}
