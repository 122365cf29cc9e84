/*
 * Applies a native query policy to analytics plans and their output. `guarded` checks that masked
 * fields are only projected, then returns a copy of the plan with the policy's row filters
 * appended after the plan's own. `validate` enforces the allowed shapes of a mask, and `protect`
 * masks one output value after the query has run.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.governance.api.nativemetadata.NativeQueryPolicyApi;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

final class DataSourceBiQueryPolicy {

    /**
     * Any null plan part, null policy list, null filter, null sort or null measure is rejected, as
     * is a second mask for the same field.
     */
    static AnalyticsQuery.Plan guarded(AnalyticsQuery.Plan plan, NativeQueryPolicyApi.Decision policy) {
        if (plan == null || policy == null || plan.filters() == null || plan.dimensions() == null || plan.measures() == null
                || plan.sort() == null || policy.masks() == null || policy.filters() == null) {
            throw new IllegalArgumentException();
        }
        HashSet<String> protectedFields = new HashSet<>();
        policy.masks().forEach(mask -> {
            validate(mask);
            if (!protectedFields.add(mask.field())) {
                throw new IllegalArgumentException();
            }
        });
        if (plan.relativeWindow() != null && protectedFields.contains(plan.relativeWindow().field())) {
            throw new IllegalArgumentException("PROTECTED_FIELD_ANALYSIS_DENIED");
        }
        // Masked fields may only be projected, never grouped, filtered, sorted or aggregated.
        if (plan.dimensions().stream().anyMatch(protectedFields::contains)
                || plan.filters().stream().anyMatch(f -> f == null || protectedFields.contains(f.field()))
                || plan.sort().stream().anyMatch(s -> s == null || protectedFields.contains(s.field()))
                || plan.measures().stream().anyMatch(m -> m == null || protectedFields.contains(m.field())
                || protectedFields.contains(m.alias()))
                || policy.filters().stream().anyMatch(f -> f == null || protectedFields.contains(f.field()))) {
            throw new IllegalArgumentException("PROTECTED_FIELD_ANALYSIS_DENIED");
        }
        // Comparison outputs are checked for their baseline, difference and rate aliases, for the
        // same reason as measure aliases.
        if (plan.comparison() != null && plan.comparison().outputs().stream().anyMatch(o -> o == null
                || protectedFields.contains(o.baselineAlias()) || protectedFields.contains(o.differenceAlias())
                || protectedFields.contains(o.rateAlias()))) {
            throw new IllegalArgumentException("PROTECTED_FIELD_ANALYSIS_DENIED");
        }
        ArrayList<AnalyticsQuery.Filter> filters = new ArrayList<>(plan.filters());
        policy.filters().forEach(f -> filters.add(new AnalyticsQuery.Filter(f.field(), f.operator(), f.values())));
        return new AnalyticsQuery.Plan(plan.columns(), plan.dimensions(), plan.measures(), List.copyOf(filters), plan.sort(),
                plan.limit(), plan.pivotTotals(), plan.categoryRemainder(), plan.timeBucket(),
                plan.comparison(), plan.relativeWindow(), plan.maxExecutionSeconds());
    }

    /**
     * A field name must be an identifier of 1 to 128 characters. REPLACE needs a replacement of 1
     * to 100 characters. MASK needs one mask character at or above 0x20, and keep counts from 0 to
     * 32 when they are given. Any other strategy is unsupported.
     */
    static void validate(NativeQueryPolicyApi.Mask mask) {
        if (mask == null || mask.field() == null || !mask.field().matches("[A-Za-z_][A-Za-z0-9_]{0,127}")) {
            throw new IllegalArgumentException();
        }
        if ("REPLACE".equals(mask.strategy())) {
            if (mask.replacement() == null || mask.replacement().isEmpty() || mask.replacement().length() > 100) {
                throw new IllegalArgumentException();
            }
        } else if ("MASK".equals(mask.strategy())) {
            if (mask.maskCharacter() == null || mask.maskCharacter().length() != 1
                    || mask.maskCharacter().charAt(0) < 0x20
                    || mask.prefixKeep() != null && (mask.prefixKeep() < 0 || mask.prefixKeep() > 32)
                    || mask.suffixKeep() != null && (mask.suffixKeep() < 0 || mask.suffixKeep() > 32)) {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException("PROTECTION_ALGORITHM_UNSUPPORTED");
        }
    }

    /**
     * Null values and unmasked columns pass through unchanged, and REPLACE returns the replacement
     * for every non-null value. MASK works on code points: "ABCDEFGH" with prefix 2, suffix 2 and
     * "*" becomes "AB****GH". If the value is no longer than prefix plus suffix, it is fully
     * masked, so "ABC" becomes "***".
     */
    static String protect(String value, NativeQueryPolicyApi.Mask mask) {
        if (value == null || mask == null) {
            return value;
        }
        validate(mask);
        if ("REPLACE".equals(mask.strategy())) {
            return mask.replacement();
        }
        int[] points = value.codePoints().toArray();
        int prefix = Objects.requireNonNullElse(mask.prefixKeep(), 0);
        int suffix = Objects.requireNonNullElse(mask.suffixKeep(), 0);
        if (points.length <= prefix + suffix) {
            return mask.maskCharacter().repeat(points.length);
        }
        return new String(points, 0, prefix) + mask.maskCharacter().repeat(points.length - prefix - suffix)
                + new String(points, points.length - suffix, suffix);
    }

}
