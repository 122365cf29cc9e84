package cn.bririro.datagov.integration.api.aiassistant;

import java.io.Serializable;
import java.util.List;

/** The registered standard tools of the workbench: their form fields and risk level, for the knowledge pages. */
public interface WorkbenchToolDirectory {

    List<Tool> tools();

    /** risk: DRAFT, BUSINESS_WRITE or PUBLISH_OR_SHARE. */
    record Tool(String type, String label, String risk, List<Field> fields) implements Serializable {}

    /** path: dotted, "[*]" for each array item (e.g. configuration.steps[*].name); options of a SELECT. */
    record Field(String path, String label, String kind, List<String> options) implements Serializable {}
}
