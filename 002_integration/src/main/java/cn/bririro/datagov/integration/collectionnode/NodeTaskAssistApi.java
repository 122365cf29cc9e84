/*
 * Holds the request, fact and response records exchanged by the node task assist endpoint; the
 * class itself cannot be instantiated.
 */
package cn.bririro.datagov.integration.collectionnode;

import java.util.List;

public final class NodeTaskAssistApi {
  private NodeTaskAssistApi() {}

  public record Selection(
      String nodeId, long nodeVersion, String taskId, long taskVersion) {}

  public record Fact(
      String key, String kind, String required, String recorded, String state, String observedAt) {}

  public record Context(
      Selection selection, String fingerprint, List<Fact> facts, String conclusion) {}
}
