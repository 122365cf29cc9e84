// Stand-in providers of the governance, dataops and dataproduct services' schedule-input directories, answering from stubs/schedule-seed.json.
package stubs.hosts.schedule;

import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleContext;
import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleInputDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import tools.jackson.databind.json.JsonMapper;

/**
 * One directory per domain group, each serving the business objects of its own kinds. A background read is served
 * only when this service's AssistantScheduleContext, asked over Dubbo as the domain asks it, allows the run.
 */
@Configuration(proxyBeanMethods = false)
public class ScheduleInputStandIns {
    record SeededObject(String group, String kind, String id, String name, String path, long version,
                        Map<String, String> facts) {}

    record Seed(List<SeededObject> objects) {}

    private final List<SeededObject> objects;

    @DubboReference(version = "1.0.0", check = false, timeout = 5000, retries = 0)
    private AssistantScheduleContext context;

    public ScheduleInputStandIns() throws IOException {
        try (InputStream in = new ClassPathResource("stubs/schedule-seed.json").getInputStream()) {
            objects = JsonMapper.builder().build().readValue(in, Seed.class).objects();
        }
    }

    @Bean
    @DubboService(group = "governance", version = "1.0.0")
    public AssistantScheduleInputDirectory governanceScheduleInputs() { return new Directory("governance"); }

    @Bean
    @DubboService(group = "dataops", version = "1.0.0")
    public AssistantScheduleInputDirectory dataopsScheduleInputs() { return new Directory("dataops"); }

    @Bean
    @DubboService(group = "dataproduct", version = "1.0.0")
    public AssistantScheduleInputDirectory dataproductScheduleInputs() { return new Directory("dataproduct"); }

    private final class Directory implements AssistantScheduleInputDirectory {
        private final String group;

        Directory(String group) { this.group = group; }

        @Override
        public List<Candidate> candidates(String kind, String keyword) {
            String needle = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
            return objects.stream().filter(o -> o.group().equals(group) && o.kind().equals(kind)
                            && o.name().toLowerCase(Locale.ROOT).contains(needle)).limit(20)
                    .map(o -> new Candidate(o.kind(), o.id(), o.name(), o.path(), o.version())).toList();
        }

        @Override
        public Snapshot current(Input input, Instant at, String timezone) {
            SeededObject o = objects.stream().filter(v -> v.group().equals(group) && input != null
                            && v.kind().equals(input.kind()) && v.id().equals(input.id())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("business object not found"));
            return new Snapshot(input, o.path(), o.name(), o.version(), o.facts(), Instant.now());
        }

        @Override
        public Snapshot background(String scheduleId, String runId, Input input) {
            var scope = context.objectScope(scheduleId, runId, input.kind(), input.id());
            if (scope == null || !scope.allowed()) throw new IllegalStateException("not an input of a running schedule");
            return current(input, scope.scheduledAt(), scope.timezone());
        }
    }
}
