/*
 * One catalog row: its availabilityStatus and launchable flag decide whether the UI offers a
 * launch.
 */
package cn.bririro.datagov.integration.entry;

public record ExternalEntryView(String componentKey, String displayName, String version,
                                String entryMode, String signOnMode, String capabilityBoundary,
                                String availabilityStatus, boolean launchable) {}
