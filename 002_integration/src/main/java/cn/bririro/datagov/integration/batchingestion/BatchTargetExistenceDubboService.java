/*
 * Answers remote existence checks for batch targets by delegating to a verifier built with secret
 * access and a Hive JDBC runtime.
 */
package cn.bririro.datagov.integration.batchingestion;

import cn.bririro.datagov.integration.api.datasource.BatchTargetExistenceService;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.m2.M2SecretReader;

import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0", group = "datagov-batch-target-existence",
        timeout = 30_000, retries = 0)
public class BatchTargetExistenceDubboService implements BatchTargetExistenceService {
    private final M3BatchTargetVerifier verifier;

    public BatchTargetExistenceDubboService(M2SecretReader secrets, HiveJdbcRuntime hive) {
        this.verifier = new M3BatchTargetVerifier(secrets, hive);
    }

    @Override
    public Result check(Request request) {
        // A null request, or a non-positive actor or org scope id, yields an empty result without
        // calling the verifier.
        return request == null || request.actorId() <= 0 || request.orgScopeId() <= 0
                ? new Result(List.of())
                : new Result(verifier.checkExistence(request.profile(), request.targetObjects()));
    }
}
