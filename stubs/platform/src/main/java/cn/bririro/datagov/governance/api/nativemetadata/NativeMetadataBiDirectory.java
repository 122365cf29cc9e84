// Stand-in for the governance service's native BI metadata directory API.
package cn.bririro.datagov.governance.api.nativemetadata;

import java.io.Serializable;
import java.util.List;

public interface NativeMetadataBiDirectory {

    /** The registered physical table behind a BI table id, as the actor may use it. */
    Target resolve(Query query);

    record Query(long actorId, long departmentId, String tableId, String purpose) implements Serializable {

        public Query(long actorId, long departmentId, String tableId) {
            this(actorId, departmentId, tableId, null);
        }
    }

    record Field(String name, String dataType, String nativeType, Integer precision, Integer scale, Boolean nullable,
                 boolean restricted) implements Serializable {}

    record Target(String tableId, long sourceId, long sourceVersion, String revision, String database, String schema,
                  String table, List<Field> fields, List<List<String>> uniqueKeys) implements Serializable {}
}
