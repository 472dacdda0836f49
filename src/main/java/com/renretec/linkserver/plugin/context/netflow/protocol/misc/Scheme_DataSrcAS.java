package com.renretec.linkserver.plugin.context.netflow.protocol.misc;


/**
 * An aggregation scheme record keyed as its name says.
 */
public class Scheme_DataSrcAS extends Scheme_Data {

  public final long srcAS;

  public Scheme_DataSrcAS(String router, long flows, long missed, long dPkts, long dOctets, long srcAS) {
    super(router, flows, missed, dPkts, dOctets);
    this.srcAS = srcAS;
  }

}
