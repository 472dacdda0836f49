package com.renretec.linkserver.plugin.context.netflow.protocol.misc;


/**
 * An aggregation scheme record keyed as its name says.
 */
public class Scheme_DataInterfaceMatrix extends Scheme_Data {

  public final long input;
  public final long output;

  public Scheme_DataInterfaceMatrix(String router, long flows, long missed, long dPkts, long dOctets, long input, long output) {
    super(router, flows, missed, dPkts, dOctets);
    this.input = input;
    this.output = output;
  }

}
