package cn.bririro.datagov.integration.api.aiassistant;

import java.time.temporal.TemporalAccessor;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads the context snapshot of one page's objects. */
public interface PageAssistContextReader {

    String pageId();

    PageAssistContextDirectory.Snapshot read(PageAssistContextDirectory.Request request);

    /** The request's qualifiers; a missing map reads as empty, a null key or value is denied. */
    static Map<String, String> qualifiers(PageAssistContextDirectory.Request request) {
        if (request == null) throw denied();
        Map<String, String> qualifiers = request.qualifiers() == null ? Map.of() : request.qualifiers();
        qualifiers.forEach((key, value) -> {
            if (key == null || value == null) throw denied();
        });
        return qualifiers;
    }

    /** The request's reference as a positive number, or denied. */
    static long numeric(PageAssistContextDirectory.Request request) {
        String reference = request == null ? null : request.reference();
        if (reference == null || !reference.matches("[1-9][0-9]{0,18}")) throw denied();
        try {
            return Long.parseLong(reference);
        } catch (NumberFormatException exception) {
            throw denied();
        }
    }

    /** The one refusal every reader gives, whatever the cause. */
    static IllegalArgumentException denied() {
        return new IllegalArgumentException("PAGE_CONTEXT_DENIED");
    }

    /**
     * A snapshot of the request's page and reference at {@code version}, with facts given as key, value pairs:
     * enums become their names, times their ISO text; strings, numbers, booleans and nulls stay as they are.
     */
    static PageAssistContextDirectory.Snapshot snapshot(PageAssistContextDirectory.Request request, String version,
                                                        Object... keyValues) {
        if (request == null || version == null || keyValues.length % 2 != 0) throw denied();
        Map<String, Object> facts = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (!(keyValues[i] instanceof String key) || facts.containsKey(key)) throw denied();
            Object value = keyValues[i + 1];
            facts.put(key, value == null || value instanceof String || value instanceof Number
                    || value instanceof Boolean ? value
                    : value instanceof Enum<?> constant ? constant.name()
                    : value instanceof TemporalAccessor ? value.toString() : String.valueOf(value));
        }
        return new PageAssistContextDirectory.Snapshot(request.pageId(), request.reference(), version,
                Collections.unmodifiableMap(facts));
    }
}
