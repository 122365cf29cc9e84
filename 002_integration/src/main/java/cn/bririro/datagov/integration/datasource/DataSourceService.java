/*
 * Handles listing, reading, registering, updating, connection testing and deleting data sources in
 * the caller's access scope. Register and update first look up an idempotent replay. A new secret
 * is provisioned before the registry write and revoked again if the registry does not take it.
 * Passwords are zeroed and commands closed in finally blocks. Revocations that fail are recorded
 * for retry on a best-effort basis. Connection tests are started and completed in the registry
 * around the adapter call. Views leave as public views that show only whether a secret reference
 * is set.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.common.mybatis.utils.IdGeneratorUtil;
import cn.bririro.datagov.integration.api.DataSourceRegistration;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.api.datasource.DataSourceConnectionTestCommand;
import cn.bririro.datagov.integration.api.datasource.DataSourceConnectionTestView;
import cn.bririro.datagov.integration.api.datasource.DataSourceCreateCommand;
import cn.bririro.datagov.integration.api.datasource.DataSourceHealthView;
import cn.bririro.datagov.integration.api.datasource.DataSourcePublicView;
import cn.bririro.datagov.integration.api.datasource.DataSourceUpdateCommand;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;
import cn.bririro.datagov.integration.m2.SeaTunnelAdapter;
import cn.bririro.datagov.integration.secret.ManagedCredentialReferenceFactory;
import cn.bririro.datagov.integration.secret.SecretProvisioner;
import cn.bririro.datagov.integration.secret.SecretRef;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class DataSourceService {

    private final DataSourceAccessContext accessContext;
    private final DataSourceRegistry registry;
    private final SeaTunnelAdapter seaTunnelAdapter;
    private final SecretProvisioner secretProvisioner;
    private final ManagedCredentialReferenceFactory referenceFactory;

    public List<DataSourcePublicView> list(String dataDomainCode) {
        DataSourceAccessScope scope = accessContext.current();
        return registry.list(scope, null, dataDomainCode).stream()
            .map(DataSourceService::publicView).toList();
    }

    public DataSourcePublicView find(long dataSourceId) {
        return publicView(registry.find(accessContext.current(), dataSourceId));
    }

    /**
     * The request hash covers the command and the scope, so the same key with a different body is
     * not treated as a replay of the earlier request.
     */
    public DataSourcePublicView register(String suppliedIdempotencyKey,
                                         DataSourceCreateCommand command) {
        DataSourceAccessScope scope = accessContext.current();
        String idempotencyKey = DataSourcePolicy.requireIdempotencyKey(suppliedIdempotencyKey);
        String requestHash = DataSourcePolicy.createHash(command, scope);
        Optional<DataSourceView> replay = registry.replay(scope, "POST",
            "/api/integration/v1/data-sources", idempotencyKey, requestHash);
        // A replay returns the stored view without touching secrets, but it still closes the
        // command.
        if (replay.isPresent()) {
            command.close();
            return publicView(replay.get());
        }
        char[] password = DataSourcePolicy.requireCreatePassword(command);
        // Each new registration gets a fresh secret reference, and it is stored in the normalized
        // registration before the secret exists.
        SecretRef secretRef = referenceFactory.next();
        boolean provisioned = false;
        boolean committed = false;
        try {
            DataSourceRegistration normalized =
                DataSourcePolicy.normalizeCreate(command, scope, secretRef.value());
            // The flag is set right after provisioning, so the catch block revokes a secret that
            // no committed registration owns.
            secretProvisioner.provision(secretRef, password);
            provisioned = true;
            long dataSourceId = IdGeneratorUtil.nextLongId();
            DataSourceRegistry.RegistrationResult result = registry.registerManaged(
                scope, idempotencyKey, requestHash, dataSourceId, normalized);
            // If the registry did not create the row, the new secret is revoked here. Clearing the
            // flag stops the catch block from revoking it a second time.
            if (!result.created()) {
                safeRevoke(secretRef);
                provisioned = false;
            } else {
                committed = true;
            }
            return publicView(result.view());
        } catch (RuntimeException exception) {
            if (provisioned && !committed) {
                safeRevoke(secretRef);
            }
            throw exception;
        } finally {
            // The password array is zeroed whether the call succeeds or fails.
            Arrays.fill(password, '\0');
            command.close();
        }
    }

    public DataSourcePublicView update(long dataSourceId, String idempotencyKey,
                                       DataSourceUpdateCommand command) {
        DataSourceAccessScope scope = accessContext.current();
        String key = DataSourcePolicy.requireIdempotencyKey(idempotencyKey);
        String requestHash = DataSourcePolicy.updateHash(dataSourceId, command);
        Optional<DataSourceView> replay = registry.replay(scope, "PUT",
            "/api/integration/v1/data-sources/" + dataSourceId, key, requestHash);
        if (replay.isPresent()) {
            command.close();
            return publicView(replay.get());
        }
        // The current view supplies the existing secret reference when no rotation happens.
        DataSourceView current = registry.find(scope, dataSourceId);
        char[] password = DataSourcePolicy.optionalUpdatePassword(command);
        // Only a non-empty password rotates the secret; an empty one keeps the current reference.
        boolean rotate = password.length > 0;
        SecretRef newRef = rotate
            ? referenceFactory.next() : new SecretRef(current.secretRef());
        boolean provisioned = false;
        boolean committed = false;
        try {
            DataSourceManagedUpdate normalized =
                DataSourcePolicy.normalizeUpdate(command, newRef.value());
            if (rotate) {
                secretProvisioner.provision(newRef, password);
                provisioned = true;
            }
            DataSourceRegistry.UpdateResult result = registry.updateManaged(
                scope, dataSourceId, key, requestHash, normalized, rotate);
            // Committed follows the registry's report of an actual rotation, not the request.
            committed = result.rotated();
            if (rotate && !result.rotated()) {
                safeRevoke(newRef);
                provisioned = false;
            }
            // The old secret is revoked only after the new reference is committed. A failure there
            // is recorded, not thrown, so the update still succeeds.
            if (result.rotated() && result.previousSecretRef() != null) {
                revokeAfterCommit(new SecretRef(result.previousSecretRef()));
            }
            return publicView(result.view());
        } catch (RuntimeException exception) {
            if (provisioned && !committed) {
                safeRevoke(newRef);
            }
            throw exception;
        } finally {
            Arrays.fill(password, '\0');
            command.close();
        }
    }

    public DataSourceConnectionTestView testConnection(
            long dataSourceId, String idempotencyKey, DataSourceConnectionTestCommand command) {
        DataSourceAccessScope scope = accessContext.current();
        String reason = DataSourcePolicy.normalizeReason(command);
        String key = DataSourcePolicy.requireIdempotencyKey(idempotencyKey);
        DataSourceRegistry.ConnectionTestStart start = registry.beginConnectionTest(
            scope, dataSourceId, key, reason, DataSourcePolicy.testHash(dataSourceId, reason));
        // A test that was already started under this key returns its stored view without calling
        // the adapter again.
        if (!start.created()) {
            return start.view();
        }
        SeaTunnelAdapter.ConnectionTestResult result;
        // Adapter failures become an UNKNOWN result. The test is still completed, and the stored
        // summary says the outcome must be reconciled by requestId.
        try {
            result = seaTunnelAdapter.testConnection(start.source(), start.view().testId());
        } catch (RuntimeException | LinkageError exception) {
            result = new SeaTunnelAdapter.ConnectionTestResult(null, "ADAPTER_EXCEPTION",
                "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN", NormalizedExternalStatus.UNKNOWN,
                "SEATUNNEL_CONNECTION_TEST_UNKNOWN",
                DataSourcePolicy.safeSummary("SeaTunnel连接测试状态未知，需按requestId对账"));
        }
        // Completion is tied to the source version captured when the test started.
        return registry.completeConnectionTest(
            scope, start.view().testId(), start.source().version(), result);
    }

    public DataSourceHealthView health(long dataSourceId) {
        return registry.health(accessContext.current(), dataSourceId);
    }

    public void delete(long dataSourceId, long version, String idempotencyKey) {
        DataSourceAccessScope scope = accessContext.current();
        String key = DataSourcePolicy.requireIdempotencyKey(idempotencyKey);
        registry.delete(scope, dataSourceId, version, key,
            DataSourcePolicy.deleteHash(dataSourceId, version));
    }

    /**
     * If revocation fails, a retry is recorded, and the caller's own result or exception is not
     * replaced.
     */
    private void safeRevoke(SecretRef secretRef) {
        try {
            secretProvisioner.revoke(secretRef);
        } catch (RuntimeException ignored) {
            recordRevocationRetry(secretRef);
        }
    }

    private void revokeAfterCommit(SecretRef secretRef) {
        try {
            secretProvisioner.revoke(secretRef);
        } catch (RuntimeException exception) {
            recordRevocationRetry(secretRef);
        }
    }

    /**
     * A failure to record the retry is swallowed, so revocation problems never reach the caller.
     */
    private void recordRevocationRetry(SecretRef secretRef) {
        try {
            secretProvisioner.recordRevocationFailure(secretRef);
        } catch (RuntimeException ignored) {
            // 记录吊销失败仅尽力而为，失败时忽略。
        }
    }

    /**
     * The secret reference itself is never exposed, only whether it is non-blank.
     */
    private static DataSourcePublicView publicView(DataSourceView source) {
        return new DataSourcePublicView(source.id(), source.name(), source.type(),
            source.host(), source.port(), source.databaseName(), source.userName(),
            source.secretRef() != null && !source.secretRef().isBlank(), source.status(),
            source.batchOwner(), source.orgScopeId(), source.dataDomainCode(), source.connectorType(),
            source.authType(), source.connectionParameters(), source.version(), source.requestId(),
            source.lastTestId(), source.lastExternalId(), source.lastSourceStatus(),
            source.lastErrorCode(), source.lastErrorSummary(), source.lastTestedAt());
    }
}
