/*
 * Holds the request and response records for reporting standards: a Definition holds Resources,
 * each listing its Fields, and a View pairs a Definition with per-resource template Differences
 * and a status.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import java.util.List;

public final class ReportingStandardApi {
    /**
     * The private constructor leaves this class only as a holder for the nested records.
     */
    private ReportingStandardApi() {}
    public record Field(String name, String label, String type, boolean required, Integer maxLength, Integer precision, Integer scale) {}
    public record Resource(String code, String name, List<Field> fields, String templateId) {}
    public record Definition(String code, String name, String versionLabel, String publisher, String description, List<Resource> resources) {}
    /**
     * Save and Action carry a version alongside their payload.
     */
    public record Save(long version, Definition definition) {}
    public record Action(long version, String reason) {}
    public record TemplateImport(String xml, String recordElement) {}
    public record Template(String id, String sha256, String recordElement, List<String> fields) {}
    public record Difference(String resourceCode, TemplateConsistency.Result result, String templateSha256) {}
    public record View(String id, long version, String status, Definition definition, List<Difference> differences, String differenceConfirmation, String updatedAt) {}
}
