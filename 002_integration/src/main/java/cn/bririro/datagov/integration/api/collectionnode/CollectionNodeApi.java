package cn.bririro.datagov.integration.api.collectionnode;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SeaTunnel collection nodes: their registration, the live observation of their overview, their capabilities and
 * the platform actions granted on them to roles.
 */
public final class CollectionNodeApi {
    private CollectionNodeApi() {}

    /** What the node declares itself to be in its cluster. */
    public enum DeclaredRole { MASTER, WORKER }

    /** Whether the platform may use the node. */
    public enum PlatformStatus { ENABLED, DISABLED }

    /** What the last observation of the node's overview found. */
    public enum ObservationStatus { ONLINE, UNREACHABLE, UNKNOWN }

    public enum Direction { SOURCE, SINK }

    public enum CapabilityStatus { SUPPORTED, UNSUPPORTED, UNKNOWN }

    public enum AuthorizationStatus { ENABLED, DISABLED }

    /** A platform action a role may be granted on a node. */
    public enum PlatformAction { USE_FOR_JOB }

    /** A node as stored; requestId is the request that last changed it (or the replayed request). */
    public record NodeView(long id, String name, String clusterCode, String entryUrl, DeclaredRole declaredRole,
                           String servicePrincipal, long orgScopeId, Map<String, String> labels, String description,
                           PlatformStatus platformStatus, ObservationStatus observationStatus,
                           boolean observationStale, long version, LocalDateTime lastObservedAt,
                           LocalDateTime lastSuccessfulAt, String requestId) implements Serializable {}

    /** One observation of the node's overview; stale unless the response was verified. */
    public record ObservationView(long id, String requestId, ObservationStatus status, boolean stale,
                                  String sourceEndpoint, String projectVersion, String gitCommitAbbrev,
                                  Integer totalSlot, Integer unassignedSlot, Integer runningJobs,
                                  Integer finishedJobs, Integer failedJobs, Integer pendingJobs,
                                  Integer cancelledJobs, Integer workers, String errorCode, String errorSummary,
                                  LocalDateTime observedAt, LocalDateTime completedAt) implements Serializable {}

    public record CapabilityView(long id, String capabilityKey, String connectorType, Direction direction,
                                 String runMode, CapabilityStatus status, boolean stale, long observationId,
                                 LocalDateTime observedAt) implements Serializable {}

    /** A grant of actions on the node to a role; capabilityKey null grants them on the node as a whole. */
    public record AuthorizationView(long id, long roleId, String roleName, long orgScopeId, String capabilityKey,
                                    Set<PlatformAction> actions, AuthorizationStatus status, long version,
                                    LocalDateTime updatedAt) implements Serializable {}

    /** A node with its latest observation (or null), its capabilities and its authorizations. */
    public record NodeDetailView(NodeView node, ObservationView latestObservation,
                                 List<CapabilityView> capabilities, List<AuthorizationView> authorizations)
            implements Serializable {}

    public record PageView<T>(long total, List<T> items) implements Serializable {}

    /** A registration; orgScopeId null means the actor's own organisation. */
    public record RegistrationCommand(String name, String clusterCode, String entryUrl, DeclaredRole declaredRole,
                                      String servicePrincipal, String secretRef, Long orgScopeId,
                                      Map<String, String> labels, String description) implements Serializable {}

    /** An edit at a known version; secretRef null keeps the current credential. */
    public record UpdateCommand(long version, String name, String clusterCode, String entryUrl,
                                DeclaredRole declaredRole, String servicePrincipal, String secretRef,
                                Map<String, String> labels, String description) implements Serializable {}

    public record PlatformStatusCommand(long version, PlatformStatus status) implements Serializable {}

    public record RefreshCommand(long version) implements Serializable {}

    public record AuthorizationCommand(long version, long roleId, long orgScopeId, String capabilityKey,
                                       Set<PlatformAction> actions, AuthorizationStatus status)
            implements Serializable {}

    /** An active role of the organisation that may be granted actions. */
    public record RoleCandidate(long roleId, String roleName, String roleKey, long orgScopeId)
            implements Serializable {}
}
