/*
 * Validation rules for probe requests and ids, plus the mapping from a provider verification view
 * to a probe state and code. outcome reports NOT_RUN, SUCCEEDED or FAILED only when the view's
 * availability agrees with its code. Every other combination becomes UNKNOWN.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;

import java.util.Set;

final class AiProviderProbePolicy {
  private AiProviderProbePolicy() {
  }

  /**
   * These codes are accepted as NOT_RUN only when the view is unavailable.
   */
  static final Set<String> NOT_RUN = Set.of("AI_DISABLED",
      "AI_SECRET_MISSING", "AI_PROVIDER_UNSUPPORTED");

  static final Set<String> FAILURES = Set.of(
      "AI_RATE_LIMITED", "AI_PROVIDER_UNAVAILABLE", "AI_PROVIDER_TIMEOUT",
      "AI_PROVIDER_INTERRUPTED", "AI_RESPONSE_TOO_LARGE",
      "AI_RESPONSE_OUTER_JSON_INVALID", "AI_RESPONSE_CHOICES_INVALID",
      "AI_RESPONSE_FINISH_REASON_MISSING", "AI_RESPONSE_FINISH_LENGTH",
      "AI_RESPONSE_FINISH_UNSUPPORTED", "AI_RESPONSE_MESSAGE_INVALID",
      "AI_RESPONSE_CONTENT_MISSING", "AI_RESPONSE_CONTENT_INVALID",
      "AI_RESPONSE_CONTENT_EMPTY", "AI_RESPONSE_CONTENT_TOO_LARGE",
      "AI_RESPONSE_INNER_JSON_INVALID", "AI_RESPONSE_DRAFT_SCHEMA_INVALID",
      "AI_RESPONSE_OUTPUT_REJECTED", "AI_RESPONSE_SQL_REJECTED");

  static AiProviderProbeApi.Request request(
      AiProviderProbeApi.Request value) {
    // A version of 0 is accepted, and only negative versions fail.
    if (value == null || value.expectedProviderVersion() < 0) {
      throw invalid();
    }
    id(value.requestId());
    return value;
  }

  static String id(String value) {
    // The id must be lowercase hex in 8-4-4-4-12 groups, so uppercase letters or missing hyphens
    // fail.
    if (value == null || !value.matches(
        "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
      throw invalid();
    }
    AiWorkbenchDomain.id(value);
    return value;
  }

  record Outcome(AiProviderProbeApi.State state, String code) {
  }

  static Outcome outcome(AiProviderApi.VerifyView value) {
    if (value == null || value.code() == null) {
      return new Outcome(AiProviderProbeApi.State.UNKNOWN,
          "AI_PROBE_UNCONFIRMED");
    }
    if (!value.available() && NOT_RUN.contains(value.code())) {
      return new Outcome(AiProviderProbeApi.State.NOT_RUN, value.code());
    }
    // Success needs available, enabled and OK together, so OK with enabled false falls through to
    // UNKNOWN.
    if (value.available() && value.enabled() && "OK".equals(value.code())) {
      return new Outcome(AiProviderProbeApi.State.SUCCEEDED, "OK");
    }
    // A known failure code reported as available, for example AI_RATE_LIMITED with available true,
    // also ends as UNKNOWN.
    if (!value.available() && FAILURES.contains(value.code())) {
      return new Outcome(AiProviderProbeApi.State.FAILED, value.code());
    }
    return new Outcome(AiProviderProbeApi.State.UNKNOWN,
        "AI_PROBE_UNCONFIRMED");
  }

  static boolean hash(String value) {
    // The value must be exactly 64 lowercase hex characters.
    return value != null && value.matches("[0-9a-f]{64}");
  }

  static AiProviderDomainException invalid() {
    return AiProviderDomainException.invalid("验证引用或配置版本无效");
  }
}
