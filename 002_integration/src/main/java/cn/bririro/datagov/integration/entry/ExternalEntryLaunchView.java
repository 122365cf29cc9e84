/*
 * The launch answer: the component key, the ASCII URL to open, whether re-login is needed, and a
 * notice.
 */
package cn.bririro.datagov.integration.entry;

public record ExternalEntryLaunchView(String componentKey, String url,
                                      boolean repeatLoginRequired,
                                      String notice) {}
