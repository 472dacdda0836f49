package com.renretec.linkserver.plugin.context.netflow.protocol.misc;


/**
 * An aggregation scheme record keyed as its name says.
 */
public class Scheme_DataNode extends Scheme_Data {

  public final String address;

  public Scheme_DataNode(String router, long flows, long missed, long dPkts, long dOctets, String address) {
    super(router, flows, missed, dPkts, dOctets);
    this.address = address;
  }

}
