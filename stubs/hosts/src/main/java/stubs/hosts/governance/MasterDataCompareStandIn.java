// Stand-in provider of the governance master-data compare directory, answering from the seeded master records.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.masterdata.MasterDataCompareDirectory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class MasterDataCompareStandIn implements MasterDataCompareDirectory {
    record MasterRecord(long id, Map<String, String> values) {}

    private final GovernanceSeed seed;

    public MasterDataCompareStandIn(GovernanceSeed seed) { this.seed = seed; }

    /**
     * Per field, records with the very same value share a value group; an empty value has none. Findings: a field
     * whose values fall in several groups (CONFLICT), one in a single group (SAME_VALUE), one with empty values
     * (MISSING).
     */
    @Override
    public Context current(Request request) {
        List<String> fields = seed.list("/masterRecords/fields", String.class);
        if (request.recordIds().size() < 2 || !fields.containsAll(request.fieldCodes())) {
            throw GovernanceSeed.refused("compare selection");
        }
        List<MasterRecord> rows = request.recordIds().stream()
                .map(id -> seed.one("/masterRecords/records", "id", id, MasterRecord.class)).toList();
        List<Map<String, Integer>> values = new ArrayList<>();
        rows.forEach(r -> values.add(new LinkedHashMap<>()));
        List<Finding> findings = new ArrayList<>();
        for (String field : request.fieldCodes()) {
            Map<String, Integer> groups = new HashMap<>();
            List<String> missing = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                String value = rows.get(i).values().get(field);
                if (value == null || value.isEmpty()) missing.add("R" + (i + 1));
                else values.get(i).put(field, groups.computeIfAbsent(value, v -> groups.size() + 1));
            }
            if (groups.size() > 1) findings.add(new Finding("CONFLICT", field, List.of()));
            else if (groups.size() == 1 && missing.size() < rows.size() - 1) findings.add(new Finding("SAME_VALUE", field, List.of()));
            if (!missing.isEmpty()) findings.add(new Finding("MISSING", field, List.copyOf(missing)));
        }
        List<Record> records = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) records.add(new Record("R" + (i + 1), Map.copyOf(values.get(i))));
        return new Context(request, List.copyOf(records), List.copyOf(request.fieldCodes()), List.copyOf(findings),
                GovernanceSeed.sha256(request, rows, findings));
    }
}
