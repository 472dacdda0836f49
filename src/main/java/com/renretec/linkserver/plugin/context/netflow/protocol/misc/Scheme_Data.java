package com.renretec.linkserver.plugin.context.netflow.protocol.misc;

/**
 * The counters every aggregation scheme record carries: router, flows, missed, packets, octets.
 */
public class Scheme_Data {

  public final String router;
  public final long flows, missed, dPkts, dOctets;

  public Scheme_Data(String router, long flows, long missed, long dPkts, long dOctets) {
    this.router = router;
    this.flows = flows;
    this.missed = missed;
    this.dPkts = dPkts;
    this.dOctets = dOctets;
  }

}
