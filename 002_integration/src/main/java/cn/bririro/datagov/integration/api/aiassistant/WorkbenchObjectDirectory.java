package cn.bririro.datagov.integration.api.aiassistant;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** The current formal object a workbench draft revises, served by its domain (governance, dataproduct or dataops). */
public interface WorkbenchObjectDirectory {

    Snapshot current(Request request);

    record Request(String type, String objectId) implements Serializable {}

    record Snapshot(String type, String objectId, long version, String name, String status,
                    Map<String, Object> content, List<String> editableFields) implements Serializable {}
}
