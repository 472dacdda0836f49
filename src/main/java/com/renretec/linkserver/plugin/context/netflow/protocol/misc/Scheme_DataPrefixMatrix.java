/*
 * Aggregation record keyed by a source side and a destination side, each made of a prefix, an AS
 * number and an interface index, added on top of the shared counters.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol.misc;


/**
 * An aggregation scheme record keyed as its name says.
 */
public class Scheme_DataPrefixMatrix extends Scheme_Data {

  /**
   * Source-side fields; input belongs with the source side just as output belongs with the
   * destination side below.
   */
  public final Prefix srcPrefix;
  public final long srcAS;
  public final long input;
  /**
   * Destination side, mirroring the three source fields in the same order the constructor takes
   * them.
   */
  public final Prefix dstPrefix;
  public final long dstAS;
  public final long output;

  public Scheme_DataPrefixMatrix(String router, long flows, long missed, long dPkts, long dOctets, Prefix srcPrefix, long srcAS, long input, Prefix dstPrefix, long dstAS, long output) {
    super(router, flows, missed, dPkts, dOctets);
    this.srcPrefix = srcPrefix;
    this.srcAS = srcAS;
    this.input = input;
    this.dstPrefix = dstPrefix;
    this.dstAS = dstAS;
    this.output = output;
  }

}
