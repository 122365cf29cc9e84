/*
 * Validates a data-testing observation command and answers with either an unknown or an
 * unsupported outcome, never a passing one. The command is first checked against closed value
 * sets, field formats and bounds, and then against the shape each test type requires. A rejected
 * command yields unknown with a rejection code. A valid UNIT test on a CODE_OBJECT yields
 * unsupported, and every other valid command yields unknown. The Dubbo export uses a 5-second
 * timeout and no retries.
 */
package cn.bririro.datagov.integration.datatesting;

import cn.bririro.datagov.integration.api.datatesting.DataTestingObservationService;

import java.util.Objects;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * 测试观察只返回未知或不支持：没有可证明结果的观察桥时不得变成通过。
 */
@DubboService(timeout = 5000, retries = 0)
public class DataTestingObservationDubboService implements DataTestingObservationService {

    /**
     * Closed value sets: any test type, owner type, assertion type or integration check not listed
     * here makes valid() reject the command.
     */
    private static final Set<String> TEST_TYPES = Set.of("UNIT", "ASSERTION", "INTEGRATION");
    private static final Set<String> OWNER_TYPES = Set.of("CODE_OBJECT", "BATCH_JOB", "TRANSFORMATION", "SCHEDULE", "TABLE_FILE");
    private static final Set<String> ASSERTION_TYPES = Set.of("ROW_COUNT", "SCHEMA", "UNIQUE", "RECONCILIATION", "BALANCE");
    private static final Set<String> INTEGRATION_CHECKS = Set.of("UPSTREAM_CONNECTIVITY", "DOWNSTREAM_CONNECTIVITY",
            "OWNER_PERMISSION", "TASK_DEPENDENCY", "RESULT_EVIDENCE");

    @Override
    public Outcome observe(ObservationCommand command) {
        // A malformed command is reported as unknown rather than thrown, so callers always receive
        // an Outcome.
        if (!valid(command)) {
            return Outcome.unknown("DATA_TEST_COMMAND_REJECTED", "测试观察请求不满足封闭合同");
        }
        // This is the only combination that reports unsupported instead of unknown.
        if ("CODE_OBJECT".equals(command.target().ownerType()) && "UNIT".equals(command.testType())) {
            return Outcome.unsupported("DATA_TEST_SQL_BRIDGE_UNAVAILABLE", "只读有界SQL测试桥尚未接线；Shell和Python保持不支持");
        }
        return Outcome.unknown("DATA_TEST_SAFE_OBSERVER_UNAVAILABLE", "当前没有可证明结果的安全观察桥");
    }

    private static boolean valid(ObservationCommand command) {
        // Ids must be positive, both SHA-256 values must be exactly 64 lowercase hex characters,
        // ownerVersion must be 1 to 64 characters from the listed class, and both counts must lie
        // in 0..100 inclusive. Null lists are rejected here before they are streamed below.
        if (command == null || command.requestId() <= 0 || command.actorId() <= 0 || command.orgId() <= 0
                || command.snapshotId() <= 0 || command.testType() == null || !TEST_TYPES.contains(command.testType())
                || command.snapshotSha256() == null || !command.snapshotSha256().matches("[0-9a-f]{64}")
                || command.target() == null || command.target().ownerType() == null
                || !OWNER_TYPES.contains(command.target().ownerType())
                || command.target().targetId() <= 0 || command.target().ownerVersion() == null
                || !command.target().ownerVersion().matches("[A-Za-z0-9._:-]{1,64}")
                || command.target().ownerSha256() == null || !command.target().ownerSha256().matches("[0-9a-f]{64}")
                || command.fixtureRowCount() < 0 || command.fixtureRowCount() > 100
                || command.assertionCount() < 0 || command.assertionCount() > 100
                || command.assertionTypes() == null || command.integrationChecks() == null) {
            return false;
        }
        // Null elements must be caught before the next check, because containsAll on a Set.of set
        // and Set.copyOf both throw NullPointerException on a null element.
        if (command.assertionTypes().stream().anyMatch(Objects::isNull)
                || command.integrationChecks().stream().anyMatch(Objects::isNull)) {
            return false;
        }
        if (!ASSERTION_TYPES.containsAll(command.assertionTypes())
                || !INTEGRATION_CHECKS.containsAll(command.integrationChecks())
                || command.assertionTypes().size() != Set.copyOf(command.assertionTypes()).size()
                || command.integrationChecks().size() != Set.copyOf(command.integrationChecks()).size()) {
            return false;
        }
        // UNIT takes only CODE_OBJECT, BATCH_JOB or TRANSFORMATION, with no assertions or checks.
        // ASSERTION needs TABLE_FILE, a positive count and at least one assertion type.
        // INTEGRATION accepts any owner type but needs checks and no assertions. assertionCount is
        // not compared with the size of assertionTypes.
        return switch (command.testType()) {
            case "UNIT" -> Set.of("CODE_OBJECT", "BATCH_JOB", "TRANSFORMATION").contains(command.target().ownerType())
                    && command.assertionCount() == 0 && command.assertionTypes().isEmpty()
                    && command.integrationChecks().isEmpty();
            case "ASSERTION" -> "TABLE_FILE".equals(command.target().ownerType()) && command.assertionCount() > 0
                    && !command.assertionTypes().isEmpty() && command.integrationChecks().isEmpty();
            case "INTEGRATION" -> command.assertionCount() == 0 && command.assertionTypes().isEmpty()
                    && !command.integrationChecks().isEmpty();
            // testType is already limited to TEST_TYPES above, so this branch only completes the
            // switch.
            default -> false;
        };
    }
}
