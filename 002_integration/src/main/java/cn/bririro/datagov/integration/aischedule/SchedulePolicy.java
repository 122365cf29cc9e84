/*
 * Validates and normalizes schedule definitions, computes upcoming fire times, fills prompt
 * templates and estimates a reservation amount. normalize checks every field, accepts only
 * template variables that resolve against the cleaned parameter map, then calls next to confirm a
 * future firing inside the validity window and a 60-second minimum gap. render later substitutes
 * exactly the variables normalize accepted. hash digests the JSON form after pruning so equivalent
 * definitions compare equal.
 */
package cn.bririro.datagov.integration.aischedule;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

@Component
class SchedulePolicy {
  /**
   * Matches ${name}, where the name starts with a letter or underscore, is at most 64 characters,
   * and may contain dots so forms like param.region match.
   */
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_.]{0,63})}");
  private final JsonMapper mapper;

  SchedulePolicy(JsonMapper mapper) {
    this.mapper = mapper;
  }

  String id(String value) {
    try {
      // Only the canonical lowercase form passes, because parsing and re-printing must return the
      // input unchanged; uppercase or unpadded forms such as 1-1-1-1-1 are rejected.
      if (value == null || !java.util.UUID.fromString(value).toString().equals(value)) {
        throw new IllegalArgumentException();
      }
      return value;
    } catch (IllegalArgumentException e) {
      throw ScheduleException.invalid("计划或运行ID无效");
    }
  }

  String key(String value) {
    if (value == null || !value.matches("[A-Za-z0-9_-]{8,100}")) {
      throw ScheduleException.invalid("幂等键无效");
    }
    return value;
  }

  long version(Long value) {
    if (value == null || value < 0) {
      throw ScheduleException.invalid("版本无效");
    }
    return value;
  }

  String hash(Object value) {
    try {
      // The value becomes a JSON tree, is pruned, serialized and SHA-256 digested into 64
      // lowercase hex characters; any failure surfaces as IllegalStateException.
      var tree = mapper.valueToTree(value);
      legacyShape(tree);
      return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(mapper.writeValueAsString(tree).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  // Drops a null cadence and empty inputs from definition objects before hashing.
  private void legacyShape(tools.jackson.databind.JsonNode node) {
    // Only objects with all three of promptTemplate, trigger and mode are pruned, so a null
    // cadence or empty inputs hashes the same as an absent field.
    if (node instanceof tools.jackson.databind.node.ObjectNode object && object.has("promptTemplate") && object.has("trigger") && object.has("mode")) {
      if (object.has("cadence") && object.get("cadence").isNull()) object.remove("cadence");
      if (object.has("inputs") && object.get("inputs").isArray() && object.get("inputs").isEmpty()) object.remove("inputs");
    }
    if (node.isContainer()) for (var child : node) legacyShape(child);
  }

  ScheduleApi.Definition normalize(ScheduleApi.Definition d, Instant now) {
    if (d == null) throw ScheduleException.invalid("计划配置不能为空");
    var name = text(d.name(), 100, "名称");
    var description = optional(d.description(), 2000);
    var prompt = text(d.promptTemplate(), 4000, "任务模板");
    if (d.mode() == null || d.trigger() == null || !java.util.Set.of("TEMPLATE", "MODEL").contains(d.mode()) || !java.util.Set.of("MANUAL", "ONCE", "CRON", "CALENDAR", "INTERVAL").contains(d.trigger()))
      throw ScheduleException.invalid("执行模式或触发方式无效");
    if (d.misfirePolicy() == null || !java.util.Set.of("SKIP", "RUN_ONCE").contains(d.misfirePolicy())) throw ScheduleException.invalid("遗漏触发策略无效");
    // A null timezone also lands here, because ZoneId.of throws a runtime exception for it.
    try { ZoneId.of(d.timezone()); } catch (RuntimeException e) { throw ScheduleException.invalid("时区无效"); }
    if (d.validFrom() != null && d.validUntil() != null && !d.validUntil().isAfter(d.validFrom())) throw ScheduleException.invalid("有效期结束需晚于开始");
    if (d.validUntil() != null && !d.validUntil().isAfter(now)) throw ScheduleException.invalid("计划有效期已过期");
    if (d.maxTokens() < 1 || d.maxTokens() > 2048 || d.totalTokenBudget() < 1 || d.totalTokenBudget() > 10_000_000 || d.maximumRuns() < 1 || d.maximumRuns() > 10_000 || d.timeoutSeconds() < 5 || d.timeoutSeconds() > 90)
      throw ScheduleException.invalid("输出预算、总预算、次数或超时无效");
    var parameters = d.parameters() == null ? Map.<String,String>of() : d.parameters();
    if (parameters.size() > 20) throw ScheduleException.invalid("最多20个参数");
    var clean = new TreeMap<String,String>();
    // The TreeMap sorts keys so the result is order-independent; values are trimmed and blank
    // values rejected.
    parameters.forEach((k,v) -> { if (k == null || !k.matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) throw ScheduleException.invalid("参数名无效"); clean.put(k, text(v, 500, "参数值")); });
    var refs = d.knowledge() == null ? List.<ScheduleApi.KnowledgeRef>of() : d.knowledge();
    if (refs.size() > 10) throw ScheduleException.invalid("最多10个知识片段");
    var identities = new java.util.HashSet<String>();
    for (var ref : refs) {
      if (ref == null || ref.version() < 0 || ref.fragmentId() < 1 || ref.fragmentId() > 100 || ref.hash() == null || !ref.hash().matches("[a-f0-9]{64}")) throw ScheduleException.invalid("知识引用无效");
      id(ref.id());
      // References are unique by id, version and fragment together, so one id may appear with
      // different versions.
      if (!identities.add(ref.id() + ":" + ref.version() + ":" + ref.fragmentId())) throw ScheduleException.invalid("知识引用重复");
    }
    var matcher = VARIABLE.matcher(prompt);
    while (matcher.find()) {
      var variable = matcher.group(1);
      // A param.x variable must name a cleaned parameter; since parameter names exclude dots,
      // param.a.b always fails.
      if (!java.util.Set.of("date", "datetime", "schedule_name").contains(variable) && (!variable.startsWith("param.") || !clean.containsKey(variable.substring(6)))) throw ScheduleException.invalid("模板包含未定义变量：" + variable);
    }
    // Leftover ${ after stripping valid matches means a malformed reference, such as ${1x} or an
    // unclosed brace.
    if (VARIABLE.matcher(prompt).replaceAll("").contains("${")) throw ScheduleException.invalid("模板变量格式无效");
    var cron = d.cron() == null ? "" : d.cron().trim();
    if (cron.length() > 100) throw ScheduleException.invalid("cron过长");
    var normalized = new ScheduleApi.Definition(name, description, d.mode(), d.trigger(), d.timezone(), d.misfirePolicy(), cron, d.onceAt(),
        d.validFrom(), d.validUntil(), prompt, Collections.unmodifiableMap(clean), List.copyOf(refs), d.maxTokens(), d.totalTokenBudget(), d.maximumRuns(), d.timeoutSeconds(), ScheduleCadence.normalize(d.trigger(), d.cadence()), ScheduleInputs.normalize(d.inputs()));
    // The ONCE check runs on the built definition so it sees the original onceAt, which
    // normalization keeps unchanged.
    if (d.trigger().equals("ONCE") && (d.onceAt() == null || !d.onceAt().isAfter(now))) throw ScheduleException.invalid("单次触发时间必须晚于当前时间");
    if (!d.trigger().equals("MANUAL")) {
      var upcoming = next(normalized, now, 5);
      if (upcoming.isEmpty()) throw ScheduleException.invalid("有效期内没有未来触发时间");
      for (int i = 1; i < upcoming.size(); i++) if (Duration.between(upcoming.get(i - 1), upcoming.get(i)).getSeconds() < 60) throw ScheduleException.invalid("周期任务最短间隔为60秒");
    }
    return normalized;
  }

  List<Instant> next(ScheduleApi.Definition d, Instant after, int count) {
    if (d.trigger().equals("MANUAL")) return List.of();
    if (java.util.Set.of("CALENDAR", "INTERVAL").contains(d.trigger())) return ScheduleCadence.next(d, after, count);
    // Stepping one nanosecond before validFrom lets a firing exactly at validFrom count, since
    // both cron.next and isAfter are strictly after.
    var base = d.validFrom() != null && d.validFrom().isAfter(after) ? d.validFrom().minusNanos(1) : after;
    // validUntil is exclusive: onceAt must fall strictly before it.
    if (d.trigger().equals("ONCE")) return d.onceAt() != null && d.onceAt().isAfter(base) && (d.validUntil() == null || d.onceAt().isBefore(d.validUntil())) ? List.of(d.onceAt()) : List.of();
    CronExpression cron;
    // Spring's CronExpression expects six fields, seconds first.
    try { cron = CronExpression.parse(d.cron()); } catch (RuntimeException e) { throw ScheduleException.invalid("cron格式无效，请使用秒 分 时 日 月 周六段表达式"); }
    var zone = ZoneId.of(d.timezone());
    var cursor = base.atZone(zone);
    var result = new java.util.ArrayList<Instant>();
    for (int i = 0; i < count; i++) {
      cursor = cron.next(cursor);
      if (cursor == null) break;
      var value = cursor.toInstant();
      // Stops at the first firing at or after validUntil, so the list may hold fewer than count
      // entries.
      if (d.validUntil() != null && !value.isBefore(d.validUntil())) break;
      result.add(value);
    }
    return List.copyOf(result);
  }

  String render(ScheduleApi.Definition d, Instant at) {
    var time = at.atZone(ZoneId.of(d.timezone()));
    var matcher = VARIABLE.matcher(d.promptTemplate());
    var output = new StringBuilder();
    while (matcher.find()) {
      var name = matcher.group(1);
      String value = switch (name) {
        case "date" -> time.toLocalDate().toString();
        // ZonedDateTime text includes the offset and the bracketed zone id.
        case "datetime" -> time.toString();
        case "schedule_name" -> d.name();
        // Relies on normalize having accepted only param.-prefixed names here, so substring(6)
        // yields the parameter key.
        default -> d.parameters().get(name.substring(6));
      };
      // quoteReplacement keeps $ and backslashes in values literal instead of treating them as
      // group references.
      matcher.appendReplacement(output, Matcher.quoteReplacement(value));
    }
    matcher.appendTail(output);
    return output.toString();
  }

  long reserve(ScheduleApi.Definition d, String prompt, String evidence) {
    // TEMPLATE mode reserves nothing; otherwise UTF-8 byte counts plus maxTokens plus 1024, e.g.
    // 1000 + 500 + 512 + 1024 = 3036.
    return d.mode().equals("TEMPLATE") ? 0 : prompt.getBytes(StandardCharsets.UTF_8).length + evidence.getBytes(StandardCharsets.UTF_8).length + d.maxTokens() + 1024L;
  }
  private String text(String value, int max, String label) {
    // The length limit is checked before trimming, so surrounding whitespace counts toward it.
    if (value == null || value.isBlank() || value.length() > max) throw ScheduleException.invalid(label + "不能为空或长度超限");
    return value.trim();
  }
  private String optional(String value, int max) {
    // A missing description becomes empty, and blank descriptions are allowed, unlike required
    // text.
    if (value == null) return "";
    if (value.length() > max) throw ScheduleException.invalid("描述过长");
    return value.trim();
  }
}
