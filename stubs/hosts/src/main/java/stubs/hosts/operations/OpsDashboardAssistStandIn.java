// Stand-in provider of the dataops service's operations-dashboard assist directory, answering from the operations seed.
package stubs.hosts.operations;

import cn.bririro.datagov.dataops.api.opsdashboard.OpsDashboardAssistDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.JsonNode;

/**
 * A window holds the runs of its capability (a run source) started from startedFrom (inclusive) to startedTo
 * (exclusive), as local date-times. {@link #select} is the dashboard's listing: it hands the page a selection.
 */
@DubboService(version = "1.0.0")
public class OpsDashboardAssistStandIn implements OpsDashboardAssistDirectory {
    /** The dashboard lists at most this many runs of a window. */
    private static final int LISTED = 50;

    private final OperationsSeed seed;

    public OpsDashboardAssistStandIn(OperationsSeed seed) { this.seed = seed; }

    /** The selection of the given runs of the window, keyed R1..Rn, as the dashboard lists them now. */
    public Selection select(Query query, List<String> runIds) {
        List<Reference> references = new ArrayList<>();
        for (String runId : runIds) {
            Row row = row(window(query), runId, "R" + (references.size() + 1)).orElseThrow();
            references.add(new Reference(row.key(), row.source(), row.runId(), row.fingerprint()));
        }
        return new Selection(query, List.copyOf(references), OperationsSeed.hash(query, references));
    }

    @Override
    public Evidence current(Selection selection) {
        List<JsonNode> window = window(selection.query());
        List<Row> rows = new ArrayList<>();
        if (OperationsSeed.hash(selection.query(), selection.rows()).equals(selection.fingerprint())) {
            for (Reference reference : selection.rows()) {
                row(window, reference.runId(), reference.key()).filter(row -> row.source() == reference.source())
                        .ifPresent(rows::add);
            }
        }
        Query q = selection.query();
        return new Evidence(selection, List.copyOf(rows), (long) window.size(), window.size() > LISTED,
                q.capability() + "：" + q.startedFrom() + "至" + q.startedTo() + "开始的运行");
    }

    private List<JsonNode> window(Query query) {
        return seed.items("dashboardRuns").stream().filter(run -> run.path("source").asString().equals(query.capability())
                && run.path("startedAt").asString().compareTo(query.startedFrom()) >= 0
                && run.path("startedAt").asString().compareTo(query.startedTo()) < 0).toList();
    }

    private static Optional<Row> row(List<JsonNode> window, String runId, String key) {
        return window.stream().filter(run -> run.path("runId").asString().equals(runId)).findFirst().map(run -> {
            List<String> markers = OperationsSeed.strings(run, "errorMarkers");
            Source source = Source.valueOf(run.path("source").asString());
            String startedAt = OperationsSeed.text(run, "startedAt");
            String completedAt = OperationsSeed.text(run, "completedAt");
            String status = run.path("status").asString();
            return new Row(key, source, runId, OperationsSeed.hash(runId, source, status, startedAt, completedAt, markers),
                    status, OperationsSeed.text(run, "windowTime"), OperationsSeed.text(run, "timeBasis"), startedAt,
                    completedAt, !markers.isEmpty(), markers);
        });
    }
}
