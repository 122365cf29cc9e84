/*
 * Turns a validated source table, output table and rule snapshot into parameterized SQL text for a
 * row preview, an INSERT OVERWRITE write and, when dictionary rules exist, a count of source
 * values no dictionary key covers. compile validates the context and rule budget, then builds one
 * before/after Expression per output column from standardization and completion rules and projects
 * them over the source. Deduplication rules wrap that subquery in ROW_NUMBER layers. Any
 * dictionary with more than 100 entries sends the whole snapshot to compileRelations, which chains
 * CTE stages and joins a JSON-built lookup relation instead of inlining CASE branches. Every
 * identifier passes a strict pattern before it is backquoted, and every literal value is bound as
 * a '?' parameter in placeholder order.
 */
package cn.bririro.datagov.integration.transformationcleaning;

import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

/** Compiles a rule snapshot into parameterized preview, write and unmatched-count SQL. */
@Component
class TransformationCleaningSqlCompiler {
    /**
     * Regex bound as a parameter for TEXT_FORMAT_MASK on the non-Hive engine: it uses POSIX
     * bracket classes, so every character that is neither whitespace nor punctuation becomes the
     * mask character, e.g. "AB-12" with '*' gives "**-**".
     */
    static final String FORMAT_MASK_PATTERN = "[^[:space:][:punct:]]";
    /**
     * Same matching rule as FORMAT_MASK_PATTERN written in Java regex syntax, which is the form
     * the HIVE engine's REGEXP_REPLACE receives.
     */
    static final String HIVE_FORMAT_MASK_PATTERN = "[^\\s\\p{Punct}]";
    /**
     * A letter or underscore followed by at most 127 word characters, so names are 1 to 128
     * characters long and can never hold a backtick, quote, dot or space that would break out of
     * the backquoted form.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");
    /**
     * Column types accepted by columns(), compared after upper-casing; a schema with any other
     * type is rejected as a whole.
     */
    private static final Set<String> EXECUTABLE_TYPES = Set.of(
            "BOOLEAN", "TINYINT", "SMALLINT", "INT", "BIGINT", "FLOAT", "DOUBLE", "DECIMAL",
            "STRING", "VARCHAR", "CHAR", "DATE", "TIMESTAMP", "DATETIME");
    /**
     * Types treated as text by compatible(), text() and requireDictionaryFits(); any two of these
     * count as compatible with each other.
     */
    private static final Set<String> TEXT_TYPES = Set.of("STRING", "VARCHAR", "CHAR");

    /**
     * Validation runs in a fixed order: context, Hive restrictions, rule budget, then per-rule
     * checks. Because requireRuleBudget has already rejected null completion rules and null
     * operations, the later loops and compileRelations may read them directly. The preview limit
     * is clamped later, so any int is accepted here.
     */
    CompiledPlan compile(TransformationCleaningIntegrationService.ExecutionContext context,
                         TransformationCleaningIntegrationService.RuleSnapshot rules,
                         int previewLimit) {
        ValidatedContext validated = validate(context);
        if (rules == null) {
            throw invalid("TRANSFORMATION_RULES_MISSING");
        }
        // Hive runs only masking-only snapshots, which is why no completion, dictionary or
        // deduplication SQL below ever has to handle the two-part Hive table name.
        if (validated.hive()) {
            requireHiveMasking(validated, rules);
        }
        requireRuleBudget(rules);
        if (rules.dirtyIsolationRules() != null && !rules.dirtyIsolationRules().isEmpty()) {
            throw unsupported("TRANSFORMATION_DIRTY_ISOLATION_UNSUPPORTED");
        }
        // Keys are lower-cased names, so rule field references match columns case-insensitively;
        // the maps were already validated inside validate() and are rebuilt here for lookup.
        Map<String, TransformationCleaningIntegrationService.Column> sourceColumns = columns(validated.source().columns());
        Map<String, TransformationCleaningIntegrationService.Column> outputColumns = columns(validated.output().columns());
        Map<String, Expression> expressions = new LinkedHashMap<>();
        // Seeds each output column with an identity copy of the same-named source column, or null
        // when the source has none; a null entry must be filled by a standardization rule, or the
        // unmapped-field check below reports it.
        for (TransformationCleaningIntegrationService.Column output : validated.output().columns()) {
            TransformationCleaningIntegrationService.Column source = sourceColumns.get(key(output.name()));
            if (source != null && !compatible(source, output)) {
                throw invalid("TRANSFORMATION_FIELD_TYPE_INCOMPATIBLE");
            }
            // beforeSql and afterSql both start as the raw quoted source column, so an untouched
            // column previews identical before and after values.
            expressions.put(key(output.name()), source == null
                    ? null : new Expression(quoted(source.name()), quoted(source.name())));
        }
        // Each standardization rule builds its expression from the raw source column rather than
        // the current expression, so rules on one target do not chain: a later rule for the same
        // target replaces the earlier one.
        for (TransformationCleaningIntegrationService.StandardizationRule rule : safe(rules.standardizationRules())) {
            if (rule == null || rule.operation() == null) {
                throw invalid("TRANSFORMATION_RULE_INVALID");
            }
            TransformationCleaningIntegrationService.Column source =
                    requireColumn(sourceColumns, rule.sourceField());
            TransformationCleaningIntegrationService.Column target =
                    requireColumn(outputColumns, rule.targetField());
            // Only DIRECT_COPY needs matching types; the text operations below instead require
            // both sides to be text types, and each operation gets exactly one of these checks.
            if (rule.operation() == TransformationCleaningIntegrationService.StandardizationOperation.DIRECT_COPY
                    && !compatible(source, target)) {
                throw invalid("TRANSFORMATION_FIELD_TYPE_INCOMPATIBLE");
            }
            if ((rule.operation() == TransformationCleaningIntegrationService.StandardizationOperation.TEXT_TRIM
                    || rule.operation() == TransformationCleaningIntegrationService.StandardizationOperation.TEXT_CASE
                    || rule.operation() == TransformationCleaningIntegrationService.StandardizationOperation.TEXT_MASK
                    || rule.operation() == TransformationCleaningIntegrationService.StandardizationOperation.TEXT_FORMAT_MASK
                    || rule.operation() == TransformationCleaningIntegrationService.StandardizationOperation.TEXT_REPLACE)
                    && !(text(source) && text(target))) {
                throw invalid("TRANSFORMATION_FIELD_TYPE_INCOMPATIBLE");
            }
            String value = quoted(source.name());
            // The three masking operations get their own Expression whose beforeSql hides the
            // original value, so the preview never shows unmasked source text.
            if (rule.operation() == TransformationCleaningIntegrationService.StandardizationOperation.TEXT_MASK
                    || rule.operation() == TransformationCleaningIntegrationService.StandardizationOperation.TEXT_REPLACE
                    || rule.operation() == TransformationCleaningIntegrationService.StandardizationOperation.TEXT_FORMAT_MASK) {
                expressions.put(key(target.name()), masking(
                        value, rule, target, validated.hive()));
                continue;
            }
            // The default branch covers any operation other than the three handled here and the
            // three masking ones already dispatched above.
            String expression = switch (rule.operation()) {
                case DIRECT_COPY -> value;
                case TEXT_TRIM -> trim(value, rule.parameters());
                case TEXT_CASE -> textCase(value, rule.parameters());
                default -> throw unsupported("TRANSFORMATION_RULE_UNSUPPORTED");
            };
            // The parameter-free constructor fits because trim, textCase and DIRECT_COPY emit SQL
            // without placeholders.
            expressions.put(key(target.name()), new Expression(value, expression));
        }
        // This check runs before any other completion-rule validation in this method: one
        // DICTIONARY_REPLACE rule with more than 100 entries hands all rules, including small
        // dictionaries and defaults, to compileRelations.
        if (safe(rules.completionRules()).stream().anyMatch(rule -> rule != null
                && rule.operation() == TransformationCleaningIntegrationService.CompletionOperation.DICTIONARY_REPLACE
                && rule.dictionary() != null
                && rule.dictionary().size() > 100)) {
            return compileRelations(validated, rules, previewLimit, outputColumns, expressions);
        }
        List<DictionaryBinding> dictionaryBindings = new ArrayList<>();
        // Unlike standardization, completion rules chain: each wraps the current expression of its
        // target, so two rules on one column apply in list order.
        for (TransformationCleaningIntegrationService.CompletionRule rule : safe(rules.completionRules())) {
            if (rule == null || rule.operation() == null) {
                throw invalid("TRANSFORMATION_RULE_INVALID");
            }
            TransformationCleaningIntegrationService.Column target = requireColumn(outputColumns, rule.field());
            Expression current = expressions.get(key(target.name()));
            // A completion rule may not target an output column that neither a same-named source
            // column nor a standardization rule fills.
            if (current == null) {
                throw invalid("TRANSFORMATION_FIELD_NOT_IN_SOURCE");
            }
            if (rule.operation() == TransformationCleaningIntegrationService.CompletionOperation.DEFAULT_VALUE) {
                // Only null and strings longer than 2000 characters are rejected; an empty default
                // is allowed and bound as a parameter.
                if (rule.defaultValue() == null || rule.defaultValue().length() > 2000) {
                    throw invalid("TRANSFORMATION_DEFAULT_INVALID");
                }
                // The current parameters come first because current.afterSql sits inside COALESCE
                // before the new '?', keeping parameter order equal to placeholder order.
                List<String> expressionParameters = new ArrayList<>(current.parameters());
                expressionParameters.add(rule.defaultValue());
                expressions.put(key(target.name()), new Expression(current.beforeSql(),
                        "COALESCE(" + current.afterSql() + ", ?)", expressionParameters));
            } else if (rule.operation() == TransformationCleaningIntegrationService.CompletionOperation.DICTIONARY_REPLACE) {
                Map<String, String> dictionary = validatedDictionary(rule);
                requireDictionaryFits(target, dictionary);
                // Sorting by key makes the emitted WHEN order, and so the SQL text and parameter
                // list, independent of the map's iteration order.
                List<Map.Entry<String, String>> entries = dictionary.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey()).toList();
                // afterSql appears twice, once after CASE and once after ELSE, so its parameters
                // are added before the key/value pairs and again after them. Example: a COALESCE
                // default then a two-entry dictionary binds default, k1, v1, k2, v2, default.
                StringBuilder replacement = new StringBuilder("CASE ").append(current.afterSql());
                List<String> expressionParameters = new ArrayList<>(current.parameters());
                for (Map.Entry<String, String> entry : entries) {
                    replacement.append(" WHEN ? THEN ?");
                    expressionParameters.add(entry.getKey());
                    expressionParameters.add(entry.getValue());
                }
                replacement.append(" ELSE ").append(current.afterSql()).append(" END");
                expressionParameters.addAll(current.parameters());
                expressions.put(key(target.name()), new Expression(current.beforeSql(),
                        replacement.toString(), expressionParameters));
                // The index makes each dictionary's preview column alias distinct; the binding
                // keeps the pre-dictionary expression and its parameters so the preview and the
                // unmatched count can evaluate the value before replacement.
                String inputAlias = "__aixun_dictionary_" + dictionaryBindings.size();
                dictionaryBindings.add(new DictionaryBinding(target.name(), current.afterSql(),
                        inputAlias, Map.copyOf(dictionary), current.parameters()));
            } else {
                throw unsupported("TRANSFORMATION_RULE_UNSUPPORTED");
            }
        }
        // Reports at most the first ten output columns left without any expression, in output
        // order.
        List<String> unmappedFields = validated.output().columns().stream()
                .filter(outputColumn -> expressions.get(key(outputColumn.name())) == null)
                .map(TransformationCleaningIntegrationService.Column::name)
                .limit(10).toList();
        if (!unmappedFields.isEmpty()) {
            throw new ValidationException("TRANSFORMATION_OUTPUT_SCHEMA_UNMAPPED", unmappedFields);
        }
        // One before/after pair per output column, in output column order; parameters must be
        // appended in exactly the same order as projection so placeholders line up.
        List<Binding> bindings = new ArrayList<>();
        List<String> projection = new ArrayList<>();
        List<String> parameters = new ArrayList<>();
        int index = 0;
        for (TransformationCleaningIntegrationService.Column output : validated.output().columns()) {
            Expression expression = expressions.get(key(output.name()));
            // Before aliases are numbered by output position, e.g. the third output column's
            // original value appears under the suffix 2.
            String beforeAlias = "__aixun_before_" + index;
            projection.add(expression.beforeSql() + " AS " + quoted(beforeAlias));
            projection.add(expression.afterSql() + " AS " + quoted(output.name()));
            parameters.addAll(expression.parameters());
            bindings.add(new Binding(output.name(), beforeAlias, output.name()));
            index++;
        }
        // Dictionary inputs are projected after all output pairs, and their parameters follow in
        // the same order so binding stays positional.
        for (DictionaryBinding binding : dictionaryBindings) {
            projection.add(binding.sourceSql() + " AS " + quoted(binding.inputAlias()));
            parameters.addAll(binding.sourceParameters());
        }
        // The HIVE engine gets a namespace.object name; the other engine gets
        // catalog.namespace.object.
        String nested = "(SELECT " + String.join(", ", projection)
                + " FROM " + qualified(validated.source(), validated.hive()) + ")";
        int dedupIndex = 0;
        // Each deduplication rule wraps the previous subquery, so rules apply in list order and a
        // later rule sees only rows the earlier one kept.
        for (TransformationCleaningIntegrationService.DeduplicationRule rule : safe(rules.deduplicationRules())) {
            nested = deduplicate(nested, dedupIndex++, rule, outputColumns, validated.output().columns());
        }
        String outputList = validated.output().columns().stream()
                .map(TransformationCleaningIntegrationService.Column::name)
                .map(TransformationCleaningSqlCompiler::quoted)
                .reduce((left, right) -> left + ", " + right).orElseThrow();
        // The preview returns before and after columns side by side for every output column,
        // followed by the raw dictionary inputs.
        String previewList = bindings.stream()
                .map(binding -> quoted(binding.beforeAlias()) + ", " + quoted(binding.afterAlias()))
                .reduce((left, right) -> left + ", " + right).orElseThrow();
        if (!dictionaryBindings.isEmpty()) {
            previewList += ", " + dictionaryBindings.stream().map(DictionaryBinding::inputAlias)
                    .map(TransformationCleaningSqlCompiler::quoted)
                    .reduce((left, right) -> left + ", " + right).orElseThrow();
        }
        // Clamps the preview to 1..101 rows: 0 or a negative limit gives 1, 500 gives 101.
        int boundedLimit = Math.max(1, Math.min(101, previewLimit));
        String previewSql = "SELECT " + previewList + " FROM " + nested
                + " final_preview LIMIT " + boundedLimit;
        // The HIVE form omits the target column list, so it depends on outputList following the
        // output column order, which it does.
        String writeSql = "INSERT OVERWRITE TABLE " + qualified(validated.output(), validated.hive())
                + (validated.hive() ? " " : " (" + outputList + ") ")
                + "SELECT " + outputList + " FROM " + nested + " final_write";
        List<String> unmatchedParameters = new ArrayList<>();
        List<String> unmatchedPredicates = new ArrayList<>();
        // Each predicate repeats sourceSql, so its parameters are added twice before the keys,
        // matching the placeholder order: the IS NOT NULL copy, the NOT IN copy, then one '?' per
        // sorted key.
        for (DictionaryBinding binding : dictionaryBindings) {
            List<String> keys = binding.dictionary().keySet().stream().sorted().toList();
            unmatchedPredicates.add("(" + binding.sourceSql() + " IS NOT NULL AND "
                    + binding.sourceSql() + " NOT IN ("
                    + String.join(",", keys.stream().map(entryKey -> "?").toList()) + "))");
            unmatchedParameters.addAll(binding.sourceParameters());
            unmatchedParameters.addAll(binding.sourceParameters());
            unmatchedParameters.addAll(keys);
        }
        // The count reads the source table directly, not the deduplicated subquery, and is null
        // when no dictionary rule exists.
        String unmatchedSql = dictionaryBindings.isEmpty() ? null
                : "SELECT COUNT(*) FROM " + qualified(validated.source(), validated.hive())
                + " WHERE " + String.join(" OR ", unmatchedPredicates);
        return new CompiledPlan(validated, previewSql, writeSql, List.copyOf(parameters),
                List.copyOf(bindings), List.copyOf(dictionaryBindings), unmatchedSql,
                List.copyOf(unmatchedParameters));
    }

    /**
     * beforeSql is a fixed placeholder literal for any non-null value, so masked columns never
     * expose the source in the preview. The two SHA-256 parameters are only checked as 64
     * lower-case hex digits; they do not appear in the SQL.
     */
    private static Expression masking(
            String value, TransformationCleaningIntegrationService.StandardizationRule rule,
            TransformationCleaningIntegrationService.Column output, boolean hive) {
        Map<String, String> parameters = rule.parameters();
        if (parameters == null || !parameters.getOrDefault("policySha256", "").matches("[a-f0-9]{64}")
                || !parameters.getOrDefault("bindingSha256", "").matches("[a-f0-9]{64}")) {
            throw invalid("TRANSFORMATION_MASKING_BINDING_REQUIRED");
        }
        String hidden = "CASE WHEN " + value + " IS NULL THEN NULL ELSE '[已隐藏]' END";
        if (rule.operation()
                == TransformationCleaningIntegrationService.StandardizationOperation.TEXT_FORMAT_MASK) {
            // The mask is restricted to one of five single characters and is bound as a parameter,
            // never spliced into the SQL text.
            String mask = parameters.get("maskCharacter");
            if (mask == null || !mask.matches("[*!#Xx]")) {
                throw invalid("TRANSFORMATION_MASK_CHARACTER_INVALID");
            }
            return new Expression(hidden, "CASE WHEN " + value + " IS NULL THEN NULL ELSE "
                    + "REGEXP_REPLACE(" + value + ", ?, ?) END",
                    List.of(hive ? HIVE_FORMAT_MASK_PATTERN : FORMAT_MASK_PATTERN, mask));
        }
        if (rule.operation()
                == TransformationCleaningIntegrationService.StandardizationOperation.TEXT_REPLACE) {
            String replacement = parameters.get("replacement");
            // The replacement must be 1 to 100 characters, not blank, and, when the target
            // declares a precision, fit in that many UTF-8 bytes; e.g. a six-byte replacement
            // fails on precision 4.
            if (replacement == null || replacement.isBlank() || replacement.length() > 100
                    || (output.precision() != null
                    && replacement.getBytes(StandardCharsets.UTF_8).length > output.precision())) {
                throw invalid("TRANSFORMATION_MASKING_REPLACEMENT_INVALID");
            }
            return new Expression(hidden, "CASE WHEN " + value + " IS NULL THEN NULL ELSE ? END",
                    List.of(replacement));
        }
        // Both counts come from parameter strings and must parse to 0..32, so prefix + suffix is
        // at most 64 and can be spliced in as a literal number.
        int prefix = maskLength(parameters.get("prefixKeep"));
        int suffix = maskLength(parameters.get("suffixKeep"));
        String mask = parameters.get("maskCharacter");
        if (mask == null || !mask.matches("[*!#Xx]")) {
            throw invalid("TRANSFORMATION_MASK_CHARACTER_INVALID");
        }
        // Each engine gets its own length and substring functions; the mask character is still
        // bound twice as '?'.
        String length = (hive ? "CHARACTER_LENGTH(" : "CHAR_LENGTH(") + value + ")";
        String prefixSql = hive ? "SUBSTR(" + value + ", 1, " + prefix + ")"
                : "LEFT(" + value + ", " + prefix + ")";
        // A zero suffix on Hive emits an empty literal, since SUBSTR from position -0 is just
        // position 0 and would not give an empty tail.
        String suffixSql = hive ? (suffix == 0 ? "''" : "SUBSTR(" + value + ", -" + suffix + ")")
                : "RIGHT(" + value + ", " + suffix + ")";
        // Values no longer than prefix + suffix are fully masked; longer ones keep both ends.
        // Example: an 11-character value with prefix 3 and suffix 4 keeps 3 leading and 4 trailing
        // characters around 4 mask characters. Repeat counts are capped at 10000.
        String sql = "CASE WHEN " + value + " IS NULL THEN NULL WHEN " + length
                + " <= " + (prefix + suffix) + " THEN REPEAT(?, LEAST(" + length + ", 10000))"
                + " ELSE CONCAT(" + prefixSql + ", REPEAT(?, LEAST(" + length + " - "
                + (prefix + suffix) + ", 10000)), " + suffixSql + ") END";
        return new Expression(hidden, sql, List.of(mask, mask));
    }

    /**
     * Hive accepts only snapshots made of at least one standardization rule, where every rule is
     * TEXT_MASK, TEXT_REPLACE or TEXT_FORMAT_MASK, and no other rule kinds at all.
     */
    private static void requireHiveMasking(
            ValidatedContext context, TransformationCleaningIntegrationService.RuleSnapshot rules) {
        if (safe(rules.standardizationRules()).isEmpty()
                || !safe(rules.completionRules()).isEmpty()
                || !safe(rules.deduplicationRules()).isEmpty()
                || !safe(rules.dirtyIsolationRules()).isEmpty()
                || safe(rules.standardizationRules()).stream().anyMatch(rule -> rule == null
                || rule.operation() == null
                || !Set.of(
                TransformationCleaningIntegrationService.StandardizationOperation.TEXT_MASK,
                TransformationCleaningIntegrationService.StandardizationOperation.TEXT_REPLACE,
                TransformationCleaningIntegrationService.StandardizationOperation.TEXT_FORMAT_MASK)
                .contains(rule.operation()))) {
            throw unsupported("HIVE_MASKING_ONLY_UNSUPPORTED");
        }
        // The output must share the source's catalog and namespace, have a different object name
        // ignoring case, and have a column list equal to the source's by element equality, in the
        // same order.
        if (!context.source().catalogName().equals(context.output().catalogName())
                || !context.source().namespaceName().equals(context.output().namespaceName())
                || context.source().objectName().equalsIgnoreCase(context.output().objectName())
                || !context.source().columns().equals(context.output().columns())) {
            throw invalid("HIVE_MASKING_INDEPENDENT_SCHEMA_REQUIRED");
        }
        // DECIMAL and DATETIME columns, compared ignoring case, anywhere in the source schema
        // block the Hive path even when no rule touches them.
        if (context.source().columns().stream().anyMatch(column -> column.type()
                .equalsIgnoreCase("DECIMAL") || column.type().equalsIgnoreCase("DATETIME"))) {
            throw unsupported("HIVE_MASKING_FIELD_TYPE_UNSUPPORTED");
        }
    }

    /**
     * Null or non-numeric input makes parseInt throw, and out-of-range numbers fall out of the if,
     * so every invalid form ends in the same error code.
     */
    private static int maskLength(String value) {
        try {
            int number = Integer.parseInt(value);
            if (number >= 0 && number <= 32) {
                return number;
            }
        } catch (RuntimeException ignored) {
            // Falls through to the single validation error below.
        }
        throw invalid("TRANSFORMATION_MASK_LENGTH_INVALID");
    }

    /**
     * Accepts 1 to 5000 entries. Dictionaries above 100 entries need publication metadata with
     * mode CODE_TO_NAME or NAME_TO_CODE; if any metadata field is set, all of them must be
     * well-formed, whatever the size.
     */
    private static Map<String, String> validatedDictionary(
            TransformationCleaningIntegrationService.CompletionRule rule) {
        Map<String, String> dictionary = rule.dictionary();
        if (dictionary == null || dictionary.isEmpty() || dictionary.size() > 5000) {
            throw invalid("TRANSFORMATION_DICTIONARY_INVALID");
        }
        boolean metadataPresent = rule.dictionaryPublicationId() != null
                || rule.dictionaryVersion() != null || rule.dictionaryContentSha256() != null
                || rule.dictionaryLabel() != null || rule.dictionaryValueMode() != null
                || rule.dictionarySourceSystemRef() != null;
        if (dictionary.size() > 100 && (!metadataPresent || rule.dictionaryValueMode() == null
                || (!rule.dictionaryValueMode().name().equals("CODE_TO_NAME")
                && !rule.dictionaryValueMode().name().equals("NAME_TO_CODE")))) {
            throw invalid("TRANSFORMATION_DICTIONARY_BINDING_INVALID");
        }
        // A source system reference is required and non-blank exactly when the mode is
        // SOURCE_TO_STANDARD and must be absent for any other mode.
        if (metadataPresent && (rule.dictionaryPublicationId() == null
                || rule.dictionaryPublicationId() <= 0 || rule.dictionaryVersion() == null
                || rule.dictionaryVersion() < 1 || rule.dictionaryContentSha256() == null
                || !rule.dictionaryContentSha256().matches("[0-9a-f]{64}")
                || rule.dictionaryLabel() == null || rule.dictionaryLabel().isBlank()
                || rule.dictionaryValueMode() == null
                || (rule.dictionaryValueMode().name().equals("SOURCE_TO_STANDARD")
                    && (rule.dictionarySourceSystemRef() == null
                    || rule.dictionarySourceSystemRef().isBlank()))
                || (!rule.dictionaryValueMode().name().equals("SOURCE_TO_STANDARD")
                    && rule.dictionarySourceSystemRef() != null))) {
            throw invalid("TRANSFORMATION_DICTIONARY_BINDING_INVALID");
        }
        // Keys and values must be 1 to 2000 characters and encodable as UTF-8, which rules out
        // text such as a lone surrogate that getBytes would silently replace.
        for (Map.Entry<String, String> entry : dictionary.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isEmpty() || entry.getKey().length() > 2000
                    || entry.getValue() == null || entry.getValue().isEmpty()
                    || entry.getValue().length() > 2000
                    || !StandardCharsets.UTF_8.newEncoder().canEncode(entry.getKey())
                    || !StandardCharsets.UTF_8.newEncoder().canEncode(entry.getValue())) {
                throw invalid("TRANSFORMATION_DICTIONARY_INVALID");
            }
        }
        return dictionary;
    }

    private static int utf8Size(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Upper-case hex of the UTF-8 bytes, so the relation path can compare keys through HEX() of
     * the column instead of raw text; e.g. "ab" becomes "6162".
     */
    private static String hexKey(String value) {
        return HexFormat.of().withUpperCase()
                .formatHex(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a JSON array of {k: hex key, v: value} objects sorted by hex key, so the same
     * dictionary always yields the same parameter text; a payload over 256 KiB of UTF-8 is
     * rejected.
     */
    private static String dictionaryPayload(Map<String, String> dictionary) {
        List<Map<String, String>> entries = new ArrayList<>();
        dictionary.forEach((key, value) -> {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("k", hexKey(key));
            item.put("v", value);
            entries.add(item);
        });
        entries.sort(Comparator.comparing(entry -> entry.get("k")));
        String payload = JsonMapper.builder().build().writeValueAsString(entries);
        if (utf8Size(payload) > 262144) {
            throw invalid("TRANSFORMATION_DICTIONARY_BYTE_LIMIT");
        }
        return payload;
    }

    /**
     * Caps completion rules at 64, the summed dictionary payloads at 512 KiB, and the whole
     * snapshot serialized as JSON at 1 MiB. It also runs validatedDictionary on every dictionary,
     * so dictionary errors surface here before any SQL is built.
     */
    private static void requireRuleBudget(
            TransformationCleaningIntegrationService.RuleSnapshot rules) {
        if (safe(rules.completionRules()).size() > 64) {
            throw invalid("TRANSFORMATION_RULES_LIMIT");
        }
        long bytes = 0;
        for (TransformationCleaningIntegrationService.CompletionRule rule
                : safe(rules.completionRules())) {
            if (rule == null || rule.operation() == null) {
                throw invalid("TRANSFORMATION_RULE_INVALID");
            }
            if (rule.operation()
                    == TransformationCleaningIntegrationService.CompletionOperation.DICTIONARY_REPLACE) {
                bytes += utf8Size(dictionaryPayload(validatedDictionary(rule)));
            }
        }
        if (bytes > 524288L || utf8Size(JsonMapper.builder().build().writeValueAsString(rules)) > 1048576) {
            throw invalid("TRANSFORMATION_RULES_BYTE_LIMIT");
        }
    }

    /**
     * Reserved names are lower-cased, so a collision is detected ignoring case; on a clash it
     * appends _1, _2 and so on, e.g. a source column named like the stem makes the result stem_1.
     * The chosen name is reserved for later calls.
     */
    private static String freshAlias(Set<String> reserved, String stem) {
        String name = stem;
        int suffix = 0;
        while (!reserved.add(key(name))) {
            name = stem + "_" + ++suffix;
        }
        return name;
    }

    /**
     * Prefixes each quoted name with alias, which is empty or a "dN." qualifier; quoted() also
     * validates every name.
     */
    private static String columnList(Iterable<String> names, String alias) {
        List<String> result = new ArrayList<>();
        for (String name : names) {
            result.add(alias + quoted(name));
        }
        return String.join(", ", result);
    }

    /**
     * Builds a chain of CTEs: a base stage with every before/after pair, then one stage per
     * completion rule that copies every live column and replaces only its target. Because all
     * placeholders sit in the shared WITH prefix, preview, write and unmatched SQL bind the same
     * parameter list.
     */
    private CompiledPlan compileRelations(
            ValidatedContext validated,
            TransformationCleaningIntegrationService.RuleSnapshot rules,
            int previewLimit,
            Map<String, TransformationCleaningIntegrationService.Column> outputColumns,
            Map<String, Expression> expressions) {
        // Repeats the unmapped check because this path is entered before compile reaches its own.
        List<String> missing = validated.output().columns().stream()
                .filter(outputColumn -> expressions.get(key(outputColumn.name())) == null)
                .map(TransformationCleaningIntegrationService.Column::name).limit(10).toList();
        if (!missing.isEmpty()) {
            throw new ValidationException("TRANSFORMATION_OUTPUT_SCHEMA_UNMAPPED", missing);
        }
        // Seeding with every source and output column name keeps generated CTE, before,
        // dictionary, miss and rank aliases from shadowing a real column.
        Set<String> reserved = new LinkedHashSet<>();
        validated.source().columns().forEach(column -> reserved.add(key(column.name())));
        validated.output().columns().forEach(column -> reserved.add(key(column.name())));
        List<String> ctes = new ArrayList<>();
        List<String> parameters = new ArrayList<>();
        List<Binding> bindings = new ArrayList<>();
        List<DictionaryBinding> dictionaries = new ArrayList<>();
        List<RelationCheck> checks = new ArrayList<>();
        // live holds every column the current stage exposes, in order; later stages copy it, so a
        // column added by one stage is carried to the end.
        LinkedHashSet<String> live = new LinkedHashSet<>();
        List<String> base = new ArrayList<>();
        for (TransformationCleaningIntegrationService.Column column : validated.output().columns()) {
            Expression expression = expressions.get(key(column.name()));
            String before = freshAlias(reserved, "__dg_before_" + bindings.size());
            base.add(expression.beforeSql() + " AS " + quoted(before));
            base.add(expression.afterSql() + " AS " + quoted(column.name()));
            parameters.addAll(expression.parameters());
            bindings.add(new Binding(column.name(), before, column.name()));
            live.add(before);
            live.add(column.name());
        }
        // The base stage always reads the three-part name, since only the non-Hive engine reaches
        // this path.
        String previous = freshAlias(reserved, "__dg_s0");
        ctes.add(quoted(previous) + " AS (SELECT " + String.join(", ", base)
                + " FROM " + qualified(validated.source()) + ")");
        List<String> misses = new ArrayList<>();
        int stage = 0;
        for (TransformationCleaningIntegrationService.CompletionRule rule : safe(rules.completionRules())) {
            TransformationCleaningIntegrationService.Column target = requireColumn(outputColumns, rule.field());
            // The rule reads its target's current value from the previous stage aliased s, so
            // completion rules chain in list order as in compile.
            String input = "s." + quoted(target.name());
            String join = "";
            String inputAlias = null;
            String missAlias = null;
            String miss = null;
            List<String> replacementParameters = new ArrayList<>();
            List<String> missParameters = new ArrayList<>();
            String replacement;
            if (rule.operation() == TransformationCleaningIntegrationService.CompletionOperation.DEFAULT_VALUE) {
                if (rule.defaultValue() == null || rule.defaultValue().length() > 2000) {
                    throw invalid("TRANSFORMATION_DEFAULT_INVALID");
                }
                replacement = "COALESCE(" + input + ", ?)";
                replacementParameters.add(rule.defaultValue());
            } else if (rule.operation()
                    == TransformationCleaningIntegrationService.CompletionOperation.DICTIONARY_REPLACE) {
                Map<String, String> dictionary = validatedDictionary(rule);
                requireDictionaryFits(target, dictionary);
                // Repeats the text check that requireDictionaryFits already makes before it
                // returns.
                if (!text(target)) {
                    throw invalid("TRANSFORMATION_FIELD_TYPE_INCOMPATIBLE");
                }
                inputAlias = freshAlias(reserved, "__dg_dictionary_" + dictionaries.size());
                missAlias = freshAlias(reserved, "__dg_miss_" + dictionaries.size());
                // Only dictionaries above 100 entries become a joined relation; smaller ones in
                // the same snapshot are still inlined as CASE branches.
                if (dictionary.size() > 100) {
                    String relation = freshAlias(reserved, "__dg_dict_" + dictionaries.size());
                    String payload = dictionaryPayload(dictionary);
                    // The relation CTE expands the single JSON payload parameter into k/v rows
                    // with the engine's JSON functions; its parameter is added when the CTE is, so
                    // it precedes the next stage's parameters.
                    String relationCte = quoted(relation) + " AS (SELECT"
                            + " JSON_EXTRACT_STRING(j.item, '$.k') AS k,"
                            + " JSON_EXTRACT_STRING(j.item, '$.v') AS v"
                            + " FROM (SELECT ? AS payload) p"
                            + " LATERAL VIEW EXPLODE_JSON_ARRAY_JSON(p.payload) j AS item)";
                    ctes.add(relationCte);
                    parameters.add(payload);
                    Map<String, String> expected = new LinkedHashMap<>();
                    dictionary.forEach((k, v) -> expected.put(hexKey(k), v));
                    // The check reuses the relation CTE with its own payload and an expected map
                    // of hex key to value; LIMIT 5001 is one more row than the largest dictionary
                    // validatedDictionary accepts.
                    checks.add(new RelationCheck("WITH " + relationCte + " SELECT k, v FROM "
                            + quoted(relation) + " ORDER BY k LIMIT 5001", payload,
                            Map.copyOf(expected)));
                    // Joins on HEX of the current value because relation keys are stored as
                    // upper-case hex; unmatched rows keep m.k null, so the value passes through
                    // unchanged and the miss flag is 1.
                    join = " LEFT JOIN " + quoted(relation) + " m ON HEX(" + input + ") = m.k";
                    replacement = "CASE WHEN " + input + " IS NULL THEN NULL WHEN m.k IS NOT NULL "
                            + "THEN m.v ELSE " + input + " END";
                    miss = "CASE WHEN " + input + " IS NOT NULL AND m.k IS NULL THEN 1 ELSE 0 END";
                } else {
                    // Sorted keys give deterministic SQL. Each key is collected once more in
                    // missParameters for the NOT IN list of the miss flag.
                    StringBuilder sql = new StringBuilder("CASE ").append(input);
                    for (Map.Entry<String, String> entry : dictionary.entrySet().stream()
                            .sorted(Map.Entry.comparingByKey()).toList()) {
                        sql.append(" WHEN ? THEN ?");
                        replacementParameters.add(entry.getKey());
                        replacementParameters.add(entry.getValue());
                        missParameters.add(entry.getKey());
                    }
                    replacement = sql.append(" ELSE ").append(input).append(" END").toString();
                    miss = "CASE WHEN " + input + " IS NOT NULL AND " + input + " NOT IN ("
                            + String.join(",", missParameters.stream().map(value -> "?").toList())
                            + ") THEN 1 ELSE 0 END";
                }
                dictionaries.add(new DictionaryBinding(target.name(), input, inputAlias,
                        Map.copyOf(dictionary)));
            } else {
                throw unsupported("TRANSFORMATION_RULE_UNSUPPORTED");
            }
            // Replacement parameters are added at the point the target appears in live order, the
            // only placeholders in that stage before the miss flag.
            List<String> projection = new ArrayList<>();
            for (String name : live) {
                if (name.equals(target.name())) {
                    projection.add(replacement + " AS " + quoted(name));
                    parameters.addAll(replacementParameters);
                } else {
                    projection.add("s." + quoted(name) + " AS " + quoted(name));
                }
            }
            // Only dictionary rules set inputAlias; they expose the pre-replacement value and a
            // 0/1 miss flag, and both stay live in all later stages.
            if (inputAlias != null) {
                projection.add(input + " AS " + quoted(inputAlias));
                projection.add(miss + " AS " + quoted(missAlias));
                parameters.addAll(missParameters);
                live.add(inputAlias);
                live.add(missAlias);
                misses.add(missAlias);
            }
            String next = freshAlias(reserved, "__dg_s" + ++stage);
            ctes.add(quoted(next) + " AS (SELECT " + String.join(", ", projection)
                    + " FROM " + quoted(previous) + " s" + join + ")");
            previous = next;
        }
        String prefix = "WITH " + String.join(", ", ctes) + " ";
        // Counts final-stage rows with any miss flag set, before deduplication; misses is
        // non-empty because this path needs at least one dictionary.
        String unmatched = prefix + "SELECT COUNT(*) FROM " + quoted(previous) + " WHERE "
                + String.join(" OR ", misses.stream().map(alias -> quoted(alias) + " = 1").toList());
        // The final projection lists live columns explicitly, so stage internals stay out of the
        // preview and write selects.
        String nested = "(SELECT " + columnList(live, "") + " FROM " + quoted(previous) + ")";
        int dedupIndex = 0;
        for (TransformationCleaningIntegrationService.DeduplicationRule rule : safe(rules.deduplicationRules())) {
            // Passing the live list keeps each dedup layer's rank column out of its result, and
            // freshAlias keeps that rank name from colliding with a real column.
            nested = deduplicate(nested, dedupIndex++, rule, outputColumns,
                    validated.output().columns(), List.copyOf(live),
                    freshAlias(reserved, "__dg_rn_" + dedupIndex));
        }
        List<String> preview = new ArrayList<>();
        for (Binding binding : bindings) {
            preview.add(quoted(binding.beforeAlias()));
            preview.add(quoted(binding.afterAlias()));
        }
        dictionaries.forEach(binding -> preview.add(quoted(binding.inputAlias())));
        String outputs = columnList(validated.output().columns().stream()
                .map(TransformationCleaningIntegrationService.Column::name).toList(), "");
        String previewSql = prefix + "SELECT " + String.join(", ", preview) + " FROM "
                + nested + " final_preview LIMIT " + Math.max(1, Math.min(101, previewLimit));
        // The WITH prefix comes first, so the write statement binds the same parameters as the
        // preview.
        String writeSql = prefix + "INSERT OVERWRITE TABLE " + qualified(validated.output())
                + " (" + outputs + ") SELECT " + outputs + " FROM " + nested + " final_write";
        // The same parameter list is used for the unmatched count because its WHERE clause adds no
        // placeholders.
        return new CompiledPlan(validated, previewSql, writeSql, List.copyOf(parameters),
                List.copyOf(bindings), List.copyOf(dictionaries), unmatched,
                List.copyOf(parameters), List.copyOf(checks));
    }

    /**
     * STRING has no byte limit. CHAR needs a declared precision of 1..255 and VARCHAR 1..65533,
     * and every value must fit in that many UTF-8 bytes; e.g. VARCHAR(4) rejects the five-byte
     * value "ABCDE".
     */
    private static void requireDictionaryFits(
            TransformationCleaningIntegrationService.Column target, Map<String, String> dictionary) {
        if (!text(target)) {
            throw invalid("TRANSFORMATION_FIELD_TYPE_INCOMPATIBLE");
        }
        String type = target.type().toUpperCase(Locale.ROOT);
        if (type.equals("STRING")) {
            return;
        }
        Integer capacity = target.precision();
        int maximum = type.equals("CHAR") ? 255 : 65533;
        if (capacity == null || capacity < 1 || capacity > maximum) {
            throw invalid("TRANSFORMATION_TARGET_CHARACTER_CAPACITY_UNKNOWN");
        }
        for (String value : dictionary.values()) {
            if (value.getBytes(StandardCharsets.UTF_8).length > capacity) {
                throw invalid("TRANSFORMATION_DICTIONARY_TARGET_CAPACITY_EXCEEDED");
            }
        }
    }

    /**
     * The compile path's form: the layer selects every column of the inner query and names its
     * rank column after the layer index.
     */
    private static String deduplicate(
            String previous, int index, TransformationCleaningIntegrationService.DeduplicationRule rule,
            Map<String, TransformationCleaningIntegrationService.Column> outputColumns,
            List<TransformationCleaningIntegrationService.Column> orderedColumns) {
        return deduplicate(previous, index, rule, outputColumns, orderedColumns, null,
                "__aixun_rn_" + index);
    }

    private static String deduplicate(
            String previous, int index, TransformationCleaningIntegrationService.DeduplicationRule rule,
            Map<String, TransformationCleaningIntegrationService.Column> outputColumns,
            List<TransformationCleaningIntegrationService.Column> orderedColumns,
            List<String> visibleColumns, String rankAlias) {
        // Only EXACT match mode with at least one key field is compiled.
        if (rule == null || rule.matchMode()
                != TransformationCleaningIntegrationService.MatchMode.EXACT
                || rule.keyFields() == null || rule.keyFields().isEmpty()) {
            throw unsupported("TRANSFORMATION_DEDUP_UNSUPPORTED");
        }
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (String value : rule.keyFields()) {
            TransformationCleaningIntegrationService.Column column = requireColumn(outputColumns, value);
            // Keys are compared lower-cased, so naming one column twice, even in different case,
            // is rejected.
            if (!keys.add(key(column.name()))) {
                throw invalid("TRANSFORMATION_DEDUP_KEY_INVALID");
            }
        }
        String partition = keys.stream()
                .map(outputColumns::get)
                .map(TransformationCleaningIntegrationService.Column::name)
                .map(name -> "d" + index + "." + quoted(name))
                .reduce((left, right) -> left + ", " + right).orElseThrow();
        // The order decides which row of each key group is ranked 1 and kept.
        String order = orderBy(rule, orderedColumns, index);
        String rowNumber = quoted(rankAlias);
        // With no explicit column list, the layer passes through every inner column, including the
        // rank columns of earlier layers.
        String selected = visibleColumns == null ? "d" + index + ".*"
                : columnList(visibleColumns, "d" + index + ".");
        String ranked = "(SELECT " + selected + ", ROW_NUMBER() OVER (PARTITION BY "
                + partition + " ORDER BY " + order + ") AS " + rowNumber
                + " FROM " + previous + " d" + index + ") r" + index;
        return "(SELECT " + (visibleColumns == null ? "*"
                : columnList(visibleColumns, "")) + " FROM " + ranked
                + " WHERE " + rowNumber + " = 1)";
    }

    /**
     * Every keep mode ends with a tie-breaker over all output columns, descending for LAST and
     * ascending otherwise, so ranking stays repeatable when the primary criterion ties.
     */
    private static String orderBy(
            TransformationCleaningIntegrationService.DeduplicationRule rule,
            List<TransformationCleaningIntegrationService.Column> columns, int index) {
        String alias = "d" + index + ".";
        String stable = columns.stream()
                .map(TransformationCleaningIntegrationService.Column::name)
                .map(TransformationCleaningSqlCompiler::quoted)
                .map(name -> alias + name + (rule.keepPriority()
                        == TransformationCleaningIntegrationService.KeepPriority.LAST
                        ? " DESC" : " ASC"))
                .reduce((left, right) -> left + ", " + right).orElseThrow();
        // LOWEST_NULL_COUNT keeps the row with the fewest nulls across all output columns; e.g. a
        // row with one null beats a row with three.
        if (rule.keepPriority()
                == TransformationCleaningIntegrationService.KeepPriority.LOWEST_NULL_COUNT) {
            String nullCount = columns.stream()
                    .map(TransformationCleaningIntegrationService.Column::name)
                    .map(TransformationCleaningSqlCompiler::quoted)
                    .map(name -> "CASE WHEN " + alias + name + " IS NULL THEN 1 ELSE 0 END")
                    .reduce((left, right) -> left + " + " + right).orElse("0");
            return "(" + nullCount + ") ASC, " + stable;
        }
        // HIGHEST_WEIGHT sums the weights of non-null columns and keeps the highest; e.g. weights
        // a=2 and b=0.5 give 2 for a row with a set and b null.
        if (rule.keepPriority()
                == TransformationCleaningIntegrationService.KeepPriority.HIGHEST_WEIGHT) {
            Map<String, BigDecimal> weights =
                    rule.weights() == null ? Map.of() : rule.weights();
            List<String> terms = new ArrayList<>();
            for (Map.Entry<String, BigDecimal> entry : weights.entrySet()) {
                TransformationCleaningIntegrationService.Column column = columns.stream()
                        .filter(item -> key(item.name()).equals(key(entry.getKey()))).findFirst()
                        .orElseThrow(() -> invalid("TRANSFORMATION_DEDUP_WEIGHT_FIELD_INVALID"));
                BigDecimal weight = entry.getValue();
                // Weights must be non-negative, with at most 18 digits and 6 decimal places;
                // toPlainString then writes them without exponent notation.
                if (weight == null || weight.signum() < 0 || weight.precision() > 18
                        || weight.scale() > 6) {
                    throw invalid("TRANSFORMATION_DEDUP_WEIGHT_INVALID");
                }
                terms.add("CASE WHEN " + alias + quoted(column.name()) + " IS NULL THEN 0 ELSE "
                        + weight.toPlainString() + " END");
            }
            if (terms.isEmpty()) {
                throw invalid("TRANSFORMATION_DEDUP_WEIGHT_INVALID");
            }
            return "(" + String.join(" + ", terms) + ") DESC, " + stable;
        }
        // FIRST and LAST use only the tie-breaker order; any other priority, including null, is
        // rejected here.
        if (rule.keepPriority() != TransformationCleaningIntegrationService.KeepPriority.FIRST
                && rule.keepPriority() != TransformationCleaningIntegrationService.KeepPriority.LAST) {
            throw unsupported("TRANSFORMATION_DEDUP_PRIORITY_UNSUPPORTED");
        }
        return stable;
    }

    /**
     * Checks the connection endpoint, port range and non-blank credentials, both table schemas,
     * distinct positive table file ids, and an engine of DORIS or HIVE, and records whether the
     * engine is HIVE.
     */
    private static ValidatedContext validate(
            TransformationCleaningIntegrationService.ExecutionContext context) {
        if (context == null || context.connection() == null || context.source() == null
                || context.output() == null) {
            throw invalid("TRANSFORMATION_EXECUTION_CONTEXT_INVALID");
        }
        var connection = context.connection();
        // The host uses the looser rule in identifier(): letters, digits, dots and hyphens, at
        // most 253 characters, with no empty label between two dots.
        identifier(connection.endpointHost(), "TRANSFORMATION_ENDPOINT_INVALID", true);
        if (connection.endpointPort() < 1 || connection.endpointPort() > 65535
                || connection.serviceAccount() == null || connection.serviceAccount().isBlank()
                || connection.secretRef() == null || connection.secretRef().isBlank()) {
            throw invalid("TRANSFORMATION_CONNECTION_INVALID");
        }
        validateTable(context.source());
        validateTable(context.output());
        if (context.source().tableFileId() <= 0 || context.output().tableFileId() <= 0
                || context.source().tableFileId() == context.output().tableFileId()) {
            throw invalid("TRANSFORMATION_TABLE_REFERENCE_INVALID");
        }
        if (!Set.of("DORIS", "HIVE").contains(context.effectiveEngine())) {
            throw unsupported("TRANSFORMATION_ENGINE_UNSUPPORTED");
        }
        return new ValidatedContext(context.connection(), context.source(), context.output(),
                "HIVE".equals(context.effectiveEngine()));
    }

    /**
     * A table needs three valid name parts and 1 to 256 columns; columns() is called only for its
     * validation.
     */
    private static void validateTable(TransformationCleaningIntegrationService.TableReference table) {
        identifier(table.catalogName(), "TRANSFORMATION_TABLE_IDENTIFIER_INVALID", false);
        identifier(table.namespaceName(), "TRANSFORMATION_TABLE_IDENTIFIER_INVALID", false);
        identifier(table.objectName(), "TRANSFORMATION_TABLE_IDENTIFIER_INVALID", false);
        if (table.columns() == null || table.columns().isEmpty() || table.columns().size() > 256) {
            throw invalid("TRANSFORMATION_TABLE_SCHEMA_INVALID");
        }
        columns(table.columns());
    }

    /**
     * Rejects null columns, invalid names, types outside EXECUTABLE_TYPES and names that repeat
     * when lower-cased; the result keeps declaration order under lower-cased keys.
     */
    private static Map<String, TransformationCleaningIntegrationService.Column> columns(
            List<TransformationCleaningIntegrationService.Column> values) {
        Map<String, TransformationCleaningIntegrationService.Column> columns = new LinkedHashMap<>();
        for (TransformationCleaningIntegrationService.Column column : values) {
            if (column == null) {
                throw invalid("TRANSFORMATION_TABLE_SCHEMA_INVALID");
            }
            identifier(column.name(), "TRANSFORMATION_COLUMN_INVALID", false);
            if (column.type() == null
                    || !EXECUTABLE_TYPES.contains(column.type().toUpperCase(Locale.ROOT))
                    || columns.putIfAbsent(key(column.name()), column) != null) {
                throw invalid("TRANSFORMATION_TABLE_SCHEMA_INVALID");
            }
        }
        return columns;
    }

    /**
     * A null field reference and an unknown field get distinct error codes; lookup ignores case.
     */
    private static TransformationCleaningIntegrationService.Column requireColumn(
            Map<String, TransformationCleaningIntegrationService.Column> columns, String value) {
        if (value == null) {
            throw invalid("TRANSFORMATION_FIELD_INVALID");
        }
        TransformationCleaningIntegrationService.Column column = columns.get(key(value));
        if (column == null) {
            throw invalid("TRANSFORMATION_FIELD_NOT_FOUND");
        }
        return column;
    }

    private static boolean compatible(
            TransformationCleaningIntegrationService.Column source,
            TransformationCleaningIntegrationService.Column target) {
        String sourceType = source.type().toUpperCase(Locale.ROOT);
        String targetType = target.type().toUpperCase(Locale.ROOT);
        return sourceType.equals(targetType)
                || (TEXT_TYPES.contains(sourceType) && TEXT_TYPES.contains(targetType));
    }

    private static boolean text(TransformationCleaningIntegrationService.Column column) {
        return TEXT_TYPES.contains(column.type().toUpperCase(Locale.ROOT));
    }

    /**
     * A missing trimMode or a null parameters map defaults to trimming both sides; the mode is
     * matched ignoring case.
     */
    private static String trim(String value, Map<String, String> parameters) {
        String mode = parameters == null ? null : parameters.get("trimMode");
        return switch (mode == null ? "BOTH" : mode.toUpperCase(Locale.ROOT)) {
            case "BOTH" -> "TRIM(" + value + ")";
            case "LEADING" -> "LTRIM(" + value + ")";
            case "TRAILING" -> "RTRIM(" + value + ")";
            default -> throw invalid("TRANSFORMATION_TRIM_MODE_INVALID");
        };
    }

    /**
     * Unlike trim, a missing caseMode is an error, since the empty string matches no case.
     */
    private static String textCase(String value, Map<String, String> parameters) {
        String mode = parameters == null ? null : parameters.get("caseMode");
        return switch (mode == null ? "" : mode.toUpperCase(Locale.ROOT)) {
            case "UPPER" -> "UPPER(" + value + ")";
            case "LOWER" -> "LOWER(" + value + ")";
            default -> throw invalid("TRANSFORMATION_CASE_MODE_INVALID");
        };
    }

    static String qualified(TransformationCleaningIntegrationService.TableReference table) {
        return quoted(table.catalogName()) + "."
                + quoted(table.namespaceName()) + "." + quoted(table.objectName());
    }

    /**
     * HIVE tables are addressed by namespace and object only.
     */
    static String qualified(TransformationCleaningIntegrationService.TableReference table, boolean hive) {
        return hive ? quoted(table.namespaceName()) + "." + quoted(table.objectName())
                : qualified(table);
    }

    /**
     * Validates all three parts first so one error code covers any bad part.
     */
    static String qualified(String catalog, String namespace, String object) {
        identifier(catalog, "TRANSFORMATION_TABLE_IDENTIFIER_INVALID", false);
        identifier(namespace, "TRANSFORMATION_TABLE_IDENTIFIER_INVALID", false);
        identifier(object, "TRANSFORMATION_TABLE_IDENTIFIER_INVALID", false);
        return quoted(catalog) + "." + quoted(namespace) + "." + quoted(object);
    }

    /**
     * The request id must be 32 lower-case hex digits and only its first 16 are used; the table
     * name is cut to 72 characters, so the result is at most 10 + 72 + 1 + 16 = 99 characters and
     * still fits IDENTIFIER.
     */
    static String backupName(
            TransformationCleaningIntegrationService.TableReference output, String requestId) {
        if (requestId == null || !requestId.matches("[0-9a-f]{32}")) {
            throw invalid("TRANSFORMATION_REQUEST_ID_INVALID");
        }
        String base = output.objectName();
        int maximumBase = Math.min(base.length(), 72);
        return "aixun_bak_" + base.substring(0, maximumBase) + "_" + requestId.substring(0, 16);
    }

    /**
     * Validation before quoting means a name can never contain a backtick that would end the
     * quoted identifier.
     */
    private static String quoted(String value) {
        identifier(value, "TRANSFORMATION_IDENTIFIER_INVALID", false);
        return "`" + value + "`";
    }

    private static void identifier(String value, String code, boolean host) {
        if (value == null || value.isBlank() || (host
                ? value.length() > 253 || !value.matches("[A-Za-z0-9.-]+") || value.contains("..")
                : !IDENTIFIER.matcher(value).matches())) {
            throw invalid(code);
        }
    }

    /**
     * Uses Locale.ROOT so case folding gives the same result whatever the JVM's default locale.
     */
    private static String key(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Treats a null rule list as empty, so absent rule kinds need no special casing.
     */
    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    private static IllegalArgumentException invalid(String code) {
        return new IllegalArgumentException(code);
    }

    /**
     * Carries the offending field names, copied so later changes to the caller's list do not show
     * through.
     */
    static final class ValidationException extends IllegalArgumentException {
        private final List<String> fields;

        ValidationException(String code, List<String> fields) {
            super(code);
            this.fields = List.copyOf(fields);
        }

        List<String> fields() { return fields; }
    }

    private static UnsupportedOperationException unsupported(String code) {
        return new UnsupportedOperationException(code);
    }

    record CompiledPlan(ValidatedContext context, String previewSql, String writeSql,
                        List<String> parameters, List<Binding> bindings,
                        List<DictionaryBinding> dictionaryBindings,
                        String unmatchedSql, List<String> unmatchedParameters,
                        List<RelationCheck> relationChecks) {
        /**
         * Each non-null SQL string must fit in 64 KiB of UTF-8; unmatchedSql may be null when
         * there are no dictionaries.
         */
        CompiledPlan {
            for (String sql : new String[] { previewSql, writeSql, unmatchedSql }) {
                if (sql != null && utf8Size(sql) > 65536) {
                    throw invalid("TRANSFORMATION_SQL_BYTE_LIMIT");
                }
            }
            relationChecks = List.copyOf(relationChecks);
        }

        CompiledPlan(ValidatedContext context, String previewSql, String writeSql,
                     List<String> parameters, List<Binding> bindings,
                     List<DictionaryBinding> dictionaryBindings,
                     String unmatchedSql, List<String> unmatchedParameters) {
            this(context, previewSql, writeSql, parameters, bindings, dictionaryBindings,
                    unmatchedSql, unmatchedParameters, List.of());
        }
    }

    /**
     * A lookup-relation self-check: SQL that reads back the exploded payload, the payload to bind,
     * and the expected hex-key to value map.
     */
    record RelationCheck(String sql, String payload, Map<String, String> expected) {}
    record ValidatedContext(
            TransformationCleaningIntegrationService.ConnectionProfile connection,
            TransformationCleaningIntegrationService.TableReference source,
            TransformationCleaningIntegrationService.TableReference output,
            boolean hive) {}
    /**
     * Pairs an output field with its preview aliases; afterAlias is the output column name itself.
     */
    record Binding(String field, String beforeAlias, String afterAlias) {}
    /**
     * sourceSql is the dictionary's input value: an expression over source columns with its own
     * parameters in compile, or a bare stage column reference in compileRelations.
     */
    record DictionaryBinding(String field, String sourceSql, String inputAlias,
                             Map<String, String> dictionary, List<String> sourceParameters) {
        DictionaryBinding {
            sourceParameters = List.copyOf(sourceParameters);
        }

        DictionaryBinding(String field, String sourceSql, String inputAlias,
                          Map<String, String> dictionary) {
            this(field, sourceSql, inputAlias, dictionary, List.of());
        }
    }

    /**
     * beforeSql never holds placeholders; parameters bind, in order, to the '?' marks in afterSql
     * only.
     */
    private record Expression(String beforeSql, String afterSql, List<String> parameters) {
        Expression {
            parameters = List.copyOf(parameters);
        }

        Expression(String beforeSql, String afterSql) {
            this(beforeSql, afterSql, List.of());
        }
    }
}
