/*
 * Groups the types exchanged for an AI provider probe: a request tied to an expected provider
 * version, a receipt recording state and timing, and explanation results built from fact keys and
 * text.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.time.Instant;
import java.util.List;

final class AiProviderProbeApi {

  private AiProviderProbeApi() {}

  enum State { IN_PROGRESS, SUCCEEDED, FAILED, NOT_RUN, UNKNOWN }

  record Request(String requestId, long expectedProviderVersion) {}
  record Receipt(String requestId, long providerVersion, State state, String code, Instant startedAt, Instant completedAt, Instant expiresAt, Long elapsedMillis, String fingerprint) {}
  record Explain(String fingerprint, String prompt) {}
  record Item(List<String> factKeys, String explanation) {}
  record Candidate(List<Item> items) {}
  record Result(String state, String code, String fingerprint, Candidate candidate) {}
}
