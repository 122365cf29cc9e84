// Stand-in for the governance service's native query policy API.
package cn.bririro.datagov.governance.api.nativemetadata;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

public interface NativeQueryPolicyApi {

    /** Decides which columns, row filters and masks apply to one query. */
    Decision prepare(Request request);

    /** Records the outcome of a prepared query. */
    Receipt complete(Completion completion);

    record Request(long actorId, long departmentId, String tableId, long sourceVersion, String revision,
                   String sourceType, String action, List<String> allowedColumns, String queryHash, String purpose)
            implements Serializable {

        public Request(long actorId, long departmentId, String tableId, long sourceVersion, String revision,
                       String sourceType, String action, List<String> allowedColumns, String queryHash) {
            this(actorId, departmentId, tableId, sourceVersion, revision, sourceType, action, allowedColumns,
                    queryHash, null);
        }
    }

    record Filter(String field, String operator, List<String> values) implements Serializable {}

    record Mask(String field, String strategy, Integer prefixKeep, Integer suffixKeep, String maskCharacter,
                String replacement) implements Serializable {}

    record Decision(String queryId, String fingerprint, String policyVersion, List<String> columns,
                    List<Filter> filters, List<Mask> masks, List<String> warnings) implements Serializable {}

    record Completion(long actorId, long departmentId, String queryId, String fingerprint, String queryHash,
                      int rowCount, List<String> outputSources, LocalDateTime observedAt) implements Serializable {}

    record Receipt(boolean accepted) implements Serializable {}
}
