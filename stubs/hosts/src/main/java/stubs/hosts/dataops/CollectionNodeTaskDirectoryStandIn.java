// Stand-in provider of the dataops collection-task directory, answering task requirements from its seed file.
package stubs.hosts.dataops;

import cn.bririro.datagov.dataops.api.batchingestion.CollectionNodeTaskDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.core.io.ClassPathResource;
import tools.jackson.databind.json.JsonMapper;

/** The tasks of {@code stubs/collection-tasks.json}, each at its current version. */
@DubboService(version = "1.0.0")
public class CollectionNodeTaskDirectoryStandIn implements CollectionNodeTaskDirectory {
    record Task(String taskId, long version, long actorId, long deptId, String sourceConnector,
                String targetConnector, String mode, int parallelism) {}

    private final List<Task> tasks;

    public CollectionNodeTaskDirectoryStandIn() throws IOException {
        try (InputStream in = new ClassPathResource("stubs/collection-tasks.json").getInputStream()) {
            tasks = List.of(JsonMapper.builder().build().readValue(in, Task[].class));
        }
    }

    @Override
    public Requirement current(String taskId, long version) {
        return tasks.stream().filter(t -> t.taskId().equals(taskId)).findFirst()
                .map(t -> new Requirement(t.taskId(), t.version(), t.actorId(), t.deptId(), t.sourceConnector(),
                        t.targetConnector(), t.mode(), t.parallelism(), sha256(t.toString())))
                .orElse(null);
    }

    private static String sha256(String text) { return stubs.hosts.Sha256.hex(text); }
}
