/*
 * Adds a query fingerprint to a finished analytics result by copying it with the fingerprint
 * passed in that position and every other value carried over.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;

final class DataSourceQueryProof {
    private DataSourceQueryProof() {
    }

    /**
     * Accepts only a SUCCEEDED result with an observation time and a 64-character lowercase hex
     * fingerprint; otherwise it throws QUERY_PROOF_UNAVAILABLE.
     */
    static AnalyticsQuery.Result attach(AnalyticsQuery.Result result, String fingerprint) {
        if (result == null || !"SUCCEEDED".equals(result.state()) || result.observedAt() == null
                || fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("QUERY_PROOF_UNAVAILABLE");
        }
        return new AnalyticsQuery.Result(result.state(), result.columns(), result.rows(), result.truncated(),
                result.observedAt(), result.code(), result.executionMillis(), result.timeBucket(), fingerprint,
                result.comparison(), result.relativeWindow(), result.executionBudgetSeconds());
    }
}
