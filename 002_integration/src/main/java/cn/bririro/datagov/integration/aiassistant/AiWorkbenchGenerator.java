/*
 * Builds AI-generated SQL draft candidates for a workbench session and runs the organization-rule,
 * knowledge-reference and object-reference checks around that generation. generate assembles a
 * JSON context from the published rule constraints, the actor's memory snapshot, the draft name
 * and SQL, resolved knowledge fragments, resolved object contexts and the last six turns, then
 * sends it through the OpenAI-compatible client. After the call it resolves the references again
 * and passes its memory and rule snapshots to unchanged, then validates any returned name and SQL.
 * The remaining methods expose the same rule and reference checks for callers to run before saving
 * or when references are added.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.WorkbenchKnowledgeDirectory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

@Component
@RequiredArgsConstructor
class AiWorkbenchGenerator {
  private final AiProviderRepository providers;
  private final OpenAiCompatibleClient client;
  private final ObjectMapper json;
  private final WorkbenchMemoryService memories;
  @Autowired private AiWorkbenchKnowledgeBridge knowledge;
  @Autowired private WorkbenchObjectContexts objectContexts;
  @Autowired WorkbenchRules rules;

  /**
   * Gathers the knowledge references of every turn, removes duplicates, and resolves them to
   * fragments (an empty list when there are none). The fragments go to rules.current under the
   * fixed "CODE_SQL" scope, and every rule check in this class starts here.
   */
  private WorkbenchRules.Checked constraints(AiWorkbenchDomain.Actor actor, AiWorkbenchDomain.Session s) {
    return rules.current(actor, "CODE_SQL", resolve(s.id(), s.turns().stream().flatMap(turn -> turn.knowledgeRefs().stream()).distinct().toList()));
  }

  /**
   * Validates the session's own name and SQL with the last argument true, as confirmRules does;
   * generate passes false instead.
   */
  WorkbenchRules.Checked prepareRules(AiWorkbenchDomain.Actor actor, AiWorkbenchDomain.Session before) {
    var checked = constraints(actor, before);
    rules.validate(checked, Map.of("name", before.name(), "sql", before.sql()), true);
    return checked;
  }

  /**
   * Recomputes the constraints instead of reusing a prepareRules result, so the intent's rules
   * binding is compared with the rules as they stand now. The intended name and SQL are validated,
   * not the session's.
   */
  void confirmRules(AiWorkbenchDomain.Actor actor, AiWorkbenchDomain.Session before,
      AiWorkbenchDomain.SaveIntent intent) {
    var current = constraints(actor, before);
    rules.confirmed(current, intent.rulesBinding());
    rules.validate(current, Map.of("name", intent.name(), "sql", intent.sql()), true);
  }

  /**
   * Unlike knowledge references, object references are not de-duplicated here.
   */
  private List<WorkbenchObjectContexts.Reference> objectReferences(AiWorkbenchDomain.Session session) {
    return session.turns().stream().flatMap(turn -> turn.objectRefs().stream()).toList();
  }

  void objectAccess(AiWorkbenchDomain.Session session) {
    var refs = objectReferences(session);
    if (!refs.isEmpty()) objectContexts.requireAccess(refs);
  }

  void ruleAccess(AiWorkbenchDomain.Actor actor, AiWorkbenchDomain.Session session) {
    var refs = session.turns().stream().flatMap(turn -> turn.ruleRefs().stream()).distinct().toList();
    if (!refs.isEmpty()) {
      rules.requireEvidence(actor, "CODE_SQL", refs,
          resolve(session.id(), session.turns().stream().flatMap(turn -> turn.knowledgeRefs().stream())
              .distinct().toList()));
    }
  }

  /**
   * The resolved list is discarded, so this method only runs the resolution for its effects.
   */
  void addedObjects(AiWorkbenchDomain.Session session,
      List<WorkbenchObjectContexts.Reference> added) {
    resolveObjects(session, added);
  }

  private List<WorkbenchObjectContexts.Resolved> resolveObjects(AiWorkbenchDomain.Session session,
      List<WorkbenchObjectContexts.Reference> added) {
    // Resolution is skipped when the combined references come out empty.
    var refs = WorkbenchObjectContexts.effective(objectReferences(session), added);
    return refs.isEmpty() ? List.of() : objectContexts.resolve(refs);
  }

  void references(AiWorkbenchDomain.Session session) {
    resolve(session.id(), session.turns().stream().flatMap(turn -> turn.knowledgeRefs().stream())
        .distinct().toList());
  }

  /**
   * The LinkedHashSet keeps first-seen order and drops duplicates: turn references [A, B] plus
   * added [B, C] resolve as [A, B, C].
   */
  void addedReferences(AiWorkbenchDomain.Session session, List<AiWorkbenchKnowledgeBridge.Reference> added) {
    var refs = new LinkedHashSet<AiWorkbenchKnowledgeBridge.Reference>();
    session.turns().forEach(turn -> refs.addAll(turn.knowledgeRefs()));
    refs.addAll(added);
    resolve(session.id(), List.copyOf(refs));
  }

  /**
   * An empty list short-circuits the remote knowledge call.
   */
  private List<WorkbenchKnowledgeDirectory.Fragment> resolve(String sessionId,
      List<AiWorkbenchKnowledgeBridge.Reference> refs) {
    return refs.isEmpty() ? List.of() : knowledge.resolve(sessionId, refs);
  }

  /**
   * Reports the provider as usable only if it exists, is enabled, has a secret ref and is of type
   * OPENAI_COMPATIBLE. The model is reported even when the provider is unusable, and is null only
   * when no provider exists.
   */
  AiWorkbenchDomain.Capability capability() {
    AiProviderRecord p = providers.current().orElse(null);
    return new AiWorkbenchDomain.Capability(p != null && p.enabled() && p.secretRef() != null
        && "OPENAI_COMPATIBLE".equals(p.providerType()), p == null ? null : p.model());
  }

  AiWorkbenchDomain.Candidate generate(AiWorkbenchDomain.Actor actor, AiWorkbenchDomain.Session s) {
    AiProviderRecord p = providers.current().orElse(null);
    // A missing or disabled provider yields DISABLED, while a misconfigured enabled one yields
    // FAILED.
    if (p == null || !p.enabled()) {
      return AiWorkbenchDomain.Candidate.unavailable("DISABLED", "AI_DISABLED");
    }
    if (p.secretRef() == null || !"OPENAI_COMPATIBLE".equals(p.providerType())) {
      return AiWorkbenchDomain.Candidate.unavailable("FAILED", "AI_PROVIDER_UNAVAILABLE");
    }

    ObjectNode context = json.createObjectNode();
    var current = constraints(actor, s);
    // Validates the rules themselves with no draft values before anything is sent to the model.
    rules.validate(current, Map.of(), false);
    context.set("publishedConstraints", json.valueToTree(rules.modelContext(current)));
    var memory = memories.snapshot(actor);
    // Memory entries are sent only when memory is enabled, under a key marking them as preferences
    // rather than authorization.
    if (memory.enabled()) context.set("personalPreferencesNotAuthorization",
        json.valueToTree(memory.entries()));
    context.put("currentDraftName", s.name());
    context.put("currentDraftSql", s.sql());
    context.set("selectedReferences", json.valueToTree(resolve(s.id(),
        s.turns().stream().flatMap(turn -> turn.knowledgeRefs().stream()).distinct().toList())));
    context.set("verifiedOriginalObjects", json.valueToTree(resolveObjects(s, List.of())));
    ArrayNode history = context.putArray("recentConversation");
    // Keeps at most the last six turns: with 9 turns it skips 3. Math.max stops the skip count
    // going negative when there are fewer turns, because Stream.skip throws on a negative count.
    s.turns().stream().skip(Math.max(0, s.turns().size() - 6)).forEach(turn -> {
      var item = history.addObject().put("user", turn.prompt());
      if (turn.answer() != null) item.put("assistant", turn.answer());
    });
    var result = client.completeWorkbench(actor.userId(), p, context.toString());
    // References are resolved again and the memory and rule snapshots are handed to unchanged
    // after the model call, so changes made while the call ran can be detected before a result is
    // returned.
    references(s);
    resolveObjects(s, List.of());
    memories.unchanged(actor, memory);
    rules.unchanged(actor, current);
    // Model output is checked only when both a name and SQL came back. A violation turns it into a
    // FAILED candidate with null name and SQL that still lists the rule references.
    if (result.name() != null && result.sql() != null) {
      try {
        rules.validate(current, Map.of("name", result.name(), "sql", result.sql()), false);
      } catch (AiProviderDomainException violation) {
        return new AiWorkbenchDomain.Candidate("FAILED", violation.getMessage(), null, null,
            "ORGANIZATION_RULE_VIOLATION", result.model(),
            current.rules().stream().map(rule -> rule.reference()).toList(), result.usage());
      }
    }
    return new AiWorkbenchDomain.Candidate(result.state(), result.answer(), result.name(),
        result.sql(), result.code(), result.model(),
        current.rules().stream().map(rule -> rule.reference()).toList(), result.usage());
  }
}
