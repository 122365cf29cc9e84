package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;

/**
 * Thrown when a region has been hijacked by another region server.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class RegionHijackedException extends IOException {
  /**
   * Thrown when another region server holds the region this one was serving.
   */
  public RegionHijackedException(String message) {
    super(message);
  }
}
