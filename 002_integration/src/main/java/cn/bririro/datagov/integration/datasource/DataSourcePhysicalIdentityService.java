/*
 * Checks that the physical connection details a caller claims for a data source (id, version,
 * department, engine type, host, port, database, user name and TLS flag) match the source as
 * registered, and returns a Proof carrying a SHA-256 fingerprint when they do. Each public entry
 * point validates the request and checks the caller's authority, then looks up the source scoped
 * to actor and department and compares it with same. It then requires the source to be ready and
 * its credentials active, and repeats the authority check before returning. Every entry point
 * except match reads the source a second time and compares identity hashes, so a change between
 * the two reads yields a negative proof. Bad input or denied authority throws forbidden, while a
 * mismatch returns Proof(false, null). transformationCurrent checks a fingerprint issued earlier
 * against the current source instead of building a new one.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.common.json.utils.JsonUtils;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourcePhysicalIdentityApi;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;
import cn.bririro.system.api.RemoteUserService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;

/**
 * Exposed over Dubbo with retries set to 0, so a failed or timed-out call is not sent again by the
 * framework.
 */
@DubboService(version = "1.0.0", group = "aixun-datagov-source-physical-identity", timeout = 5000, retries = 0)
public class DataSourcePhysicalIdentityService implements DataSourcePhysicalIdentityApi {
    private final DataSourceRegistry registry;
    private final DataSourceBiQueryAccess access;
    private final DataSourceObjectConnection credentials;
    /**
     * Injected by field rather than by the constructor, and check = false lets startup proceed
     * without a provider. The profile, masking and transformation authority checks all go through
     * this reference.
     */
    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteUserService profileUsers;

    public DataSourcePhysicalIdentityService(DataSourceRegistry registry, DataSourceBiQueryAccess access, DataSourceObjectConnection credentials) {
        this.registry = registry;
        this.access = access;
        this.credentials = credentials;
    }

    @Override
    public Proof match(Request request) {
        // A non-positive source id or a negative version is treated as forbidden and throws,
        // rather than returning a negative proof.
        if (request == null || request.sourceId() <= 0 || request.sourceVersion() < 0)
            throw DataSourceOperationException.forbidden();
        access.require(request.actorId(), request.departmentId());
        DataSourceView source = registry.find(
                new DataSourceAccessScope(request.actorId(), request.departmentId()), request.sourceId());
        // same also returns false for a null lookup result, so a missing or out-of-scope source
        // gives Proof(false, null) rather than an exception.
        if (!same(request, source)) return new Proof(false, null);
        DataSourceObjectService.requireReady(source);
        credentials.requireActive(source);
        // This fingerprint is SHA-256 over a JSON list, not over the identityHash encoding, so it
        // will not equal a fingerprint produced by the other entry points for the same source.
        String fingerprint = hash(JsonUtils.toJsonString(Arrays.asList(source.id(), source.version(), source.type(),
                source.host(), source.port(), source.databaseName(), source.userName(),
                source.secretRef(), source.connectionParameters(), source.lastTestId())));
        // Access is checked again after the lookup and credential checks, so permission lost
        // during them still ends in a denial.
        access.require(request.actorId(), request.departmentId());
        return new Proof(true, fingerprint);
    }

    public Proof apiMatch(Request request, String purpose) {
        if (request == null || request.sourceId() < 1 || request.sourceVersion() < 0) throw DataSourceOperationException.forbidden();
        access.requireApi(request.actorId(), request.departmentId(), purpose);
        DataSourceAccessScope scope =
                new DataSourceAccessScope(request.actorId(), request.departmentId());
        DataSourceView source = registry.find(scope, request.sourceId());
        if (!same(request, source)) return new Proof(false, null);
        DataSourceObjectService.requireReady(source);
        credentials.requireActive(source);
        // The source is hashed, read again and hashed again. For example, if the host or the
        // secretRef changes between the two reads, the hashes differ and the proof is negative
        // instead of vouching for stale details.
        String before = identityHash(source);
        DataSourceView after = registry.find(scope, request.sourceId());
        if (!same(request, after) || !before.equals(identityHash(after))) return new Proof(false, null);
        credentials.requireActive(after);
        access.requireApi(request.actorId(), request.departmentId(), purpose);
        return new Proof(true, before);
    }

    /**
     * The id is null-checked first because the == comparison unboxes it. Only DORIS and HIVE pass,
     * and the request's engine type must match exactly. TLS is on only when the useSsl parameter
     * is exactly "true", so "TRUE" or a missing key must pair with tlsEnabled false. Null
     * connection parameters fail here, which keeps identityHash from receiving them on the paths
     * that call same first.
     */
    static boolean same(Request r, DataSourceView s) {
        return s != null && s.id() != null && s.id() == r.sourceId() && s.version() == r.sourceVersion()
                && s.orgScopeId() == r.departmentId() && s.type() != null && Set.of("DORIS", "HIVE").contains(s.type())
                && Objects.equals(s.type(), r.engineType()) && Objects.equals(s.host(), r.host()) && s.port() == r.port()
                && Objects.equals(s.databaseName(), r.database()) && Objects.equals(s.userName(), r.username())
                && s.connectionParameters() != null
                && "true".equals(s.connectionParameters().get("useSsl")) == r.tlsEnabled();
    }

    public Proof profileMatch(Request request) {
        if (request == null || request.sourceId() < 1 || request.sourceVersion() < 0)
            throw DataSourceOperationException.forbidden();
        profileAuthority(request);
        DataSourceAccessScope scope = new DataSourceAccessScope(
                request.actorId(), request.departmentId());
        DataSourceView source = registry.find(scope, request.sourceId());
        if (!same(request, source)) return new Proof(false, null);
        DataSourceObjectService.requireReady(source);
        credentials.requireActive(source);
        String before = identityHash(source);
        DataSourceView after = registry.find(scope, request.sourceId());
        if (!same(request, after) || !before.equals(identityHash(after))) {
            return new Proof(false, null);
        }
        credentials.requireActive(after);
        profileAuthority(request);
        return new Proof(true, before);
    }

    /**
     * The grant must echo the same user, department and purpose, and its checkedAt must lie within
     * ten seconds before now and five seconds after it. A grant checked 12 seconds ago is
     * rejected, while one stamped 3 seconds ahead, for example from clock skew, is accepted.
     */
    private void profileAuthority(Request request) {
        Instant now = Instant.now();
        var grant = profileUsers.resolveAssetActor(
                request.actorId(), request.departmentId(), "PROFILE_EVIDENCE_VIEW");
        if (grant == null || !grant.allowed() || grant.userId() != request.actorId()
                || grant.deptId() != request.departmentId()
                || !"PROFILE_EVIDENCE_VIEW".equals(grant.purpose())
                || grant.checkedAt() == null
                || grant.checkedAt().isBefore(now.minusSeconds(10))
                || grant.checkedAt().isAfter(now.plusSeconds(5)))
            throw DataSourceOperationException.forbidden();
    }

    public Proof maskingMatch(Request request) {
        if (request == null || request.sourceId() < 1 || request.sourceVersion() < 0)
            throw DataSourceOperationException.forbidden();
        maskingAuthority(request);
        DataSourceAccessScope scope =
                new DataSourceAccessScope(request.actorId(), request.departmentId());
        DataSourceView source = registry.find(scope, request.sourceId());
        if (!same(request, source) || !Set.of("DORIS", "HIVE").contains(source.type()))
            return new Proof(false, null);
        DataSourceObjectService.requireReady(source);
        credentials.requireActive(source);
        String before = identityHash(source);
        DataSourceView after = registry.find(scope, request.sourceId());
        if (!same(request, after) || !before.equals(identityHash(after)))
            return new Proof(false, null);
        credentials.requireActive(after);
        maskingAuthority(request);
        return new Proof(true, before);
    }

    private void maskingAuthority(Request request) {
        Instant now = Instant.now();
        // Masking resolves a workflow actor rather than an asset actor, with the same echo and
        // freshness rules as profileAuthority.
        var grant = profileUsers.resolveWorkflowActor(
                request.actorId(), request.departmentId(), "MASKING");
        if (grant == null || !grant.allowed() || grant.userId() != request.actorId()
                || grant.deptId() != request.departmentId()
                || !"MASKING".equals(grant.purpose())
                || grant.checkedAt() == null
                || grant.checkedAt().isBefore(now.minusSeconds(10))
                || grant.checkedAt().isAfter(now.plusSeconds(5)))
            throw DataSourceOperationException.forbidden();
    }

    public Proof transformationMatch(Request request) {
        if (request == null || request.sourceId() < 1 || request.sourceVersion() < 0)
            throw DataSourceOperationException.forbidden();
        transformationAuthority(request);
        DataSourceAccessScope scope =
                new DataSourceAccessScope(request.actorId(), request.departmentId());
        DataSourceView source = registry.find(scope, request.sourceId());
        // Narrower than same: a HIVE source that matches every claimed detail still gets a
        // negative proof here.
        if (!same(request, source) || !"DORIS".equals(source.type()))
            return new Proof(false, null);
        DataSourceObjectService.requireReady(source);
        credentials.requireActive(source);
        String before = identityHash(source);
        DataSourceView after = registry.find(scope, request.sourceId());
        if (!same(request, after) || !before.equals(identityHash(after)))
            return new Proof(false, null);
        credentials.requireActive(after);
        transformationAuthority(request);
        return new Proof(true, before);
    }

    private void transformationAuthority(Request request) {
        transformationAuthority(request.actorId(), request.departmentId());
    }

    /**
     * Shared by transformationMatch and transformationCurrent. It takes raw ids because
     * FrozenRequest carries its own actor and department fields.
     */
    private void transformationAuthority(long actor, long org) {
        Instant now = Instant.now();
        var grant = profileUsers.resolveWorkflowActor(
                actor, org, "TRANSFORMATION_LINEAGE_BIND");
        if (grant == null
                || !grant.allowed()
                || grant.userId() != actor
                || grant.deptId() != org
                || !"TRANSFORMATION_LINEAGE_BIND".equals(grant.purpose())
                || grant.checkedAt() == null
                || grant.checkedAt().isBefore(now.minusSeconds(10))
                || grant.checkedAt().isAfter(now.plusSeconds(5)))
            throw DataSourceOperationException.forbidden();
    }

    /**
     * The fingerprint must be 64 lowercase hex characters, the form hash produces. Host, port,
     * database, user and id are not compared field by field. They take part only through the
     * fingerprint, which covers every field identityHash encodes.
     */
    public boolean transformationCurrent(FrozenRequest request) {
        if (request == null || request.actorId() < 1 || request.departmentId() < 1
                || request.sourceId() < 1 || request.sourceVersion() < 0
                || request.fingerprint() == null || !request.fingerprint().matches("[a-f0-9]{64}"))
            throw DataSourceOperationException.forbidden();
        transformationAuthority(request.actorId(), request.departmentId());
        DataSourceAccessScope scope = new DataSourceAccessScope(
                request.actorId(), request.departmentId());
        DataSourceView source = registry.find(scope, request.sourceId());
        // The null check on connection parameters comes before identityHash because copying a null
        // map into a TreeMap would throw. Mismatches return false, but readiness and credential
        // failures below throw.
        if (source == null || source.orgScopeId() != request.departmentId()
                || source.version() != request.sourceVersion()
                || !"DORIS".equals(source.type())
                || source.connectionParameters() == null
                || !request.fingerprint().equals(identityHash(source))) return false;
        DataSourceObjectService.requireReady(source);
        credentials.requireActive(source);
        // The second read catches a change made after the first hash matched. Credentials and
        // authority are then checked again before reporting the fingerprint as current.
        DataSourceView after = registry.find(scope, request.sourceId());
        if (after == null || after.connectionParameters() == null
                || !request.fingerprint().equals(identityHash(after))) return false;
        credentials.requireActive(after);
        transformationAuthority(request.actorId(), request.departmentId());
        return true;
    }

    // Length-prefixed fields, connection parameters in key order, so the digest input is unambiguous.
    private static String identityHash(DataSourceView source) {
        // The version tag in the prefix keeps these digests distinct from any hash of an input
        // without it.
        StringBuilder value = new StringBuilder("PROFILE_SOURCE_IDENTITY_V1|");
        for (Object part : Arrays.asList(source.id(), source.version(), source.type(),
                source.host(), source.port(), source.databaseName(), source.userName(),
                source.secretRef(), source.lastTestId())) appendIdentity(value, part);
        // Copying into a TreeMap sorts the keys, so the same parameters hash the same whatever
        // order the source map iterates in.
        new TreeMap<>(source.connectionParameters()).forEach((key, entryValue) -> {
            appendIdentity(value, key);
            appendIdentity(value, entryValue);
        });
        return hash(value.toString());
    }

    private static void appendIdentity(StringBuilder target, Object part) {
        // A null part and an empty string both encode as 0:|, so the hash cannot tell them apart.
        // A host such as a|b becomes 3:a|b|, and the length prefix keeps its separator from being
        // read as a field boundary.
        String text = part == null ? "" : part.toString();
        target.append(text.length()).append(':').append(text).append('|');
    }

    private static String hash(String value) {
        // HexFormat.of() emits lowercase hex, giving the 64-character form that
        // transformationCurrent checks for. A missing SHA-256 algorithm surfaces as
        // IllegalStateException.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
