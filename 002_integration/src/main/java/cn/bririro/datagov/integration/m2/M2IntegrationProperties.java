/*
 * Holds the settings bound from properties under the datagov.m2 prefix, grouped into nested
 * objects, with Lombok generating the accessors. Spring Boot fills these nested objects when the
 * class is registered for configuration-properties binding.
 */
package cn.bririro.datagov.integration.m2;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "datagov.m2")
public class M2IntegrationProperties {

    private boolean enabled;
    private String secretRoot = "/run/secrets/sample-datagov";
    /**
     * The nested groups are final and created eagerly, so Lombok generates getters but no setters
     * for them. Spring Boot then binds their properties into these existing instances, and the
     * groups are never null even when no properties are set.
     */
    private final Source source = new Source();
    private final SeaTunnel seatunnel = new SeaTunnel();
    private final DolphinScheduler dolphinscheduler = new DolphinScheduler();
    private final Hive hive = new Hive();
    private final Doris doris = new Doris();
    private final OpenMetadata openmetadata = new OpenMetadata();
    private String governanceApiUrl = "http://governance:9330";
    private String callbackTokenRef;

    @Data
    public static class Source {

        private String jdbcUrl;
        private String user;
        private String passwordRef;
    }

    @Data
    public static class SeaTunnel {

        private String apiUrl;
        private String user;
        private String passwordRef;
    }

    @Data
    public static class DolphinScheduler {

        private String apiUrl;
        private String tokenRef;
        private String projectCode;
        private String projectName = "sample_m2_golden_project";
    }

    @Data
    public static class Hive {

        private String jdbcUrl;
        private String user;
        private String passwordRef;
    }

    @Data
    public static class Doris {

        private String jdbcUrl;
        private String user;
        private String passwordRef;
        private String queryUser;
        private String queryPasswordRef;
        private int maxRows = 100;
        /**
         * 1_048_576 bytes is 1024 × 1024, one mebibyte.
         */
        private long maxBytes = 1_048_576L;
        private int maxPageSize = 50;
        private boolean downloadEnabled;
        private int timeoutSeconds = 5;
        private int maxConcurrency = 2;
        private int queriesPerMinute = 10;
        private int directoryQueriesPerMinute = 200;
        private int directoryMaxConcurrency = 6;
    }

    @Data
    public static class OpenMetadata {

        private String apiUrl;
        private String tokenRef;
        /**
         * 420 seconds is seven minutes.
         */
        private int readinessTimeoutSeconds = 420;
    }
}
