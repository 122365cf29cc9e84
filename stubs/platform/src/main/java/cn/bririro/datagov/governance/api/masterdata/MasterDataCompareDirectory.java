// Stand-in for the governance service's master-data compare directory API, called members only.
package cn.bririro.datagov.governance.api.masterdata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface MasterDataCompareDirectory {

    /** The comparison summary of the selected master records over the selected fields. */
    Context current(Request request);

    record Request(List<Long> recordIds, List<String> fieldCodes) implements Serializable {}

    /** values: per field code, the number of the record's value group (records with the very same value share it). */
    record Record(String key, Map<String, Integer> values) implements Serializable {}

    record Finding(String kind, String fieldCode, List<String> recordKeys) implements Serializable {}

    record Context(Request request, List<Record> records, List<String> selectedFields, List<Finding> findings,
                   String contextSha256) implements Serializable {}
}
