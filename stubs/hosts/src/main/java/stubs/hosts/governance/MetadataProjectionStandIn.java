// Stand-in provider of the governance service's metadata projection API: keeps the projection of each source run in memory.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.MetadataProjectionCommand;
import cn.bririro.datagov.governance.api.MetadataProjectionService;
import cn.bririro.datagov.governance.api.MetadataProjectionView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService
public class MetadataProjectionStandIn implements MetadataProjectionService {
    private final Map<String, MetadataProjectionView> projections = new ConcurrentHashMap<>();

    /** The run's projection now names the entity the command reports; a repeated upsert refreshes it. */
    @Override
    public MetadataProjectionView upsert(MetadataProjectionCommand command) {
        MetadataProjectionView view = new MetadataProjectionView(command.openMetadataEntityId(),
                command.fullyQualifiedName(), command.status());
        projections.put(command.sourceKind() + ":" + command.sourceRunId(), view);
        return view;
    }
}
