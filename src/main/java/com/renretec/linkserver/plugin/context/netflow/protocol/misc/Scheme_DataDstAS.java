package com.renretec.linkserver.plugin.context.netflow.protocol.misc;


/**
 * An aggregation scheme record keyed as its name says.
 */
public class Scheme_DataDstAS extends Scheme_Data {

  public final long dstAS;

  public Scheme_DataDstAS(String router, long flows, long missed, long dPkts, long dOctets, long dstAS) {
    super(router, flows, missed, dPkts, dOctets);
    this.dstAS = dstAS;
  }

}
