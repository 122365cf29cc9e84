/*
 * One current AI provider configuration row joined with its secret binding; version supports
 * optimistic locking.
 */
package cn.bririro.datagov.integration.aiassistant;

record AiProviderRecord(
        long providerId, boolean enabled, String providerType, String model, String endpoint,
        String secretRef, String secretFingerprint, int timeoutSeconds, String status, long version) {
}
