/*
 * Aggregation record keyed by one prefix together with an AS number and an interface index, added
 * on top of the shared counters.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol.misc;


/**
 * An aggregation scheme record keyed as its name says.
 */
public class Scheme_DataPrefix extends Scheme_Data {

  /**
   * Address and mask travel together here; toString gives the slash form.
   */
  public final Prefix prefix;
  public final long as;
  public final long ifIndex;

  public Scheme_DataPrefix(String router, long flows, long missed, long dPkts, long dOctets, Prefix prefix, long as, long ifIndex) {
    super(router, flows, missed, dPkts, dOctets);
    this.prefix = prefix;
    this.as = as;
    this.ifIndex = ifIndex;
  }

}
