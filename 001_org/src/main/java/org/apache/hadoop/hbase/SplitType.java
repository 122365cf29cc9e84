package org.apache.hadoop.hbase;

import org.apache.hadoop.hbase.classification.InterfaceAudience;

/**
 * Split type to define the rule when split a region.
 */
@InterfaceAudience.Private
public enum SplitType {
  /**
   * Normal split.
   */
  NORMAL_SPLIT(1),

  /**
   * Multi split.
   */
  MULTI_SPLIT(2);

  /**
   * Numeric code carried with each split type; NORMAL_SPLIT is 1 and MULTI_SPLIT is 2, independent
   * of ordinal().
   */
  private int code;

  SplitType(int code) { this.code = code; }

  public int getCode() { return code; }
}
