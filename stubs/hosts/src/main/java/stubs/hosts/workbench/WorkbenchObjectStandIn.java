// Stand-in providers of the governance, dataproduct and dataops workbench object directories, from the seed file.
package stubs.hosts.workbench;

import cn.bririro.datagov.integration.api.aiassistant.WorkbenchObjectDirectory;

import org.apache.dubbo.config.annotation.DubboService;

public abstract class WorkbenchObjectStandIn implements WorkbenchObjectDirectory {
    private final WorkbenchSeed seed;
    private final String group;

    WorkbenchObjectStandIn(WorkbenchSeed seed, String group) {
        this.seed = seed;
        this.group = group;
    }

    /** The object of this service's group, or null when it has none of that type and id. */
    @Override
    public Snapshot current(Request request) {
        return seed.objects().stream()
                .filter(o -> o.group().equals(group) && o.type().equals(request.type()) && o.objectId().equals(request.objectId()))
                .map(o -> new Snapshot(o.type(), o.objectId(), o.version(), o.name(), o.status(), o.content(), o.editableFields()))
                .findFirst().orElse(null);
    }

    @DubboService(version = "1.0.0", group = "governance")
    public static class Governance extends WorkbenchObjectStandIn {
        public Governance(WorkbenchSeed seed) { super(seed, "governance"); }
    }

    @DubboService(version = "1.0.0", group = "dataproduct")
    public static class DataProduct extends WorkbenchObjectStandIn {
        public DataProduct(WorkbenchSeed seed) { super(seed, "dataproduct"); }
    }

    @DubboService(version = "1.0.0", group = "dataops")
    public static class DataOps extends WorkbenchObjectStandIn {
        public DataOps(WorkbenchSeed seed) { super(seed, "dataops"); }
    }
}
