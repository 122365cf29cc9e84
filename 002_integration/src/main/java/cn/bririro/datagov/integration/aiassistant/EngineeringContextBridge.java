/*
 * Guards AI generation of eight engineering object types, from masking the model's input to
 * checking its output against a freshly read engineering context. requireGeneration checks
 * permission for the type. inspect and require read the current context from the remote directory
 * and bind it by its SHA-256. The model* methods strip concrete values such as fixtures,
 * locations, defaults, filter operands and execution options before data reaches the model.
 * validate puts the stripped values back from the baseline and overlays the candidate on the
 * baseline to check it, locally by type and then remotely. It then re-reads the context so that a
 * change made meanwhile fails the request. The class keeps no mutable state beyond its injected
 * collaborators.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.dataops.api.engineering.EngineeringContextDirectory;
import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

@Component
@RequiredArgsConstructor
class EngineeringContextBridge {
    /**
     * Types outside this set skip the engineering handling: requireGeneration returns, require
     * returns null, modelDraft returns the baseline unchanged, and inspect rejects them.
     */
    static final Set<String> TYPES = Set.of("DATA_TEST", "SCHEDULE", "UNIFIED_INGESTION",
            "BATCH_INGESTION", "LAKEHOUSE_LAYER", "VISUAL_DEVELOPMENT",
            "TRANSFORMATION", "TABLE_STRUCTURE");

    /**
     * With check=false, Dubbo does not require a provider at startup. Calls time out after 30
     * seconds and are not retried, so one remote failure becomes one conflict response.
     */
    @DubboReference(version = "1.0.0", check = false, timeout = 30000, retries = 0)
    private EngineeringContextDirectory directory;
    /**
     * This is the only final field, so Lombok's generated constructor takes just the mapper; the
     * two Dubbo references are filled in by field injection.
     */
    private final ObjectMapper json;
    /**
     * Resolves the acting user for the authorization check, with a 3-second timeout and no
     * retries.
     */
    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteUserService users;

    /**
     * Builds a purpose per type, for example "ENGINEERING_AI_SCHEDULE", and returns only when the
     * check reports trusted. A false result or any RuntimeException from the remote lookup or the
     * check ends in forbidden, so failing to verify denies generation.
     */
    void requireGeneration(AiWorkbenchDomain.Actor actor, String type) {
        if (!TYPES.contains(type)) return;
        String purpose = "ENGINEERING_AI_" + type;
        try {
            if (AiWorkbenchAuthorization.trusted(users.resolveAssetActor(actor.userId(),
                    actor.departmentId(), purpose), actor.userId(), actor.departmentId(), purpose,
                    Instant.now())) return;
        } catch (RuntimeException ignored) {}
        throw AiProviderDomainException.forbidden();
    }

    /**
     * Rejects a null selection or an unsupported type before any remote call. The returned context
     * must echo the same type, carry a 64-character lowercase hex hash, and have non-null facts
     * and sources. Any runtime failure inside the try, whether from the remote read or from these
     * shape checks, surfaces as one conflict asking the user to reselect.
     */
    EngineeringContextDirectory.Context inspect(EngineeringContextDirectory.Selection s) {
        if (s == null || !TYPES.contains(s.type())) throw invalid();
        try {
            EngineeringContextDirectory.Context c = directory.current(s);
            if (c == null || c.selection() == null || !s.type().equals(c.selection().type())
                    || c.contextSha256() == null || !c.contextSha256().matches("[0-9a-f]{64}")
                    || c.facts() == null || c.sources() == null) throw invalid();
            return c;
        } catch (RuntimeException denied) {
            throw AiProviderDomainException.conflict("工程依据当前不可读取，请重新选择并核对权限或版本");
        }
    }

    /**
     * A binding pairs a selection with the hash the user reviewed. Unsupported types yield null,
     * which matches validate's early return for a null context. Supported types must bring a
     * binding for the same type with a hash.
     */
    EngineeringContextDirectory.Context require(
            String type, EngineeringContextDirectory.Binding binding) {
        if (!TYPES.contains(type)) return null;
        if (binding == null || binding.selection() == null
                || !type.equals(binding.selection().type())
                || binding.contextSha256() == null) throw invalid();
        // Re-reads the context every time, so the hash comparison below is made against the
        // directory's current state and not against a cached copy.
        EngineeringContextDirectory.Context current = inspect(binding.selection());
        // A differing hash means the engineering basis changed after review; the request fails as
        // a conflict rather than generating against stale facts.
        if (!binding.contextSha256().equals(current.contextSha256())) {
            throw AiProviderDomainException.conflict("工程依据已变化，请重新核对后生成");
        }
        return current;
    }

    // Copy of the draft with concrete values removed before it is handed to the model.
    Map<String, Object> modelDraft(String type, Map<String, Object> baseline) {
        // This returns the caller's own map, not a copy, because unsupported types need no
        // masking.
        if (!TYPES.contains(type)) return baseline;
        // Masking works on a tree built from the baseline. The removals below change that tree,
        // and the caller's map stays as it was.
        JsonNode copy = json.valueToTree(baseline);
        // If configuration is absent, path gives a missing node and the instanceof test fails. The
        // draft is then converted back without any masking.
        JsonNode cfg = copy.path("configuration");
        if (cfg instanceof ObjectNode o) {
            // The fixture is dropped for every supported type; validate later accepts only an
            // unchanged fixture or one whose rows are an empty array.
            o.remove("fixture");
            if ("LAKEHOUSE_LAYER".equals(type)) o.remove("locationUri");
            if ("TABLE_STRUCTURE".equals(type)) o.remove("externalLocation");
            if ("VISUAL_DEVELOPMENT".equals(type)) maskVisualValues(o);
            if ("TRANSFORMATION".equals(type)) maskCleaningValues(o);
            if ("SCHEDULE".equals(type)) maskScheduleOptions(o);
            // Unified ingestion nests mappings under each item, while batch ingestion keeps a
            // single mappings array directly under configuration.
            if ("UNIFIED_INGESTION".equals(type)) for (JsonNode item : o.path("items"))
                for (JsonNode m : item.path("mappings")) if (m instanceof ObjectNode mm) {
                    mm.remove("defaultValue"); mm.remove("filterValues");
                }
            if ("BATCH_INGESTION".equals(type)) for (JsonNode m : o.path("mappings"))
                if (m instanceof ObjectNode mm) { mm.remove("defaultValue"); mm.remove("filterValues"); }
        }
        // The inferred TypeReference turns the masked tree back into a Map<String, Object> for the
        // caller.
        return json.convertValue(copy, new TypeReference<>() {});
    }

    /**
     * Only SCHEDULE contexts are changed. They come back as a JsonNode, and all others as the
     * original Context object, which is why the return type is Object.
     */
    Object modelContext(EngineeringContextDirectory.Context context) {
        if (!"SCHEDULE".equals(context.selection().type())) return context;
        JsonNode root = json.valueToTree(context);
        // Execution options are hidden from the model here and later reinstated on schedule nodes
        // by preserveScheduleOptions, which reads them from these same references.
        for (JsonNode reference : root.path("selection").path("references"))
            if (reference instanceof ObjectNode object) object.remove("executionOptions");
        return root;
    }

    /**
     * Used on both drafts and existing objects, so the model sees schedule nodes without their
     * execution options.
     */
    private static void maskScheduleOptions(JsonNode configuration) {
        for (JsonNode node : configuration.path("nodes"))
            if (node instanceof ObjectNode object) object.remove("executionOptions");
    }

    /**
     * Serializes the resolved objects and masks content.configuration of each one for five types.
     * DATA_TEST, UNIFIED_INGESTION and BATCH_INGESTION come back unmasked.
     */
    JsonNode modelObjects(String type, List<WorkbenchObjectContexts.Resolved> objects) {
        JsonNode values = json.valueToTree(objects);
        if (!"LAKEHOUSE_LAYER".equals(type) && !"VISUAL_DEVELOPMENT".equals(type)
                && !"TRANSFORMATION".equals(type) && !"TABLE_STRUCTURE".equals(type)
                && !"SCHEDULE".equals(type)) return values;
        for (JsonNode value : values) {
            JsonNode configuration = value.path("content").path("configuration");
            // Objects without an object-valued configuration are left as serialized.
            if (!(configuration instanceof ObjectNode object)) continue;
            if ("TABLE_STRUCTURE".equals(type)) object.remove("externalLocation");
            else if ("LAKEHOUSE_LAYER".equals(type)) object.remove("locationUri");
            else if ("TRANSFORMATION".equals(type)) maskCleaningValues(object);
            else if ("SCHEDULE".equals(type)) maskScheduleOptions(object);
            else maskVisualValues(object);
        }
        return values;
    }

    // Restores masked values from the baseline, merges the candidate over it and checks it against the context.
    Map<String, Object> validate(
            EngineeringContextDirectory.Context context,
            Map<String, Object> baseline,
            Map<String, Object> candidate) {
        // Without a context no checks run, and the candidate is returned exactly as received.
        if (context == null) return candidate;
        // c points into root, so removing or restoring values through c changes root. root is what
        // gets returned at the end.
        JsonNode root = json.valueToTree(candidate);
        JsonNode c = root.path("configuration");
        if (!c.isObject()) throw invalid();
        // A changed fixture is accepted only when its rows field is an empty array. For example,
        // {"rows": []} passes, but a changed fixture with rows [{...}] fails. The fixture is then
        // removed, so the merged view holds the baseline fixture and the returned candidate holds
        // none.
        if (c.has("fixture")) {
            if (!c.path("fixture").equals(json.valueToTree(baseline).path("configuration").path("fixture"))
                    && (!c.path("fixture").path("rows").isArray()
                    || !c.path("fixture").path("rows").isEmpty())) throw invalid();
            ((ObjectNode) c).remove("fixture");
        }
        // Filled further down as a shallow overlay of the candidate on the baseline. It is used
        // only for checking and never returned.
        ObjectNode merged = json.createObjectNode();
        JsonNode baselineConfiguration = json.valueToTree(baseline).path("configuration");
        // A changed externalLocation must be empty. It is then dropped from the candidate, so the
        // merged view carries the baseline location and validateTableStructure's equality check on
        // it holds.
        if ("TABLE_STRUCTURE".equals(context.selection().type()) && c.has("externalLocation")) {
            JsonNode location = c.path("externalLocation");
            if (!location.equals(baselineConfiguration.path("externalLocation"))) emptyOnly(location);
            ((ObjectNode) c).remove("externalLocation");
        }
        if ("LAKEHOUSE_LAYER".equals(context.selection().type()) && c.has("locationUri")) {
            JsonNode location = c.path("locationUri");
            // A lake-house location must be null or a string.
            if (!location.isNull() && !location.isString()) throw invalid();
            // A blank or null location counts as "not supplied". A non-blank value must equal the
            // baseline: "  " passes, but "abc" against a baseline of "xyz" fails.
            if (!location.isNull() && !location.asText().isBlank()
                    && !location.equals(baselineConfiguration.path("locationUri"))) throw invalid();
            ((ObjectNode) c).remove("locationUri");
        }
        if ("BATCH_INGESTION".equals(context.selection().type()) && c.has("mappings")) {
            // Restores masked mapping values in place before merging, so both the merged view and
            // the returned candidate carry the baseline values.
            preserveBatchValues(c.path("mappings"), baselineConfiguration.path("mappings"));
        }
        // Visual filters sit one level deeper, under configuration.configuration.filters, which
        // matches where maskVisualValues removed their operands.
        if ("VISUAL_DEVELOPMENT".equals(context.selection().type()) && c.has("configuration")) {
            preserveVisualValues(c.path("configuration").path("filters"),
                    baselineConfiguration.path("configuration").path("filters"));
        }
        if ("TRANSFORMATION".equals(context.selection().type()) && c.has("rules")) {
            preserveCleaningValues(context, c.path("rules"), baselineConfiguration.path("rules"));
        }
        if ("SCHEDULE".equals(context.selection().type()) && c.has("nodes")) {
            // Runs before the merge so that schedule nodes in both views carry the reference's
            // frozen execution options, which validateSchedule then requires.
            preserveScheduleOptions(context, c.path("nodes"));
        }
        // The overlay is shallow, top-level only: baseline {a:1, b:{x:1}} under candidate
        // {b:{y:2}} gives {a:1, b:{y:2}}. A nested object is replaced whole, not merged key by
        // key.
        if (baselineConfiguration.isObject()) baselineConfiguration.properties().forEach(
                entry -> merged.set(entry.getKey(), entry.getValue()));
        c.properties().forEach(entry -> merged.set(entry.getKey(), entry.getValue()));
        // Each type gets its own checks on the merged view; a type outside this switch is
        // rejected.
        switch (context.selection().type()) {
            case "DATA_TEST" -> validateTest(context, merged);
            case "SCHEDULE" -> validateSchedule(context, merged);
            case "UNIFIED_INGESTION" -> validateIngestion(context, merged);
            case "BATCH_INGESTION" -> validateBatch(context, baselineConfiguration, merged);
            case "LAKEHOUSE_LAYER" -> validateLayer(context, baselineConfiguration, merged);
            case "VISUAL_DEVELOPMENT" -> validateVisual(context, baselineConfiguration, merged);
            case "TRANSFORMATION" -> validateCleaning(context, baselineConfiguration, merged);
            case "TABLE_STRUCTURE" -> validateTableStructure(context, baselineConfiguration, merged);
            default -> throw invalid();
        }
        // Checks the hash again after all validation, including the remote calls. If the context
        // changed while validating, the result is a conflict instead of a candidate checked
        // against outdated facts.
        require(context.selection().type(), new EngineeringContextDirectory.Binding(
                context.selection(), context.contextSha256()));
        // Returns the candidate with masked values restored and fixture or location keys removed,
        // not the merged view.
        return json.convertValue(root, new TypeReference<>() {});
    }

    /**
     * Requires a table-structure selection, a target and exactly one source. Nine placement and
     * identity keys must equal the baseline, and the directory then judges the rest; any remote
     * runtime failure becomes a conflict.
     */
    private void validateTableStructure(
            EngineeringContextDirectory.Context context, JsonNode baseline, JsonNode candidate) {
        if (context.selection().tableStructure() == null || context.target() == null
                || context.sources().size() != 1) throw invalid();
        for (String key : List.of("objectType", "layerId", "storageResourceId",
                "storageSpaceId", "engineType", "storageFormat", "catalogName", "namespaceName",
                "externalLocation")) if (!baseline.path(key).equals(candidate.path(key))) throw invalid();
        try {
            directory.validateTableStructure(new EngineeringContextDirectory.Binding(
                    context.selection(), context.contextSha256()),
                    json.convertValue(candidate, new TypeReference<>() {}));
        } catch (RuntimeException failure) {
            throw AiProviderDomainException.conflict("表结构候选与当前来源或目标能力不匹配，请重新核对");
        }
    }

    /**
     * Removes the dictionary and default values of completion rules and the values of
     * dirty-isolation rules; preserveCleaningValues reinstates or clears them.
     */
    private void maskCleaningValues(JsonNode configuration) {
        for (JsonNode rule : configuration.path("rules").path("completionRules")) {
            if (rule instanceof ObjectNode node) {
                for (String key : List.of("defaultValue", "dictionary", "legalValues",
                        "dictionarySourceSystemRef")) node.remove(key);
            }
        }
        for (JsonNode rule : configuration.path("rules").path("dirtyIsolationRules"))
            if (rule instanceof ObjectNode node) node.remove("values");
    }

    /**
     * Each group must be an array with unique ruleCode values. asText gives "" for a missing code,
     * so two rules without codes collide and fail. A rule is tied to a baseline rule by code,
     * field and operation; more than one baseline match is rejected as ambiguous.
     */
    private void preserveCleaningValues(EngineeringContextDirectory.Context context,
                                        JsonNode proposed, JsonNode baseline) {
        if (!proposed.isObject() || !baseline.isObject()) throw invalid();
        for (String group : List.of("completionRules", "dirtyIsolationRules")) {
            JsonNode rules = proposed.path(group);
            if (!rules.isArray()) throw invalid();
            HashSet<String> identities = new HashSet<>();
            for (JsonNode rule : rules) {
                if (!(rule instanceof ObjectNode node) || !identities.add(
                        rule.path("ruleCode").asText())) throw invalid();
                // Completion rules name their action "operation" and dirty-isolation rules name it
                // "operator", so the match key differs by group.
                String operationField = "completionRules".equals(group) ? "operation" : "operator";
                JsonNode previousRule = null;
                for (JsonNode old : baseline.path(group)) {
                    if (old.path("ruleCode").equals(rule.path("ruleCode"))
                            && old.path("field").equals(rule.path("field"))
                            && old.path(operationField).equals(rule.path(operationField))) {
                        if (previousRule != null) throw invalid();
                        previousRule = old;
                    }
                }
                if ("dirtyIsolationRules".equals(group)) {
                    // Null tests need no values: the candidate must leave values empty, and the
                    // result is forced to an empty array. Every other operator needs a matching
                    // baseline rule, whose values are copied over.
                    if (Set.of("IS_NULL", "NOT_NULL").contains(rule.path("operator").asText())) {
                        emptyOnly(rule.path("values"));
                        node.set("values", json.createArrayNode());
                    } else {
                        if (previousRule == null) throw invalid();
                        preserveValue(node, previousRule, "values");
                    }
                    continue;
                }
                // Dictionary replacement may be a new rule. Its publication must be a
                // REFERENCE_PUBLICATION fact whose id equals dictionaryPublicationId, or the rule
                // fails. The candidate may not set a default or legal values. Any non-empty
                // dictionary must equal the matched baseline rule's dictionary; after these checks
                // all three are cleared.
                if ("DICTIONARY_REPLACE".equals(rule.path("operation").asText())) {
                    EngineeringContextDirectory.Fact publication = context.facts().stream()
                            .filter(fact -> "REFERENCE_PUBLICATION".equals(fact.kind())
                                    && fact.id().equals(rule.path("dictionaryPublicationId").asText()))
                            .findFirst().orElseThrow(EngineeringContextBridge::invalid);
                    emptyOnly(rule.path("defaultValue"));
                    emptyOnly(rule.path("legalValues"));
                    JsonNode dictionary = rule.path("dictionary");
                    if (!dictionary.isMissingNode() && !dictionary.isNull()
                            && (!dictionary.isObject() || !dictionary.isEmpty())
                            && (previousRule == null || !dictionary.equals(
                            previousRule.path("dictionary")))) throw invalid();
                    node.set("dictionary", json.createObjectNode());
                    node.putNull("defaultValue");
                    node.set("legalValues", json.createArrayNode());
                    // A version is optional, but when one is given it must equal the publication
                    // fact's version.
                    if (rule.hasNonNull("dictionaryVersion") && !publication.version().equals(
                            rule.path("dictionaryVersion").asText())) throw invalid();
                    // The expected hash is everything after the marker in the capability string.
                    // For "A;CONTENT_SHA256=abc" it is "abc"; without the marker the rule fails.
                    String marker = "CONTENT_SHA256=";
                    int hashOffset = publication.capability().indexOf(marker);
                    if (hashOffset < 0) throw invalid();
                    String expectedHash = publication.capability().substring(
                            hashOffset + marker.length());
                    // An absent, null or blank hash is accepted. Only a non-blank hash that
                    // differs from the publication's is rejected.
                    if (rule.hasNonNull("dictionaryContentSha256")
                            && !rule.path("dictionaryContentSha256").asText().isBlank()
                            && !expectedHash.equals(
                            rule.path("dictionaryContentSha256").asText())) throw invalid();
                    // Version, hash and label are checked above but never kept from the candidate;
                    // they are left null in the result.
                    node.putNull("dictionaryVersion");
                    node.putNull("dictionaryContentSha256");
                    node.putNull("dictionaryLabel");
                    // Source-to-standard mode needs an existing rule with the same publication and
                    // mode, because the source system reference is taken from that baseline rule
                    // and never from the model.
                    if ("SOURCE_TO_STANDARD".equals(
                            rule.path("dictionaryValueMode").asText())) {
                        if (previousRule == null || !previousRule.path(
                                "dictionaryPublicationId").equals(
                                rule.path("dictionaryPublicationId"))
                                || !previousRule.path("dictionaryValueMode").equals(
                                rule.path("dictionaryValueMode"))) throw invalid();
                        preserveValue(node, previousRule, "dictionarySourceSystemRef");
                    } else {
                        // In any other mode the source system reference must be empty and is
                        // cleared.
                        emptyOnly(rule.path("dictionarySourceSystemRef"));
                        node.putNull("dictionarySourceSystemRef");
                    }
                    continue;
                }
                // Non-dictionary completion rules must match a baseline rule, and all four masked
                // values come back from it, so the model cannot introduce new concrete values.
                if (previousRule == null) throw invalid();
                for (String key : List.of("defaultValue", "dictionary", "legalValues",
                        "dictionarySourceSystemRef")) preserveValue(node, previousRule, key);
            }
        }
    }

    // Accepts only missing, null, empty-string, empty-array or empty-object values.
    private void emptyOnly(JsonNode value) {
        // For example, "" passes but " " fails, because only an empty string counts. [] and {}
        // pass, while [1], 0 and false fail.
        if (!value.isMissingNode() && !value.isNull()
                && (!value.isString() || !value.asText().isEmpty())
                && ((!value.isArray() && !value.isObject()) || !value.isEmpty())) throw invalid();
    }

    /**
     * The candidate may repeat the baseline value or give an empty one; anything else is rejected.
     * Either way the result is a deep copy of the baseline value, so no nodes are shared between
     * trees, or the key is removed when the baseline lacks it.
     */
    private void preserveValue(ObjectNode target, JsonNode baseline, String key) {
        JsonNode candidateValue = target.path(key);
        JsonNode baselineValue = baseline.path(key);
        if (!candidateValue.equals(baselineValue)) emptyOnly(candidateValue);
        if (baselineValue.isMissingNode()) target.remove(key);
        else target.set(key, baselineValue.deepCopy());
    }

    /**
     * Requires a cleaning selection and a target. Source table, output table, version and status
     * must stay as in the baseline; the directory checks fields, publications and supported rules,
     * and a runtime failure becomes a conflict.
     */
    private void validateCleaning(EngineeringContextDirectory.Context context,
                                  JsonNode baseline, JsonNode candidate) {
        if (context.selection().cleaning() == null || context.target() == null) throw invalid();
        for (String key : List.of("sourceTableFileId", "outputTableFileId", "version", "status")) {
            if (!baseline.path(key).equals(candidate.path(key))) throw invalid();
        }
        try {
            directory.validateCleaning(new EngineeringContextDirectory.Binding(
                            context.selection(), context.contextSha256()),
                    json.convertValue(candidate, new TypeReference<>() {}));
        } catch (RuntimeException failure) {
            throw AiProviderDomainException.conflict(
                    "清洗候选与当前字段、发布版本或已支持规则不匹配，请重新核对");
        }
    }

    /**
     * Receives the outer configuration, so filters are read from
     * configuration.configuration.filters, matching preserveVisualValues.
     */
    private void maskVisualValues(JsonNode baseline) {
        for (JsonNode filter : baseline.path("configuration").path("filters")) {
            if (filter instanceof ObjectNode node) node.remove("operands");
        }
    }

    /**
     * Identifies each filter by field and operator, for example "amount:GT", and rejects repeats.
     * Null tests must carry no operands and get an empty array. Any other operator needs exactly
     * one baseline filter with non-empty operands. The candidate's operands must be missing, empty
     * or equal to that filter's, and the baseline copy is what remains, so new value filters
     * cannot be added.
     */
    private void preserveVisualValues(JsonNode proposed, JsonNode baseline) {
        if (!proposed.isArray() || !baseline.isArray()) throw invalid();
        HashSet<String> identities = new HashSet<>();
        for (JsonNode value : proposed) {
            if (!(value instanceof ObjectNode node) || !node.path("field").isString()
                    || !node.path("operator").isString()) throw invalid();
            String operator = node.path("operator").asText();
            String identity = node.path("field").asText() + ":" + operator;
            if (!identities.add(identity)) throw invalid();
            JsonNode operands = node.path("operands");
            if (!operands.isMissingNode() && !operands.isArray()) throw invalid();
            if (Set.of("IS_NULL", "IS_NOT_NULL").contains(operator)) {
                if (operands.isArray() && !operands.isEmpty()) throw invalid();
                node.set("operands", json.createArrayNode());
                continue;
            }
            JsonNode baselineValue = null;
            for (JsonNode old : baseline) {
                if (old.path("field").equals(node.path("field"))
                        && old.path("operator").equals(node.path("operator"))) {
                    if (baselineValue != null) throw invalid();
                    baselineValue = old;
                }
            }
            if (baselineValue == null || !baselineValue.path("operands").isArray()
                    || baselineValue.path("operands").isEmpty()) throw invalid();
            if (operands.isArray() && !operands.isEmpty() && !operands.equals(
                    baselineValue.path("operands"))) throw invalid();
            node.set("operands", baselineValue.path("operands").deepCopy());
        }
    }

    /**
     * Requires a visual selection, a target and exactly one source. The source, target, status and
     * version keys and the nested source and target objects are fixed to the baseline before the
     * directory validates the mapping.
     */
    private void validateVisual(EngineeringContextDirectory.Context context,
                                JsonNode baseline, JsonNode candidate) {
        if (context.selection().visual() == null || context.target() == null
                || context.sources().size() != 1) throw invalid();
        for (String key : List.of("sourceDataSourceId", "targetStorageResourceId",
                "targetStorageSpaceId", "status", "version")) {
            if (!baseline.path(key).equals(candidate.path(key))) throw invalid();
        }
        for (String key : List.of("sourceObject", "targetObject")) {
            if (!baseline.path("configuration").path(key).equals(
                    candidate.path("configuration").path(key))) throw invalid();
        }
        try {
            directory.validateVisual(new EngineeringContextDirectory.Binding(
                            context.selection(), context.contextSha256()),
                    json.convertValue(candidate, new TypeReference<>() {}));
        } catch (RuntimeException failure) {
            throw AiProviderDomainException.conflict("映射候选与当前字段或实现能力不匹配，请重新核对");
        }
    }

    /**
     * Every key that places or versions the layer, including the restored locationUri, must equal
     * the baseline, so only the remaining settings may change. The directory checks space,
     * upstream and admission constraints, and a failure becomes a conflict.
     */
    private void validateLayer(EngineeringContextDirectory.Context context,
                               JsonNode baseline, JsonNode candidate) {
        if (context.layer() == null || context.selection().layer() == null) throw invalid();
        for (String key : List.of("layerType", "storageResourceId", "storageSpaceId",
                "engineType", "storageFormat", "catalogName", "namespaceName",
                "locationUri", "externalDirectoryId", "enabled", "version",
                "admissionVersion")) {
            if (!baseline.path(key).equals(candidate.path(key))) throw invalid();
        }
        try {
            directory.validateLayer(new EngineeringContextDirectory.Binding(
                            context.selection(), context.contextSha256()),
                    json.convertValue(candidate, new TypeReference<>() {}));
        } catch (RuntimeException failure) {
            throw AiProviderDomainException.conflict("层级候选与当前空间、上游或准入约束不匹配，请重新核对");
        }
    }

    /**
     * Matches mappings to the baseline by source and target field. A missing baseline yields no
     * matches, so every mapping is treated as new. Default and filter values must be absent, null,
     * an empty array or equal to the baseline's. They are then replaced by the baseline's, or
     * removed when it has none.
     */
    private void preserveBatchValues(JsonNode proposed, JsonNode baseline) {
        if (!proposed.isArray()) throw invalid();
        for (JsonNode value : proposed) {
            if (!(value instanceof ObjectNode node)) throw invalid();
            JsonNode baselineValue = null;
            for (JsonNode old : baseline) {
                if (old.path("sourceField").equals(node.path("sourceField"))
                        && old.path("targetField").equals(node.path("targetField"))) {
                    if (baselineValue != null) throw invalid();
                    baselineValue = old;
                }
            }
            for (String key : List.of("defaultValue", "filterValues")) {
                JsonNode candidateValue = node.get(key);
                JsonNode previous = baselineValue == null ? null : baselineValue.get(key);
                // get returns null for an absent key, unlike path. An empty string defaultValue is
                // therefore rejected here, while emptyOnly would accept it.
                if (candidateValue != null && !candidateValue.isNull() && (!candidateValue.isArray()
                        || !candidateValue.isEmpty()) && !candidateValue.equals(previous)) throw invalid();
                if (previous == null) node.remove(key); else node.set(key, previous);
            }
            // Ensures filterValues is always present, as an empty array when nothing was restored.
            if (!node.has("filterValues")) node.set("filterValues", json.createArrayNode());
            // An existing mapping keeps the baseline operator. A new one may only use a null or
            // null-test operator, which needs no values that the model would have had to supply.
            if (baselineValue != null && baselineValue.has("filterOperator")) {
                node.set("filterOperator", baselineValue.get("filterOperator"));
            } else if (node.hasNonNull("filterOperator") && !Set.of("IS_NULL", "IS_NOT_NULL")
                    .contains(node.path("filterOperator").asText())) throw invalid();
        }
    }

    /**
     * Requires a batch selection, a target and exactly one source. Twelve connection and run
     * settings must equal the baseline.
     */
    private void validateBatch(EngineeringContextDirectory.Context context,
                               JsonNode baseline, JsonNode candidate) {
        EngineeringContextDirectory.BatchSelection item = context.selection().batch();
        if (item == null || context.target() == null || context.sources().size() != 1) throw invalid();
        for (String key : List.of("sourceRefId", "targetRefId", "sourceConnector",
                "targetConnector", "sourceObject", "targetObject", "mode",
                "incrementalField", "partitionField", "parallelism", "checkpointEnabled",
                "checkpointIntervalSeconds")) if (!baseline.path(key).equals(candidate.path(key))) throw invalid();
        // The candidate's ids, objects and target connector must also agree with what the
        // selection and target name, so the baseline cannot point somewhere else either.
        if (!item.sourceId().equals(candidate.path("sourceRefId").asText())
                || !item.resourceId().equals(candidate.path("targetRefId").asText())
                || !item.sourceObject().equals(candidate.path("sourceObject").asText())
                || !item.targetObject().equals(candidate.path("targetObject").asText())
                || !context.target().type().equals(candidate.path("targetConnector").asText()))
            throw invalid();
        try {
            directory.validateBatch(
                    new EngineeringContextDirectory.Binding(context.selection(), context.contextSha256()),
                    json.convertValue(candidate, new TypeReference<>() {}));
        } catch (RuntimeException failure) {
            throw AiProviderDomainException.conflict("批量映射与当前来源或目标不匹配，请重新核对");
        }
    }

    /**
     * Every assertion must refer to authorized facts and confirmed fields. SCHEMA compares each
     * expected field's normalized type and nullability, so BIGINT matches "LONG". RECONCILIATION
     * requires equal raw key types on both sides, so INT against BIGINT fails. BALANCE accepts
     * only LONG or DECIMAL fields. ROW_COUNT needs nothing, and any other type, including a
     * missing one, is rejected. No directory call follows.
     */
    private void validateTest(EngineeringContextDirectory.Context c, JsonNode configuration) {
        EngineeringContextDirectory.Fact main = target(c, configuration.path("target"));
        for (JsonNode assertion : configuration.path("assertions")) {
            switch (assertion.path("type").asText()) {
                case "SCHEMA" -> assertion.path("schema").path("fields").forEach(expected -> {
                    EngineeringContextDirectory.Field actual = field(main, expected.path("name").asText());
                    // A field whose nullability the context does not record is rejected, since the
                    // comparison cannot be made.
                    if (!valueType(actual.type()).equals(expected.path("valueType").asText())
                            || actual.nullable() == null
                            || actual.nullable() != expected.path("nullable").asBoolean()) throw invalid();
                });
                case "UNIQUE" -> assertion.path("unique").path("keyColumns")
                        .forEach(column -> field(main, column.asText()));
                case "RECONCILIATION" -> {
                    JsonNode node = assertion.path("reconciliation");
                    EngineeringContextDirectory.Fact left = target(c, node.path("leftTarget"));
                    EngineeringContextDirectory.Fact right = target(c, node.path("rightTarget"));
                    for (JsonNode key : node.path("keyColumns"))
                        if (!field(left, key.asText()).type().equals(field(right, key.asText()).type()))
                            throw invalid();
                }
                case "BALANCE" -> {
                    JsonNode node = assertion.path("balance");
                    EngineeringContextDirectory.Field left = field(target(c,
                            node.path("leftTarget")), node.path("leftField").asText());
                    EngineeringContextDirectory.Field right = field(target(c,
                            node.path("rightTarget")), node.path("rightField").asText());
                    if (!Set.of("LONG", "DECIMAL").contains(valueType(left.type()))
                            || !Set.of("LONG", "DECIMAL").contains(valueType(right.type())))
                        throw invalid();
                }
                case "ROW_COUNT" -> {}
                default -> throw invalid();
            }
        }
    }

    /**
     * Dependent nodes must name an authorized schedule other than the edited one. Condition nodes
     * are not checked. All other nodes need an authorized fact and a selection reference of their
     * type, and their options must equal the reference's frozen ones. Only dependent nodes may
     * carry a dependency.
     */
    private void validateSchedule(EngineeringContextDirectory.Context c, JsonNode configuration) {
        for (JsonNode node : configuration.path("nodes")) {
            String type = node.path("type").asText();
            if ("DEPENDENT".equals(type)) dependency(c, node.path("dependency"));
            else if (!"CONDITION".equals(type)) {
                fact(c, type, node.path("referenceId").asText());
                EngineeringContextDirectory.Reference reference = scheduleReference(c, node);
                JsonNode options = node.path("executionOptions");
                // Absent or null options are allowed only when the frozen options are empty;
                // otherwise they must match exactly.
                if (!options.isMissingNode() && !options.isNull()) {
                    if (!options.equals(json.valueToTree(reference.executionOptions()))) throw invalid();
                } else if (!reference.executionOptions().isEmpty()) throw invalid();
            }
            if (!"DEPENDENT".equals(type) && node.hasNonNull("dependency")) throw invalid();
        }
        for (JsonNode trigger : configuration.path("triggers")) {
            if ("DEPENDENT".equals(trigger.path("type").asText()))
                dependency(c, trigger.path("dependency"));
            if ("EVENT".equals(trigger.path("type").asText())) {
                // Event triggers must come from DATAOPS_SCHEDULE with a key like
                // "schedule.42.SUCCEEDED". The captured "42", 1 to 19 digits with no leading zero,
                // must be an authorized schedule other than the edited one.
                Matcher matcher = Pattern.compile("schedule\\.([1-9][0-9]{0,18})\\.SUCCEEDED")
                        .matcher(trigger.path("structuredKey").asText());
                if (!"DATAOPS_SCHEDULE".equals(trigger.path("eventSource").asText()) || !matcher.matches())
                    throw invalid();
                ObjectNode scheduleDependency = json.createObjectNode()
                        .put("scheduleId", matcher.group(1));
                dependency(c, scheduleDependency);
            }
        }
        // A directory rejection here is reported as invalid input, unlike the conflict used by the
        // other directory validations.
        try {
            directory.validateSchedule(new EngineeringContextDirectory.Binding(
                            c.selection(), c.contextSha256()),
                    json.convertValue(configuration, new TypeReference<>() {}));
        } catch (RuntimeException unavailable) {
            throw AiProviderDomainException.invalid("所选流程结构或任务配置不可采用，请核对节点、连线、执行参数及当前工程依据");
        }
    }

    /**
     * Finds the selection reference whose kind equals the node type and whose id equals its
     * referenceId; a node without one is rejected.
     */
    private EngineeringContextDirectory.Reference scheduleReference(
            EngineeringContextDirectory.Context context, JsonNode node) {
        String type = node.path("type").asText();
        String id = node.path("referenceId").asText();
        return context.selection().references().stream()
                .filter(reference -> type.equals(reference.kind()) && id.equals(reference.id()))
                .findFirst().orElseThrow(EngineeringContextBridge::invalid);
    }

    /**
     * Condition and dependent nodes are skipped. Every other node must have a selection reference.
     * A non-null candidate option set must equal the frozen one, and the node then gets the frozen
     * options, or none when they are empty, so the model can neither change nor add them.
     */
    private void preserveScheduleOptions(EngineeringContextDirectory.Context context,
                                         JsonNode nodes) {
        for (JsonNode node : nodes) {
            if (Set.of("CONDITION", "DEPENDENT").contains(node.path("type").asText())) continue;
            EngineeringContextDirectory.Reference reference = scheduleReference(context, node);
            JsonNode frozen = json.valueToTree(reference.executionOptions());
            if (node.hasNonNull("executionOptions") && !frozen.equals(node.path("executionOptions")))
                throw AiProviderDomainException.invalid(
                        "执行参数须沿用已明确选择的配置，模型不得更改或补填");
            if (node instanceof ObjectNode object) {
                if (reference.executionOptions().isEmpty()) object.remove("executionOptions");
                else object.set("executionOptions", frozen);
            }
        }
    }

    /**
     * The schedule must be an authorized fact and must not be the object being edited, which rules
     * out a schedule depending on itself.
     */
    private void dependency(EngineeringContextDirectory.Context c, JsonNode dependency) {
        String id = dependency.path("scheduleId").asText();
        fact(c, "SCHEDULE", id);
        if (c.selection().editedObject() != null && id.equals(c.selection().editedObject().id()))
            throw invalid();
    }

    /**
     * Target ids, type and versions must equal the context target. asLong(-1) turns a missing
     * version into -1, which fails unless the target's version is itself -1.
     */
    private void validateIngestion(EngineeringContextDirectory.Context c, JsonNode configuration) {
        EngineeringContextDirectory.Target target = c.target();
        if (target == null || !target.resourceId().equals(configuration.path("targetResourceId").asText())
                || !target.spaceId().equals(configuration.path("targetSpaceId").asText())
                || target.resourceVersion() != configuration.path("targetResourceVersion").asLong(-1)
                || target.spaceVersion() != configuration.path("targetSpaceVersion").asLong(-1)
                || !target.type().equals(configuration.path("targetType").asText())) throw invalid();
        HashSet<String> sources = new HashSet<>();
        // Each item must name a context source by id, database and table, with matching version,
        // name and fingerprint. Repeating a source key across items is rejected.
        for (JsonNode item : configuration.path("items")) {
            EngineeringContextDirectory.Source source = c.sources().stream()
                    .filter(v -> v.id().equals(item.path("sourceId").asText())
                            && v.database().equals(item.path("sourceDatabase").asText())
                            && v.table().equals(item.path("sourceTable").asText()))
                    .findFirst().orElseThrow(EngineeringContextBridge::invalid);
            if (!sources.add(source.key()) || source.version() != item.path("sourceVersion").asLong(-1)
                    || !source.name().equals(item.path("sourceName").asText())
                    || !source.fingerprint().equals(item.path("sourceFingerprint").asText()))
                throw invalid();
            HashMap<String, JsonNode> targetFields = new HashMap<>();
            // Column names must be unique within an item; the map is used below to look up each
            // mapping's target column.
            for (JsonNode column : item.path("columns"))
                if (targetFields.put(column.path("name").asText(), column) != null) throw invalid();
            HashSet<String> targets = new HashSet<>();
            HashSet<String> sourceFields = new HashSet<>();
            for (JsonNode mapping : item.path("mappings")) {
                String sourceField = mapping.path("sourceField").asText();
                String targetField = mapping.path("targetField").asText();
                // Both lookups use the source field name: the proposed target fields are keyed by
                // the field they were derived from, not by the target column name.
                EngineeringContextDirectory.Field originalSource = source.sourceFields().stream()
                        .filter(field -> field.name().equals(sourceField)).findFirst()
                        .orElseThrow(EngineeringContextBridge::invalid);
                EngineeringContextDirectory.Field proposed = source.proposedTargetFields().stream()
                        .filter(field -> field.name().equals(sourceField)).findFirst()
                        .orElseThrow(EngineeringContextBridge::invalid);
                JsonNode currentTarget = targetFields.get(targetField);
                // Precision and scale must match as nullable integers. A proposal of 10 and 2
                // against a column with precision 10 and no scale fails.
                if (currentTarget != null && (!Objects.equals(proposed.precision(),
                        optionalInteger(currentTarget.path("precision"))) || !Objects.equals(
                        proposed.scale(), optionalInteger(currentTarget.path("scale")))))
                    throw invalid();
                // Each mapping must hit an existing, not yet used target column from a not yet
                // used source field. Source type, target type and nullability must match the
                // proposal, with no transform, default or filter values.
                if (currentTarget == null || !targets.add(targetField) || !sourceFields.add(sourceField)
                        || !originalSource.type().equals(mapping.path("sourceType").asText())
                        || !proposed.type().equals(mapping.path("targetType").asText())
                        || !proposed.type().equals(currentTarget.path("type").asText())
                        || proposed.nullable() == null || proposed.nullable() != currentTarget
                        .path("nullable").asBoolean() || !"NONE".equals(mapping.path("transform").asText())
                        || mapping.hasNonNull("defaultValue") || !(mapping.path("filterValues").isMissingNode()
                        || mapping.path("filterValues").isEmpty())) throw invalid();
            }
            // Every column must be mapped exactly once: 3 columns with 2 mappings fail, and an
            // item with no mappings fails.
            if (targets.size() != targetFields.size() || targets.isEmpty()) throw invalid();
        }
        // A configuration without any items is rejected.
        if (sources.isEmpty()) throw invalid();
    }

    /**
     * Resolves an assertion target through its owner type and target id, so only authorized facts
     * qualify.
     */
    private EngineeringContextDirectory.Fact target(EngineeringContextDirectory.Context c, JsonNode target) {
        return fact(c, target.path("ownerType").asText(), target.path("targetId").asText());
    }

    /**
     * Missing or null gives null for comparison. 10.5 and 3000000000 are rejected, because only
     * integral values that fit an int pass.
     */
    private static Integer optionalInteger(JsonNode node) {
        if (node.isMissingNode() || node.isNull()) return null;
        if (!node.isIntegralNumber() || !node.canConvertToInt()) throw invalid();
        return node.intValue();
    }

    /**
     * Only AUTHORIZED facts not keyed EDITED can be referenced, so the object being edited never
     * counts as one of its own sources; the first match wins.
     */
    private EngineeringContextDirectory.Fact fact(EngineeringContextDirectory.Context c, String kind, String id) {
        return c.facts().stream().filter(v -> !"EDITED".equals(v.key()) && "AUTHORIZED".equals(v.state())
                        && kind.equals(v.kind()) && id.equals(v.id()))
                .findFirst().orElseThrow(EngineeringContextBridge::invalid);
    }

    /**
     * A field missing from the fact's confirmed structure fails with its own message instead of
     * the generic one.
     */
    private EngineeringContextDirectory.Field field(EngineeringContextDirectory.Fact fact, String name) {
        return fact.fields().stream().filter(v -> name.equals(v.name())).findFirst()
                .orElseThrow(() -> AiProviderDomainException.invalid("字段未由所选对象当前结构确认，不能生成该字段断言"));
    }

    /**
     * Folds engine column types into assertion value types. For example TINYINT through BIGINT
     * become LONG, and an unlisted type such as "ARRAY" becomes "UNKNOWN", which no expected
     * schema type listed here equals.
     */
    private static String valueType(String type) {
        return switch (type) {
            case "BOOLEAN" -> "BOOLEAN";
            case "TINYINT", "SMALLINT", "INT", "BIGINT" -> "LONG";
            case "DECIMAL", "FLOAT", "DOUBLE" -> "DECIMAL";
            case "DATE" -> "DATE";
            case "TIMESTAMP", "DATETIME" -> "TIMESTAMP";
            case "STRING", "VARCHAR", "CHAR" -> "STRING";
            default -> "UNKNOWN";
        };
    }

    /**
     * Returns rather than throws, so it can serve as the orElseThrow supplier and as a throw
     * expression with one shared message.
     */
    private static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("候选必须引用本次已核对的工程对象、版本与字段");
    }
}
