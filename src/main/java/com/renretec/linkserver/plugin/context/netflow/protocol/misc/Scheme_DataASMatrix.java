package com.renretec.linkserver.plugin.context.netflow.protocol.misc;


/**
 * An aggregation scheme record keyed as its name says.
 */
public class Scheme_DataASMatrix extends Scheme_Data {

  public final long srcAS;
  public final long dstAS;

  public Scheme_DataASMatrix(String router, long flows, long missed, long dPkts, long dOctets, long srcAS, long dstAS) {
    super(router, flows, missed, dPkts, dOctets);
    this.srcAS = srcAS;
    this.dstAS = dstAS;
  }

}
