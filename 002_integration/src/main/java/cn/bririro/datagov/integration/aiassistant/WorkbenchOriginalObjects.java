/*
 * Reads formal business objects for AI revision drafts and guards updates to them. supported and
 * current send a type to the governance, product or dataops directory. current rejects any reply
 * that doesn't match the request or lacks a complete edit contract, and fingerprint hashes the
 * checked snapshot. unchanged ties these together: it checks the update permission, re-reads the
 * object and compares the version and fingerprint with those in the draft's update target. fields
 * then limits a draft's content to the editable fields of that target.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.integration.api.aiassistant.WorkbenchObjectDirectory;
import cn.bririro.system.api.RemoteUserService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

@Service
@RequiredArgsConstructor
public class WorkbenchOriginalObjects {
    private final ObjectMapper json;
    private final AiBusinessDraftCatalog catalog;
    /**
     * The three directory references differ only by Dubbo group. None of them retries, so a
     * timeout comes back as a failed call rather than a repeated one.
     */
    @DubboReference(version = "1.0.0", group = "governance", check = false, timeout = 8_000, retries = 0)
    private WorkbenchObjectDirectory governance;
    @DubboReference(version = "1.0.0", group = "dataproduct", check = false, timeout = 8_000, retries = 0)
    private WorkbenchObjectDirectory products;
    @DubboReference(version = "1.0.0", group = "dataops", check = false, timeout = 8_000, retries = 0)
    private WorkbenchObjectDirectory dataops;
    @DubboReference(check = false, timeout = 5_000, retries = 0)
    private RemoteUserService users;
    /**
     * Types served by the governance directory. PRODUCT lists the types served by the product
     * directory, and every other supported type goes to dataops.
     */
    private static final Set<String> GOVERNANCE = Set.of("MODEL_REPOSITORY", "MODEL_DESIGN", "BUSINESS_TERM", "DATA_ELEMENT", "STANDARD_SYSTEM", "REFERENCE_DATA", "QUALITY_RULE", "STANDARD_ADOPTION", "PROTECTION_POLICY");
    private static final Set<String> PRODUCT = Set.of("DATASET", "METRIC", "SEMANTIC_MODEL", "API", "BI_DATASET", "BI_CHART", "BI_REPORT", "BI_SCREEN");

    public static boolean supported(String type) {
        return GOVERNANCE.contains(type) || PRODUCT.contains(type) || AiEngineeringDraftCatalog.TYPES.contains(type);
    }

    public WorkbenchObjectDirectory.Snapshot current(String type, String id) {
        if (!supported(type)) {
            throw AiProviderDomainException.invalid("此类型尚不支持正式对象修订");
        }
        WorkbenchOriginService.validateObjectId(type, id);
        // Route to the owning domain; anything not governance or product belongs to dataops
        var directory = GOVERNANCE.contains(type) ? governance : PRODUCT.contains(type) ? products : dataops;
        var value = directory.current(new WorkbenchObjectDirectory.Request(type, id));
        // A null reply, a reply for another type or id, a negative version or missing editable
        // fields all count as not permitted rather than invalid.
        if (value == null || !type.equals(value.type()) || !id.equals(value.objectId())
                || value.version() < 0 || value.editableFields() == null) {
            throw AiProviderDomainException.forbidden();
        }
        // Content passes through the catalog's validation for this type. Every editable field must
        // then be a key of the validated content: editable [name] with content {name, code}
        // passes, but editable [owner] fails.
        var content = catalog.validate(type, value.content(), false);
        if (!content.keySet().containsAll(value.editableFields())) {
            throw AiProviderDomainException.invalid("正式对象编辑契约不完整");
        }
        return new WorkbenchObjectDirectory.Snapshot(type, id, value.version(), value.name(), value.status(), content, List.copyOf(value.editableFields()));
    }

    /**
     * Hex SHA-256 of the snapshot's JSON form. Equal serialized snapshots give the same
     * 64-character string, which unchanged compares with the draft's stored sourceHash.
     */
    public String fingerprint(WorkbenchObjectDirectory.Snapshot value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(json.writeValueAsString(value).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    void unchanged(String type, AiBusinessDraftDomain.UpdateTarget target) {
        requireUpdate(type);
        var now = current(type, target.objectId());
        // Either a different version or a different fingerprint counts as a conflict. The
        // fingerprint catches changes to content, name, status or editable fields even when the
        // version is the same.
        if (now.version() != target.objectVersion() || !fingerprint(now).equals(target.sourceHash())) {
            throw AiProviderDomainException.conflict("原业务对象已变化，请重新读取并建立修订草稿");
        }
        // Permission is checked before the remote read and again after the comparison, so a
        // permission lost during the read still rejects the update.
        requireUpdate(type);
    }

    void requireUpdate(String type) {
        var user = LoginHelper.getUserId();
        var department = LoginHelper.getDeptId();
        // An anonymous caller or a non-positive user or department id is refused before any remote
        // lookup.
        if (!supported(type) || user == null || department == null || user <= 0 || department <= 0) {
            throw AiProviderDomainException.forbidden();
        }
        var permission = "WB_UPDATE_" + type;
        try {
            // The permission is WB_UPDATE_ followed by the type, e.g. WB_UPDATE_METRIC. Any
            // runtime failure in the lookup or the trust check falls through to the same forbidden
            // error as a refusal.
            if (AiWorkbenchAuthorization.trusted(users.resolveAssetActor(user, department, permission), user, department, permission, Instant.now())) {
                return;
            }
        } catch (RuntimeException ignored) {
        }
        throw AiProviderDomainException.forbidden();
    }

    /**
     * Drafts without an update target skip this check. For the rest, each baseline key outside
     * editableFields must keep its baseline value under Objects.equals, so a non-editable key
     * missing from content only passes if its baseline value was null.
     */
    static void fields(AiBusinessDraftDomain.Draft draft, Map<String, Object> content) {
        var target = draft.updateTarget();
        if (target == null) {
            return;
        }
        for (var key : target.baselineContent().keySet()) {
            if (!target.editableFields().contains(key) && !Objects.equals(target.baselineContent().get(key), content.get(key))) {
                throw AiProviderDomainException.invalid("本次修订不允许修改字段：" + key);
            }
        }
        if ("LAKEHOUSE_LAYER".equals(draft.type())) {
            // These configuration entries are locked even when "configuration" itself is editable
            if (!(target.baselineContent().get("configuration") instanceof Map<?, ?> before)
                    || !(content.get("configuration") instanceof Map<?, ?> after)) {
                throw AiProviderDomainException.invalid("分层修订配置无效");
            }
            for (var key : List.of("layerType", "admissionVersion", "enabled")) {
                if (!Objects.equals(before.get(key), after.get(key))) {
                    throw AiProviderDomainException.invalid("本次修订不允许修改字段：" + key);
                }
            }
        }
    }

    String updatePermission(String type) {
        var permission = catalog.require(type).permission();
        // Drops the 7-character ":create" suffix and appends ":update", so "x:create" becomes
        // "x:update". Permissions with any other ending are returned unchanged.
        return permission.endsWith(":create") ? permission.substring(0, permission.length() - 7) + ":update" : permission;
    }
}
