package cn.bririro.datagov.integration.api.profilephysical;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/** The physical tables and columns of a registered Doris source's own database, for profiling and metrics. */
public interface ProfilePhysicalDirectory {

    StructureResult structure(long actorId, long orgId, long orgScopeId, long sourceId, String qualifiedIdentifier,
                              long expectedSourceVersion, String previousStructureSha256);

    enum State { CONFIRMED, DENIED, NOT_FOUND, UNKNOWN }

    /** Whether a fact was read from the engine or is not known. */
    enum EvidenceState { CONFIRMED, UNKNOWN }

    record Field(String name, String nativeType, String description, EvidenceState descriptionState)
            implements Serializable {}

    /** A table named {@code internal.<database>.<table>} at a source version. */
    record Target(String reference, long sourceId, long sourceVersion, String catalog, String database, String table,
                  LocalDateTime observedAt, List<Field> fields) implements Serializable {}

    record Result(State state, List<Target> targets, int total, String errorCode) implements Serializable {}

    record StructureField(String name, String nativeType, Integer precision, Integer scale, Boolean nullable,
                          EvidenceState nullableState, String keyMarker, EvidenceState keyMarkerState,
                          String defaultKind, EvidenceState defaultState, String description,
                          EvidenceState descriptionState) implements Serializable {}

    record StructureIndex(String name, String type, List<String> columns) implements Serializable {}

    /** A table's structure and its hash; {@code indexes} is null unless {@code indexState} is CONFIRMED. */
    record StructureTarget(String reference, long sourceId, long sourceVersion, String catalog, String database,
                           String table, LocalDateTime observedAt, String structureSha256,
                           List<StructureField> fields, List<StructureIndex> indexes, EvidenceState indexState,
                           EvidenceState primaryKeyState, EvidenceState uniqueKeyState, EvidenceState foreignKeyState,
                           EvidenceState relationState, EvidenceState constraintState) implements Serializable {}

    record StructureResult(State state, StructureTarget target, String errorCode) implements Serializable {

        public static StructureResult unknown(String errorCode) {
            return new StructureResult(State.UNKNOWN, null, errorCode);
        }
    }
}
