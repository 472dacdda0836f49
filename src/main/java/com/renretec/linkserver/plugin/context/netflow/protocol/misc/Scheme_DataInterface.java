package com.renretec.linkserver.plugin.context.netflow.protocol.misc;


/**
 * An aggregation scheme record keyed as its name says.
 */
public class Scheme_DataInterface extends Scheme_Data {

  public final long ifIndex;

  public Scheme_DataInterface(String router, long flows, long missed, long dPkts, long dOctets, long ifIndex) {
    super(router, flows, missed, dPkts, dOctets);
    this.ifIndex = ifIndex;
  }

}
