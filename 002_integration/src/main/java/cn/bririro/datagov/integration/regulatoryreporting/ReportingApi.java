/*
 * Groups the request and response shapes of the regulatory-reporting endpoints as nested records;
 * one Command or View describes a department, target system or topic, and Kind selects which of
 * the three payload records is filled.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import java.util.List;

/** Regulatory-reporting public contracts. */
public final class ReportingApi {

    private ReportingApi() {
    }

    public enum Kind {
        DEPARTMENT, SYSTEM, TOPIC
    }

    public record Department(String shortName, String level, String supervisor) {
    }

    /**
     * ReportingPolicy accepts timeoutSeconds from 1 to 120 and maxRetries from 0 to 5, and
     * transport must be HTTP_POST.
     */
    public record TargetSystem(String endpoint, String environment, String transport, String authentication,
                               int timeoutSeconds, int maxRetries, String defaultVersion,
                               String fileNameRule, boolean attachments, boolean batchSupport,
                               boolean receiptQuery) {
    }

    public record Topic(String responsibleDepartment, String period) {
    }

    /**
     * ReportingPolicy.normalize requires exactly the payload that matches kind, accepts a version
     * from -1 up to Long.MAX_VALUE minus one, and allows credentialReference only for SYSTEM.
     */
    public record Command(long version, Kind kind, String code, String name, String parentId, String description,
                          boolean enabled, Department department, TargetSystem system, Topic topic,
                          String credentialReference) {
    }

    /**
     * Carries only a credentialConfigured flag, never the credential reference itself.
     */
    public record View(
            String id,
            long version,
            Kind kind,
            String code,
            String name,
            String parentId,
            String parentName,
            String description,
            boolean enabled,
            Department department,
            TargetSystem system,
            Topic topic,
            boolean credentialConfigured,
            String organizationId,
            String updatedAt
    ) {
    }

    public record Page<T>(List<T> rows, long total) {
    }

    public record Overview(long departments, long systems, long topics, long enabledTopics) {
    }

    public record Audit(String id, String action, String actorId, long version, String reason, String occurredAt) {
    }
}
