package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi;
import cn.bririro.datagov.integration.secret.SecretRef;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** 采集节点写命令的标准化校验与请求指纹计算。 */
public final class CollectionNodePolicy {
  /**
   * Letters and digits of any script plus dot, underscore, space and hyphen, 2 to 128 characters,
   * checked after trimming.
   */
  private static final Pattern NAME = Pattern.compile("[\\p{L}\\p{N}._ -]{2,128}");
  private static final Pattern CODE = Pattern.compile("[A-Za-z0-9._:-]{2,64}");
  /**
   * Any run of 1 to 128 non-whitespace characters, so a principal may hold symbols such as @ or /
   * but no inner spaces.
   */
  private static final Pattern PRINCIPAL = Pattern.compile("[^\\s]{1,128}");
  /**
   * Keys shorter than 16 characters are rejected, so short counters or plain words cannot serve as
   * idempotency keys.
   */
  private static final Pattern IDEMPOTENCY_KEY = Pattern.compile("[A-Za-z0-9._:-]{16,128}");
  private static final Pattern LABEL_KEY = Pattern.compile("[A-Za-z][A-Za-z0-9._-]{0,63}");
  /**
   * Checked after upper-casing, so the first character must be a letter and the whole key is 3 to
   * 64 characters.
   */
  private static final Pattern CAPABILITY_KEY = Pattern.compile("[A-Z][A-Z0-9_]{2,63}");
  private static final int MAX_PASSWORD_LENGTH = 4_096;
  /**
   * Used with matches(), so the leading and trailing .* make it a substring test: a keyword or
   * label key such as "dbPasswordHint" is rejected.
   */
  private static final Pattern SENSITIVE = Pattern.compile(
      ".*(password|passwd|pwd|secret|token|authorization|credential|private.?key|api.?key).*",
      Pattern.CASE_INSENSITIVE);
  /**
   * Finds keyword-value pairs such as "token: abc"; group 1 keeps the keyword so safeSummary can
   * redact only the value, while descriptions and label values containing a match are refused
   * outright.
   */
  private static final Pattern SENSITIVE_TEXT = Pattern.compile(
      "(?i)(password|passwd|pwd|token|secret|authorization|credential|private.?key|api.?key)\\s*[:=]\\s*[^,;\\s]+");

  private CollectionNodePolicy() {}

  /**
   * The actor's organization scope fills in when the command leaves it empty, and any other
   * explicit scope is forbidden. The secret reference comes from the caller rather than the
   * command and must parse as a SecretRef.
   */
  public static CollectionNodeApi.RegistrationCommand normalizeRegistration(
      CollectionNodeWriteCommand command,
      CollectionNodeActorProvider.Actor actor,
      String managedSecretRef) {
    if (command == null || command.declaredRole() == null) {
      throw CollectionNodeOperationException.validation("节点登记参数无效");
    }
    var orgScopeId = command.orgScopeId() == null
        ? actor.orgScopeId() : command.orgScopeId();
    if (orgScopeId != actor.orgScopeId()) {
      throw CollectionNodeOperationException.forbidden();
    }
    return new CollectionNodeApi.RegistrationCommand(
        normalizeName(command.name()), normalizeCode(command.clusterCode(), "集群编码无效"),
        normalizeEntryUrl(command.entryUrl()), command.declaredRole(),
        normalizePrincipal(command.servicePrincipal()), requireSecretRef(managedSecretRef),
        orgScopeId, safeLabels(command.labels()),
        normalizeDescription(command.description()));
  }

  /**
   * Unlike the API overload below, the secret reference is mandatory here, and a negative version
   * is rejected before any field is checked.
   */
  public static CollectionNodeApi.UpdateCommand normalizeUpdate(
      CollectionNodeWriteCommand command, String managedSecretRef) {
    if (command == null || command.version() < 0 || command.declaredRole() == null) {
      throw CollectionNodeOperationException.validation("节点编辑参数无效");
    }
    return new CollectionNodeApi.UpdateCommand(
        command.version(), normalizeName(command.name()),
        normalizeCode(command.clusterCode(), "集群编码无效"),
        normalizeEntryUrl(command.entryUrl()), command.declaredRole(),
        normalizePrincipal(command.servicePrincipal()), requireSecretRef(managedSecretRef),
        safeLabels(command.labels()), normalizeDescription(command.description()));
  }

  /**
   * Returns a copy of the password and wipes the command's own array, so the command cannot hand
   * out the password a second time.
   */
  public static char[] requireCreatePassword(CollectionNodeWriteCommand command) {
    return password(command, true);
  }

  /**
   * An absent or empty password yields an empty array instead of failing.
   */
  public static char[] optionalUpdatePassword(CollectionNodeWriteCommand command) {
    return password(command, false);
  }

  /**
   * Fingerprints the raw, unnormalized input, so "node-a" and " node-a " give different hashes.
   * The password is left out, and the constant CREDENTIAL_CREATE marks that a new credential
   * belongs to the request.
   */
  public static String createHash(CollectionNodeWriteCommand command,
      CollectionNodeActorProvider.Actor actor) {
    if (command == null || actor == null || command.declaredRole() == null) {
      throw CollectionNodeOperationException.validation("节点登记参数无效");
    }
    var orgScopeId = command.orgScopeId() == null ? actor.orgScopeId() : command.orgScopeId();
    return sha256(String.join("\u001f", nullToEmpty(command.name()),
        nullToEmpty(command.clusterCode()), nullToEmpty(command.entryUrl()),
        command.declaredRole().name(), nullToEmpty(command.servicePrincipal()),
        Long.toString(orgScopeId), canonical(command.labels()), nullToEmpty(command.description()),
        "CREDENTIAL_CREATE"));
  }

  /**
   * The last component is CREDENTIAL_ROTATE when a password was supplied and CREDENTIAL_KEEP
   * otherwise. The same edit with and without a new password therefore gives two distinct
   * fingerprints, while the password value never enters the hash.
   */
  public static String updateHash(long nodeId, CollectionNodeWriteCommand command) {
    if (command == null || command.declaredRole() == null) {
      throw CollectionNodeOperationException.validation("节点编辑参数无效");
    }
    return sha256(String.join("\u001f", Long.toString(nodeId), Long.toString(command.version()),
        nullToEmpty(command.name()), nullToEmpty(command.clusterCode()), nullToEmpty(command.entryUrl()),
        command.declaredRole().name(), nullToEmpty(command.servicePrincipal()),
        canonical(command.labels()), nullToEmpty(command.description()),
        command.passwordProvided() ? "CREDENTIAL_ROTATE" : "CREDENTIAL_KEEP"));
  }

  /** 标准化登记命令，校验组织范围与各字段格式。 */
  public static CollectionNodeApi.RegistrationCommand normalizeRegistration(
      CollectionNodeApi.RegistrationCommand command,
      CollectionNodeActorProvider.Actor actor) {
    if (command == null || command.declaredRole() == null) {
      throw CollectionNodeOperationException.validation("节点登记参数无效");
    }
    var orgScopeId = command.orgScopeId() == null ? actor.orgScopeId() : command.orgScopeId();
    if (orgScopeId != actor.orgScopeId()) {
      throw CollectionNodeOperationException.forbidden();
    }
    // Here the secret reference is taken from the command and is required, whereas the update path
    // below accepts a blank one.
    var secretRef = requireSecretRef(command.secretRef());
    return new CollectionNodeApi.RegistrationCommand(
        normalizeName(command.name()), normalizeCode(command.clusterCode(), "集群编码无效"),
        normalizeEntryUrl(command.entryUrl()), command.declaredRole(),
        normalizePrincipal(command.servicePrincipal()), secretRef, orgScopeId,
        safeLabels(command.labels()), normalizeDescription(command.description()));
  }

  public static CollectionNodeApi.UpdateCommand normalizeUpdate(
      CollectionNodeApi.UpdateCommand command) {
    if (command == null || command.version() < 0 || command.declaredRole() == null) {
      throw CollectionNodeOperationException.validation("节点编辑参数无效");
    }
    // A blank or missing reference becomes null instead of failing, so an update may omit it; a
    // non-blank one must still parse as a SecretRef.
    var secretRef = command.secretRef() == null || command.secretRef().isBlank()
        ? null : requireSecretRef(command.secretRef());
    return new CollectionNodeApi.UpdateCommand(command.version(),
        normalizeName(command.name()), normalizeCode(command.clusterCode(), "集群编码无效"),
        normalizeEntryUrl(command.entryUrl()), command.declaredRole(),
        normalizePrincipal(command.servicePrincipal()), secretRef, safeLabels(command.labels()),
        normalizeDescription(command.description()));
  }

  /**
   * Only the version and the presence of a status are checked; the command itself is returned
   * unchanged.
   */
  public static CollectionNodeApi.PlatformStatusCommand normalizeStatus(
      CollectionNodeApi.PlatformStatusCommand command) {
    if (command == null || command.version() < 0 || command.status() == null) {
      throw CollectionNodeOperationException.validation("平台状态参数无效");
    }
    return command;
  }

  public static CollectionNodeApi.RefreshCommand normalizeRefresh(
      CollectionNodeApi.RefreshCommand command) {
    if (command == null || command.version() < 0) {
      throw CollectionNodeOperationException.validation("刷新参数无效");
    }
    return command;
  }

  public static CollectionNodeApi.AuthorizationCommand normalizeAuthorization(
      CollectionNodeApi.AuthorizationCommand command,
      CollectionNodeActorProvider.Actor actor) {
    // The scope must equal the actor's exactly, with no fallback when it is missing as in
    // registration, and at least one non-null action is required.
    if (command == null || command.version() < 0 || command.roleId() <= 0
        || command.orgScopeId() != actor.orgScopeId() || command.actions() == null
        || command.actions().isEmpty() || command.status() == null
        || command.actions().contains(null)) {
      throw CollectionNodeOperationException.validation("平台授权参数无效");
    }
    // A blank key becomes null; otherwise it is trimmed and upper-cased, so " read_data " becomes
    // "READ_DATA" before the pattern check.
    var capabilityKey = command.capabilityKey() == null || command.capabilityKey().isBlank()
        ? null : command.capabilityKey().trim().toUpperCase(Locale.ROOT);
    if (capabilityKey != null && !CAPABILITY_KEY.matcher(capabilityKey).matches()) {
      throw CollectionNodeOperationException.validation("能力标识无效");
    }
    // The actions are copied into an immutable set so later changes to the caller's set do not
    // alter the normalized command.
    return new CollectionNodeApi.AuthorizationCommand(command.version(), command.roleId(),
        command.orgScopeId(), capabilityKey, SetCopy.copy(command.actions()), command.status());
  }

  /**
   * Returned unchanged when valid; there is no trimming, so surrounding spaces make the key
   * invalid.
   */
  public static String requireIdempotencyKey(String key) {
    if (key == null || !IDEMPOTENCY_KEY.matcher(key).matches()) {
      throw CollectionNodeOperationException.validation("幂等键格式无效");
    }
    return key;
  }

  /**
   * Blank input means no filter and returns null. A keyword over 64 characters after trimming, or
   * one containing a sensitive word, is rejected rather than silently dropped.
   */
  public static String normalizeKeyword(String keyword) {
    if (keyword == null || keyword.isBlank()) {
      return null;
    }
    var normalized = keyword.trim();
    if (normalized.length() > 64 || SENSITIVE.matcher(normalized).matches()) {
      throw CollectionNodeOperationException.validation("查询关键字无效");
    }
    return normalized;
  }

  /**
   * Pages start at 1; zero or negative values become 1.
   */
  public static int boundedPage(int value) {
    return Math.max(1, value);
  }

  /**
   * Clamps into 1..100: 0 becomes 1, 250 becomes 100, 20 stays 20.
   */
  public static int boundedPageSize(int value) {
    return Math.max(1, Math.min(100, value));
  }

  /**
   * Expects an already normalized command, since only the description gets null handling. Labels
   * go through canonical, so their order does not change the hash.
   */
  public static String registrationHash(CollectionNodeApi.RegistrationCommand command) {
    return sha256(String.join("\u001f", command.name(), command.clusterCode(), command.entryUrl(),
        command.declaredRole().name(), command.servicePrincipal(), command.secretRef(),
        Long.toString(command.orgScopeId()), canonical(command.labels()),
        nullToEmpty(command.description())));
  }

  /**
   * A null secret reference hashes as an empty string.
   */
  public static String updateHash(long nodeId, CollectionNodeApi.UpdateCommand command) {
    return sha256(String.join("\u001f", Long.toString(nodeId), Long.toString(command.version()),
        command.name(), command.clusterCode(), command.entryUrl(),
        command.declaredRole().name(), command.servicePrincipal(),
        nullToEmpty(command.secretRef()), canonical(command.labels()),
        nullToEmpty(command.description())));
  }

  public static String statusHash(long nodeId, CollectionNodeApi.PlatformStatusCommand command) {
    return sha256(nodeId + "\u001f" + command.version() + "\u001f" + command.status());
  }

  public static String refreshHash(long nodeId, CollectionNodeApi.RefreshCommand command) {
    return sha256(nodeId + "\u001f" + command.version() + "\u001fREFRESH");
  }

  /**
   * This hash validates its own inputs: node ids must be positive and versions non-negative.
   */
  public static String deleteHash(long nodeId, long version) {
    if (nodeId <= 0 || version < 0) {
      throw CollectionNodeOperationException.validation("节点删除参数无效");
    }
    return sha256(nodeId + "\u001f" + version + "\u001fDELETE");
  }

  public static String authorizationHash(long nodeId,
      CollectionNodeApi.AuthorizationCommand command) {
    // Action names are sorted before joining, so the same set hashes identically whatever its
    // iteration order; for example, {WRITE, READ} contributes "[READ, WRITE]".
    return sha256(String.join("\u001f", Long.toString(nodeId), Long.toString(command.version()),
        Long.toString(command.roleId()), Long.toString(command.orgScopeId()),
        nullToEmpty(command.capabilityKey()), command.actions().stream()
            .map(Enum::name).sorted().toList().toString(),
        command.status().name()));
  }

  /**
   * Redacts the value after each sensitive keyword and normalizes the separator, so "Token:
   * abc123, ok" becomes "Token=[REDACTED], ok". The result is then cut to at most 512 characters,
   * and blank input gives null.
   */
  public static String safeSummary(String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    var redacted = SENSITIVE_TEXT.matcher(value).replaceAll("$1=[REDACTED]");
    return redacted.substring(0, Math.min(512, redacted.length()));
  }

  private static String normalizeEntryUrl(String value) {
    if (value == null || value.isBlank() || value.length() > 512) {
      throw CollectionNodeOperationException.validation("节点入口无效");
    }
    try {
      // normalize() resolves dot segments first, so a path such as "/a/.." collapses to "/" and
      // passes the root-path check.
      var uri = new URI(value.trim()).normalize();
      var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      // A missing port is reported as -1 and passes; only explicit ports are range-checked.
      if (!("http".equals(scheme) || "https".equals(scheme)) || uri.getHost() == null
          || uri.getUserInfo() != null || uri.getQuery() != null
          || uri.getFragment() != null
          || uri.getPort() != -1 && (uri.getPort() < 1 || uri.getPort() > 65_535)) {
        throw CollectionNodeOperationException.validation("节点入口无效");
      }
      var path = uri.getPath();
      if (path != null && !path.isBlank() && !"/".equals(path)) {
        throw CollectionNodeOperationException.validation("节点入口仅允许服务根路径");
      }
      return new URI(scheme, null, uri.getHost().toLowerCase(Locale.ROOT),
          uri.getPort(), null, null, null).toString();
    } catch (URISyntaxException exception) {
      throw CollectionNodeOperationException.validation("节点入口无效");
    }
  }

  /**
   * Any runtime failure from SecretRef becomes a validation error whose message does not include
   * the rejected value.
   */
  private static String requireSecretRef(String value) {
    try {
      return new SecretRef(value).value();
    } catch (RuntimeException exception) {
      throw CollectionNodeOperationException.validation("节点访问凭据配置无效");
    }
  }

  /**
   * The finally block zeroes the caller's array on every path, including validation failures, so
   * only the returned clone still holds the password. Control characters such as newline or NUL
   * are refused.
   */
  private static char[] password(CollectionNodeWriteCommand command, boolean required) {
    var supplied = command == null ? null : command.password();
    try {
      if (supplied == null || supplied.length == 0) {
        if (required) {
          throw CollectionNodeOperationException.validation("节点访问密码必填");
        }
        // Each optional call returns a fresh empty array, never null.
        return new char[0];
      }
      if (supplied.length > MAX_PASSWORD_LENGTH || containsControl(supplied)) {
        throw CollectionNodeOperationException.validation("节点访问密码格式无效");
      }
      return supplied.clone();
    } finally {
      if (supplied != null) {
        Arrays.fill(supplied, '\0');
      }
    }
  }

  private static boolean containsControl(char[] value) {
    for (var item : value) {
      if (Character.isISOControl(item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The value is trimmed before matching and returned trimmed, so "  Node A  " is stored as "Node
   * A".
   */
  private static String normalizeName(String value) {
    if (value == null || !NAME.matcher(value.trim()).matches()) {
      throw CollectionNodeOperationException.validation("节点名称无效");
    }
    return value.trim();
  }

  private static String normalizePrincipal(String value) {
    if (value == null || !PRINCIPAL.matcher(value.trim()).matches()) {
      throw CollectionNodeOperationException.validation("服务主体无效");
    }
    return value.trim();
  }

  private static String normalizeCode(String value, String message) {
    if (value == null || !CODE.matcher(value.trim()).matches()) {
      throw CollectionNodeOperationException.validation(message);
    }
    return value.trim();
  }

  /**
   * Returns null for blank input. Text containing a sensitive key-value pair is rejected here
   * instead of being redacted as in safeSummary.
   */
  private static String normalizeDescription(String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    var normalized = value.trim();
    if (normalized.length() > 500 || SENSITIVE_TEXT.matcher(normalized).find()) {
      throw CollectionNodeOperationException.validation("备注无效");
    }
    return normalized;
  }

  /**
   * Allows at most 20 entries. Keys are not trimmed and must match LABEL_KEY without sensitive
   * words, while values are length-checked before trimming and stored trimmed. One bad entry
   * rejects the whole map.
   */
  private static Map<String, String> safeLabels(Map<String, String> labels) {
    if (labels == null || labels.isEmpty()) {
      return Map.of();
    }
    if (labels.size() > 20) {
      throw CollectionNodeOperationException.validation("标签最多20项");
    }
    var safe = new TreeMap<String, String>();
    labels.forEach((key, value) -> {
      if (key == null || !LABEL_KEY.matcher(key).matches()
          || SENSITIVE.matcher(key).matches() || value == null || value.isBlank()
          || value.length() > 128 || SENSITIVE_TEXT.matcher(value).find()) {
        throw CollectionNodeOperationException.validation("标签格式无效");
      }
      safe.put(key, value.trim());
    });
    return Map.copyOf(safe);
  }

  private static String canonical(Map<String, String> values) {
    if (values == null || values.isEmpty()) {
      return "";
    }
    var result = new StringBuilder();
    new TreeMap<>(values).forEach((key, value) ->
        result.append(key).append('=').append(value).append('\u001e'));
    return result.toString();
  }

  /**
   * Returns 64 lower-case hex characters; the exception path is reached only if the runtime lacks
   * SHA-256.
   */
  private static String sha256(String value) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException exception) {
      throw new IllegalStateException("SHA-256不可用", exception);
    }
  }

  private static String nullToEmpty(String value) {
    return value == null ? "" : value;
  }

  /**
   * Wraps Set.copyOf, which yields an unmodifiable set.
   */
  private static final class SetCopy {
    private static <T> Set<T> copy(Set<T> values) {
      return Set.copyOf(values);
    }
  }
}
