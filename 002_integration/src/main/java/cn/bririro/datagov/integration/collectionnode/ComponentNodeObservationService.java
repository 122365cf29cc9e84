/*
 * Builds an access-checked, read-only view of one collection node's recorded component
 * observation, plus a paged listing. `current` parses the node id and resolves the actor without
 * roles. It then checks authority, reads the node snapshot and the catalog baseline version, and
 * classifies the snapshot as NOT_RECORDED, IN_PROGRESS or RECORDED. From that it derives twelve
 * facts. Before answering, it re-reads the snapshot and baseline and checks the actor and
 * authority again, so any change during the build becomes a conflict. Each public method runs in
 * its own read-committed, read-only transaction.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.datagov.integration.entry.ExternalEntryCatalog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.ObjectMapper;

@Service
@RequiredArgsConstructor
public class ComponentNodeObservationService {
  /**
   * Error codes reported as-is in fact F9; any other non-null code is reported as UNKNOWN.
   */
  private static final Set<String> ERRORS =
      Set.of(
          "SEATUNNEL_AUTH_REJECTED",
          "SEATUNNEL_RATE_LIMITED",
          "SEATUNNEL_UNAVAILABLE",
          "SEATUNNEL_REQUEST_REJECTED",
          "SEATUNNEL_UNREACHABLE",
          "SEATUNNEL_OBSERVATION_FAILED",
          "SEATUNNEL_RESPONSE_INCOMPLETE",
          "SEATUNNEL_VERSION_MISMATCH",
          "WORKER_SIGNAL_UNAVAILABLE");

  private final CollectionNodeActorProvider actors;
  private final ComponentNodeObservationRepository repository;
  private final ComponentNodeObservationAuthority authority;
  private final ExternalEntryCatalog catalog;
  private final ObjectMapper json;

  /**
   * REQUIRES_NEW runs the read in a fresh transaction, kept apart from any transaction the caller
   * holds.
   */
  @Transactional(
      readOnly = true,
      propagation = Propagation.REQUIRES_NEW,
      isolation = Isolation.READ_COMMITTED)
  public ComponentNodeObservationApi.Page page(int page, int size) {
    // Pages 1 to 10000 and sizes 1 to 50 are accepted; for example, page 0 or size 51 fails
    // validation before the actor is looked up.
    if (page < 1 || page > 10000 || size < 1 || size > 50) {
      throw invalid();
    }
    var actor = actor();
    authority.require(actor);
    var result = repository.page(actor.orgScopeId(), page, size);
    // Actor and authority are checked again after the read, so a change of user, org or permission
    // during the query fails rather than returning rows for the old actor.
    unchangedActor(actor);
    authority.require(actor);
    return result;
  }

  @Transactional(
      readOnly = true,
      propagation = Propagation.REQUIRES_NEW,
      isolation = Isolation.READ_COMMITTED)
  public ComponentNodeObservationApi.Context current(ComponentNodeObservationApi.Selection s) {
    if (s == null || s.nodeVersion() < 0) {
      throw invalid();
    }
    // A malformed node id fails as a validation error before any lookup; the version was already
    // checked to be non-negative.
    var nodeId = id(s.nodeId());
    var actor = actor();
    authority.require(actor);
    var baseline = baseline();
    var before = repository.read(actor.orgScopeId(), nodeId);
    var state = validate(before, s, actor);
    var facts = facts(before, baseline, state);
    unchangedActor(actor);
    authority.require(actor);
    // Re-read so the returned context reflects a snapshot that did not change while it was built
    var after = repository.read(actor.orgScopeId(), nodeId);
    // The baseline is recomputed from the catalog, so a catalog edit during the build also counts
    // as a change.
    if (!before.equals(after) || !baseline.equals(baseline())) {
      throw changed();
    }
    unchangedActor(actor);
    authority.require(actor);
    // The fingerprint hashes the actor id, org scope, snapshot and baseline; the last argument is
    // true only for the RECORDED state.
    return new ComponentNodeObservationApi.Context(
        s,
        sha(List.of(actor.actorId(), actor.orgScopeId(), before, baseline)),
        state,
        facts,
        "HISTORICAL_ONLY",
        "UNKNOWN",
        "RECORDED".equals(state));
  }

  /**
   * Rejects any snapshot for another node, org or version, or with an unknown role or platform
   * status. With no last observation, nothing may be refreshing or bound. A bound observation must
   * match node, request and the endpoint's "/overview" source. A null completion time means
   * IN_PROGRESS and requires refreshing. A completed one needs no refresh, observedAt not after
   * completedAt, a version of at least 1, matching statuses, and exactly one of stale or verified
   * set.
   */
  private static String validate(
      ComponentNodeObservationRepository.Snapshot v,
      ComponentNodeObservationApi.Selection s,
      CollectionNodeActorProvider.Actor a) {
    if (v == null
        || v.nodeId() != id(s.nodeId())
        || v.orgId() != a.orgScopeId()
        || v.version() != s.nodeVersion()
        || v.role() == null
        || !Set.of("MASTER", "WORKER").contains(v.role())
        || v.platformStatus() == null
        || !Set.of("ENABLED", "DISABLED").contains(v.platformStatus())) {
      throw changed();
    }
    if (v.lastObservationId() == null) {
      if (v.refreshing() || v.observationId() != null) {
        throw changed();
      }
      return "NOT_RECORDED";
    }
    if (!v.lastObservationId().equals(v.observationId())
        || !Objects.equals(v.observationNode(), v.nodeId())
        || v.lastRequest() == null
        || !v.lastRequest().equals(v.observationRequest())
        || v.endpoint() == null
        || !(v.endpoint() + "/overview").equals(v.sourceEndpoint())) {
      throw changed();
    }
    if (v.completedAt() == null) {
      if (!v.refreshing()) {
        throw changed();
      }
      return "IN_PROGRESS";
    }
    if (v.refreshing()
        || v.observedAt() == null
        || v.completedAt().isBefore(v.observedAt())
        || v.observationVersion() == null
        || v.observationVersion() < 1
        || !Objects.equals(v.nodeStatus(), v.status())
        || v.status() == null
        || !Set.of("ONLINE", "UNREACHABLE", "UNKNOWN").contains(v.status())
        || v.stale() == v.verified()) {
      throw changed();
    }
    return "RECORDED";
  }

  /**
   * Takes the first catalog entry for the component whose version passes `version`; entries with
   * malformed versions are skipped, and if none remain the request is a conflict.
   */
  private String baseline() {
    return catalog.list().stream()
        .filter(v -> "seatunnel".equals(v.componentKey()))
        .map(v -> version(v.version()))
        .filter(v -> !"UNKNOWN".equals(v))
        .findFirst()
        .orElseThrow(ComponentNodeObservationService::changed);
  }

  /**
   * Observation-based facts are filled only for RECORDED; otherwise they read NOT_RECORDED or
   * UNKNOWN. Role and platform status always come from the snapshot. For example, baseline "1.2.3"
   * with runtime "1.2.3" gives MATCH, "1.2.4" gives MISMATCH, and a malformed runtime gives
   * UNKNOWN.
   */
  private static List<ComponentNodeObservationApi.Fact> facts(
      ComponentNodeObservationRepository.Snapshot v, String baseline, String state) {
    boolean complete = "RECORDED".equals(state);
    String runtime = complete ? version(v.runtimeVersion()) : "UNKNOWN";
    String comparison =
        "UNKNOWN".equals(runtime) ? "UNKNOWN" : baseline.equals(runtime) ? "MATCH" : "MISMATCH";
    String error =
        !complete
            ? "NOT_RECORDED"
            : v.errorCode() == null
                ? "NONE"
                : ERRORS.contains(v.errorCode()) ? v.errorCode() : "UNKNOWN";
    return List.of(
        new ComponentNodeObservationApi.Fact("F1", "PLATFORM_BASELINE", baseline),
        new ComponentNodeObservationApi.Fact("F2", "OBSERVED_RUNTIME_VERSION", runtime),
        new ComponentNodeObservationApi.Fact("F3", "VERSION_COMPARISON", comparison),
        new ComponentNodeObservationApi.Fact("F4", "DECLARED_ROLE", v.role()),
        new ComponentNodeObservationApi.Fact(
            "F5", "OBSERVED_STATUS", complete ? v.status() : "NOT_RECORDED"),
        new ComponentNodeObservationApi.Fact(
            "F6", "VERIFIED_RESPONSE", complete ? Boolean.toString(v.verified()) : "UNKNOWN"),
        new ComponentNodeObservationApi.Fact(
            "F7", "OBSERVED_AT", complete ? v.observedAt().toString() : "NOT_RECORDED"),
        new ComponentNodeObservationApi.Fact(
            "F8", "COMPLETED_AT", complete ? v.completedAt().toString() : "NOT_RECORDED"),
        new ComponentNodeObservationApi.Fact("F9", "ERROR_CLASS", error),
        new ComponentNodeObservationApi.Fact("F10", "FRESHNESS", "HISTORICAL_ONLY"),
        new ComponentNodeObservationApi.Fact("F11", "LIVE_HEALTH", "UNKNOWN"),
        new ComponentNodeObservationApi.Fact("F12", "PLATFORM_STATUS", v.platformStatus()));
  }

  /**
   * Accepts three dot-separated groups of one to three digits, optionally followed by "-" or "+",
   * a letter or digit, and up to 24 letters, digits, dots or hyphens. For example, "1.2.3-rc1" is
   * kept, while "1.2" and "1.2.3-" become UNKNOWN.
   */
  static String version(String value) {
    return value == null
            || !value.matches(
                "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}(?:[-+][A-Za-z0-9][A-Za-z0-9.-]{0,24})?")
        ? "UNKNOWN"
        : value;
  }

  /**
   * Only canonical positive decimals pass: "42" gives 42, but "042" and "+42" fail the round-trip
   * comparison, "0" and "-5" fail the sign check, and null or non-numbers throw and are caught.
   */
  static long id(String value) {
    try {
      long n = Long.parseLong(value);
      if (n > 0 && Long.toString(n).equals(value)) {
        return n;
      }
    } catch (RuntimeException ignored) {
    }
    throw invalid();
  }

  /**
   * The role set is replaced with an empty set, so later actor comparisons and the fingerprint
   * depend only on actor id and org scope.
   */
  private CollectionNodeActorProvider.Actor actor() {
    var a = actors.current();
    return new CollectionNodeActorProvider.Actor(a.actorId(), a.orgScopeId(), Set.of());
  }

  /**
   * Any drift in the current actor is treated as forbidden, not as a conflict.
   */
  private void unchangedActor(CollectionNodeActorProvider.Actor expected) {
    if (!expected.equals(actor())) {
      throw CollectionNodeOperationException.forbidden();
    }
  }

  /**
   * The digest covers the JSON text, so equal inputs give the same hash only while serialization
   * is unchanged; SHA-256 is a required algorithm on Java platforms, so the catch is not expected
   * to run.
   */
  private String sha(Object value) {
    try {
      return HexFormat.of()
          .formatHex(
              MessageDigest.getInstance("SHA-256")
                  .digest(json.writeValueAsString(value).getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Validation error for bad ids, versions or paging values.
   */
  private static CollectionNodeOperationException invalid() {
    return CollectionNodeOperationException.validation("请选择有效节点版本和分页范围");
  }

  /**
   * Conflict error for inconsistent or moved snapshots and a missing baseline.
   */
  private static CollectionNodeOperationException changed() {
    return CollectionNodeOperationException.conflict(
        "节点配置或已有观察绑定已变化，请重新选择；需要新观察时请回原采集节点页面操作");
  }
}
