package cn.bririro.datagov.integration.api.aiassistant;

import java.io.Serializable;
import java.util.Map;

/** The current state of an object shown on a page, as the page assistant may explain it. */
public interface PageAssistContextDirectory {

    Snapshot current(Request request);

    /** A page, the object it shows and the page's qualifiers. */
    record Request(String pageId, String reference, Map<String, String> qualifiers) implements Serializable {}

    /** The object's version and its facts by key; a fact may be null. */
    record Snapshot(String pageId, String reference, String version, Map<String, Object> facts)
            implements Serializable {}
}
