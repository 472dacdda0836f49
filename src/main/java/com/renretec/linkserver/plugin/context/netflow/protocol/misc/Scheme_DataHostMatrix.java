/*
 * Aggregation record keyed by a source and destination host pair, added on top of the shared
 * counters.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol.misc;


/**
 * An aggregation scheme record keyed as its name says.
 */
public class Scheme_DataHostMatrix extends Scheme_Data {

  /**
   * Kept as already formatted strings, unlike the Prefix fields of the prefix records.
   */
  public final String srcAddr;
  public final String dstAddr;

  public Scheme_DataHostMatrix(String router, long flows, long missed, long dPkts, long dOctets, String srcAddr, String dstAddr) {
    super(router, flows, missed, dPkts, dOctets);
    this.srcAddr = srcAddr;
    this.dstAddr = dstAddr;
  }

}
