/*
 * Validates and canonicalizes reporting commands. normalize checks the code pattern, parent
 * identifier, the payload for the kind, endpoint URL and credential reference, bounds free text
 * through text, and returns a new Command, turning any failure into a 400 ReportingException.
 * identity then compares a normalized command with the stored row and raises 409 when immutable
 * fields change or an environment switch leaves a bound credential unaddressed.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import cn.bririro.datagov.integration.secret.SecretRef;

import java.net.URI;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class ReportingPolicy {

    private ReportingPolicy() {
    }

    /**
     * Accepts only canonical lowercase UUIDs: an uppercase id parses but fails the round-trip
     * comparison, and that rejection and parse errors alike become the same 400.
     */
    static String id(String id) {
        try {
            if (id == null || !UUID.fromString(id).toString().equals(id)) {
                throw new IllegalArgumentException();
            }
            return id;
        } catch (IllegalArgumentException e) {
            throw ReportingException.invalid("对象标识格式无效");
        }
    }

    static String text(String value, int max, boolean required, String label) {
        // Null counts as empty and stripping happens first, so whitespace-only required values
        // fail and the length limit applies to the stripped text.
        String normalized = value == null ? "" : value.strip();
        if ((required && normalized.isEmpty()) || normalized.length() > max
                || normalized.chars().anyMatch(c -> c < 0x20 && c != '\n' && c != '\t')) {
            throw ReportingException.invalid(label + "为空、过长或包含无效字符");
        }
        return normalized;
    }

    static ReportingApi.Command normalize(ReportingApi.Command c) {
        // Versions below -1 and Long.MAX_VALUE are rejected, and a null command or kind stops here
        // before any kind switch.
        if (c == null || c.kind() == null || c.version() < -1 || c.version() == Long.MAX_VALUE) {
            throw ReportingException.invalid("配置版本或类型无效");
        }
        String code = text(c.code(), 64, true, "编码");
        // Caps the code at 64 characters with a leading letter; for example 9ab fails while a-9
        // passes.
        if (!code.matches("[A-Za-z][A-Za-z0-9_-]{0,63}")) {
            throw ReportingException.invalid("编码须以字母开头，仅包含字母、数字、下划线和连字符");
        }

        // Non-department kinds need a canonical UUID parent; departments get null, and a blank
        // parentId on a department is dropped instead of rejected.
        String parent = c.kind() == ReportingApi.Kind.DEPARTMENT ? null : id(c.parentId());
        if (c.kind() == ReportingApi.Kind.DEPARTMENT && c.parentId() != null && !c.parentId().isBlank()) {
            throw ReportingException.invalid("监管部门不能设置所属系统");
        }

        ReportingApi.Department department = null;
        ReportingApi.TargetSystem system = null;
        ReportingApi.Topic topic = null;
        // Only the payload matching the kind may be present, and it must be present.
        if (c.kind() == ReportingApi.Kind.DEPARTMENT) {
            if (c.department() == null || c.system() != null || c.topic() != null) {
                throw ReportingException.invalid("部门配置无效");
            }
            ReportingApi.Department d = c.department();
            department = new ReportingApi.Department(
                    text(d.shortName(), 80, false, "简称"),
                    text(d.level(), 80, false, "层级"),
                    text(d.supervisor(), 200, false, "主管机构"));
        } else if (c.kind() == ReportingApi.Kind.SYSTEM) {
            if (c.system() == null || c.department() != null || c.topic() != null) {
                throw ReportingException.invalid("系统配置无效");
            }
            ReportingApi.TargetSystem s = c.system();
            // Nulls become an empty string because Set.of sets throw NullPointerException on
            // contains(null); timeouts run 1 to 120 and retries 0 to 5.
            if (!Set.of("DEVELOPMENT", "TEST", "PRODUCTION")
                            .contains(s.environment() == null ? "" : s.environment())
                    || !"HTTP_POST".equals(s.transport())
                    || !Set.of("NONE", "SECRET_REF")
                            .contains(s.authentication() == null ? "" : s.authentication())
                    || s.timeoutSeconds() < 1 || s.timeoutSeconds() > 120
                    || s.maxRetries() < 0 || s.maxRetries() > 5) {
                throw ReportingException.invalid("环境、传输方式、认证或超时重试配置无效");
            }
            // The endpoint is required only when the system is enabled; an empty endpoint skips
            // the URL checks.
            String endpoint = text(s.endpoint(), 1000, c.enabled(), "接收端地址");
            if (!endpoint.isEmpty()) {
                try {
                    // Malformed input makes URI.create throw IllegalArgumentException, so it
                    // shares the catch and message; port -1 means none was given.
                    URI uri = URI.create(endpoint);
                    if (!Set.of("http", "https")
                                    .contains(uri.getScheme() == null ? "" : uri.getScheme())
                            || uri.getHost() == null
                            || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                            || uri.getRawFragment() != null
                            || uri.getPort() != -1 && (uri.getPort() < 1 || uri.getPort() > 65535)) {
                        throw new IllegalArgumentException();
                    }
                } catch (IllegalArgumentException e) {
                    throw ReportingException.invalid("接收端须为 HTTP(S) 地址，不能包含用户名、密码、查询参数或片段");
                }
            }
            system = new ReportingApi.TargetSystem(
                    endpoint, s.environment(), s.transport(), s.authentication(), s.timeoutSeconds(),
                    s.maxRetries(), text(s.defaultVersion(), 64, false, "默认版本"),
                    text(s.fileNameRule(), 200, false, "命名规则"),
                    s.attachments(), s.batchSupport(), s.receiptQuery());
        } else {
            if (c.topic() == null || c.department() != null || c.system() != null) {
                throw ReportingException.invalid("主题配置无效");
            }
            ReportingApi.Topic t = c.topic();
            if (!Set.of("ON_DEMAND", "MONTHLY", "QUARTERLY", "HALF_YEARLY", "YEARLY")
                    .contains(t.period() == null ? "" : t.period())) {
                throw ReportingException.invalid("统计周期无效");
            }
            topic = new ReportingApi.Topic(text(t.responsibleDepartment(), 200, false, "责任部门"),
                    t.period());
        }

        String credential = c.credentialReference();
        if (credential != null) {
            if (c.kind() != ReportingApi.Kind.SYSTEM) {
                throw ReportingException.invalid("只有上报系统可配置凭据引用");
            }
            credential = credential.strip();
            if (!credential.isEmpty()) {
                if (!credential.startsWith("env://") && !credential.startsWith("file:///")) {
                    throw ReportingException.invalid("请使用受管凭据引用，不得填写明文凭据");
                }
                try {
                    new SecretRef(credential);
                } catch (IllegalArgumentException e) {
                    throw ReportingException.invalid("请使用带版本的受管凭据引用，不得填写明文凭据");
                }
            }
        }
        return new ReportingApi.Command(c.version(), c.kind(), code, text(c.name(), 160, true, "名称"),
                parent, text(c.description(), 2000, false, "说明"), c.enabled(), department, system,
                topic, credential);
    }

    /**
     * Expects a normalized command, so once kinds match a SYSTEM command has a system. A stored
     * PRODUCTION system with a credential receiving TEST and a null reference gets 409; an empty
     * or new reference allows it.
     */
    static void identity(ReportingApi.Command c, ReportingRepository.Stored before) {
        if (before.kind() != c.kind() || !before.code().equals(c.code())
                || !Objects.equals(before.parentId(), c.parentId())) {
            throw ReportingException.conflict("对象类型、编码和所属关系创建后不可修改，请停用原配置后新建");
        }
        if (before.kind() == ReportingApi.Kind.SYSTEM && before.credential() != null
                && !before.credential().isBlank()
                && !before.command().system().environment().equals(c.system().environment())
                && c.credentialReference() == null) {
            throw ReportingException.conflict("切换环境必须明确清除或重新绑定该环境的凭据");
        }
    }
}
