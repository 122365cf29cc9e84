package cn.bririro.datagov.integration.api.datasource;

import cn.bririro.datagov.integration.api.DataCollectionIntegrationService.StorageExecutionProfile;

import java.io.Serializable;
import java.util.List;

/** Which batch target tables already exist in a Doris or Hive target. */
public interface BatchTargetExistenceService {

    Result check(Request request);

    enum State { EXISTS, MISSING, UNKNOWN }

    /** Targets are {@code database.table} names in the profile's database, at most 50. */
    record Request(long actorId, long orgScopeId, StorageExecutionProfile profile, List<String> targetObjects)
            implements Serializable {}

    record Item(String targetObject, State state, String reason) implements Serializable {}

    /** One item per requested target, in request order. */
    record Result(List<Item> items) implements Serializable {}
}
