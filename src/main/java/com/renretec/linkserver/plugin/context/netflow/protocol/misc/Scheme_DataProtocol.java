package com.renretec.linkserver.plugin.context.netflow.protocol.misc;

import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;

/**
 * An aggregation scheme record keyed as its name says.
 */
public class Scheme_DataProtocol extends Scheme_Data {

  public final Flow flow;

  public Scheme_DataProtocol(String router, long flows, long missed, long dPkts, long dOctets, Flow flow) {
    super(router, flows, missed, dPkts, dOctets);
    this.flow = flow;
  }

}
