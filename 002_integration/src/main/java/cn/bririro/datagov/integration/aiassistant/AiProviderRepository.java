/*
 * Reads and writes the single AI provider configuration row (singleton_key CURRENT) and its secret
 * binding through JdbcTemplate. current loads the row with its ACTIVE binding. save reads current,
 * may disable the old binding or insert or update one, then inserts the configuration or updates
 * it under a version check, and finally re-reads. Lost updates and binding mismatches raise domain
 * conflicts.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.mybatis.utils.IdGeneratorUtil;
import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;
import cn.bririro.datagov.integration.secret.SecretRef;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
class AiProviderRepository {
    private final JdbcTemplate jdbc;

    java.util.Optional<AiProviderRecord> current() {
        // The LEFT JOIN keeps a configuration with no ACTIVE binding and leaves its secret fields
        // null.
        var rows = jdbc.query("""
                SELECT p.provider_id,p.enabled_flag,p.provider_type,p.model_name,p.endpoint_url,
                       b.secret_ref,b.secret_ref_fingerprint,p.timeout_seconds,p.provider_status,p.version
                  FROM dg_ai_provider_config p
                  LEFT JOIN dg_secret_binding b ON b.binding_id=p.secret_binding_id
                        AND b.binding_status='ACTIVE' AND b.del_flag='0'
                 WHERE p.singleton_key='CURRENT' AND p.del_flag='0'
                """, (rs, row) -> new AiProviderRecord(
                rs.getLong("provider_id"), rs.getBoolean("enabled_flag"), rs.getString("provider_type"),
                rs.getString("model_name"), rs.getString("endpoint_url"), rs.getString("secret_ref"),
                rs.getString("secret_ref_fingerprint"), rs.getInt("timeout_seconds"),
                rs.getString("provider_status"), rs.getLong("version")));
        // Only the first matching row is used.
        return rows.stream().findFirst();
    }

    AiProviderRecord save(long actorId, AiProviderApi.ProviderCommand command, SecretRef secretRef, long providerId) {
        var before = current().orElse(null);
        // The lookup can also return a non-ACTIVE binding, which a new secret then updates and
        // reactivates instead of inserting a new row.
        var bindingId = before == null ? null : bindingId(providerId).orElse(null);
        // With both a revoke and a new secret, the old binding is disabled and bindingId cleared,
        // so upsertBinding inserts a new row.
        if (command.revokeApiKey() && bindingId != null) {
            disableBinding(actorId, providerId, bindingId);
            bindingId = null;
        }
        // The binding is written only when the secret differs from the current ACTIVE reference;
        // with no ACTIVE binding that reference is null and always differs.
        if (secretRef != null && (before == null || !secretRef.value().equals(before.secretRef()))) {
            bindingId = upsertBinding(actorId, providerId, bindingId, secretRef);
        }
        var status = command.enabled() ? "ENABLED" : "DISABLED";
        if (before == null) {
            // A first insert starts at version 0 and does not check command.version.
            jdbc.update("""
                            INSERT INTO dg_ai_provider_config(provider_id,singleton_key,enabled_flag,provider_type,model_name,
                                endpoint_url,secret_binding_id,timeout_seconds,provider_status,create_by,update_by,version)
                            VALUES(?,'CURRENT',?,?,?,?,?,?,?,?,?,0)
                            """, providerId, command.enabled(), command.providerType(), command.model(),
                    command.endpoint(), bindingId, command.timeoutSeconds(), status, actorId, actorId);
        } else {
            // The caller's version must match the row just read. The version=? guard in UPDATE
            // also catches a concurrent writer. Each update raises version, which changes the
            // probe binding and invalidates older receipts.
            if (command.version() == null || command.version() != before.version()) {
                throw AiProviderDomainException.conflict("AI_PROVIDER_VERSION_CONFLICT");
            }
            var changed = jdbc.update("""
                    UPDATE dg_ai_provider_config
                       SET enabled_flag=?,provider_type=?,model_name=?,endpoint_url=?,secret_binding_id=?,
                           timeout_seconds=?,provider_status=?,update_by=?,version=version+1
                     WHERE provider_id=? AND version=? AND del_flag='0'
                    """, command.enabled(), command.providerType(), command.model(), command.endpoint(),
                    bindingId, command.timeoutSeconds(), status, actorId, providerId, command.version());
            if (changed != 1) throw AiProviderDomainException.conflict("AI_PROVIDER_VERSION_CONFLICT");
        }
        // The re-read returns the stored state with the new version and binding.
        return current().orElseThrow(() -> new IllegalStateException("AI provider configuration was not persisted"));
    }

    /**
     * ACTIVE bindings sort first, then any other non-deleted binding of this provider.
     */
    private Optional<Long> bindingId(long providerId) {
        var ids = jdbc.query("""
                SELECT binding_id FROM dg_secret_binding
                 WHERE owner_object_type='ai-provider' AND owner_object_id=? AND del_flag='0'
                 ORDER BY CASE binding_status WHEN 'ACTIVE' THEN 0 ELSE 1 END
                """, (rs, row) -> rs.getLong(1), providerId);
        return ids.stream().findFirst();
    }

    /**
     * With no id, inserts an ACTIVE binding under a new generated id. Otherwise it updates and
     * reactivates the given row, and if no row matched it raises a conflict.
     */
    private long upsertBinding(long actorId, long providerId, Long bindingId, SecretRef ref) {
        if (bindingId == null) {
            var next = IdGeneratorUtil.nextLongId();
            jdbc.update("""
                            INSERT INTO dg_secret_binding(binding_id,owner_object_type,owner_object_id,secret_ref,
                                secret_ref_fingerprint,secret_version,binding_status,create_by,update_by,version)
                            VALUES(?,'ai-provider',?,?,?,?, 'ACTIVE',?,?,0)
                            """, next, providerId, ref.value(), ref.fingerprint(), ref.version(), actorId, actorId);
            return next;
        }
        var changed = jdbc.update("""
                UPDATE dg_secret_binding
                   SET secret_ref=?,secret_ref_fingerprint=?,secret_version=?,binding_status='ACTIVE',
                       update_by=?,version=version+1
                 WHERE binding_id=? AND owner_object_type='ai-provider' AND owner_object_id=? AND del_flag='0'
                """, ref.value(), ref.fingerprint(), ref.version(), actorId, bindingId, providerId);
        if (changed != 1) throw AiProviderDomainException.conflict("AI_PROVIDER_SECRET_BINDING_CONFLICT");
        return bindingId;
    }

    /**
     * Matches only a binding that is still ACTIVE; anything else updates zero rows and raises a
     * conflict.
     */
    private void disableBinding(long actorId, long providerId, long bindingId) {
        var changed = jdbc.update("""
                UPDATE dg_secret_binding
                   SET binding_status='DISABLED',update_by=?,version=version+1
                 WHERE binding_id=? AND owner_object_type='ai-provider' AND owner_object_id=?
                   AND binding_status='ACTIVE' AND del_flag='0'
                """, actorId, bindingId, providerId);
        if (changed != 1) throw AiProviderDomainException.conflict("AI_PROVIDER_SECRET_BINDING_CONFLICT");
    }
}
