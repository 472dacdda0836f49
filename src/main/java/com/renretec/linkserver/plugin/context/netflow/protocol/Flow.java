/*
 * Common shape of one flow record across NetFlow versions: subclasses fill the package-visible raw
 * fields, which NetFlowPacketV5 reads directly, and implement the boxed getters and the show
 * printout.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.linkserver.plugin.context.netflow.protocol.misc.Prefix;

/**
 * The fields of one flow record, whatever the NetFlow version.
 */
public abstract class Flow {

  /**
   * Package-private so packet classes in this package read them without getters; the three
   * addresses are already strings here.
   */
  String srcAddr, dstAddr, nextHopRouter;
  long input, output, dPkts, dOctets, first, last, srcAS, dstAS;
  int srcPort, dstPort;
  int tcpFlags, protocol, tos, srcMask, dstMask;

  public abstract Long getSrcPort();

  public abstract Long getDstPort();

  public abstract Long getProto();

  public abstract Long getTOS();

  public abstract Long getSrcAS();

  public abstract Long getDstAS();

  public abstract Address getSrcAddr();

  public abstract Address getDstAddr();

  public abstract Long getInIf();

  public abstract Long getOutIf();

  public abstract Prefix getSrcPrefix();

  public abstract Prefix getDstPrefix();

  public abstract void show(long sysUptime, long unix_secs, long unix_nsecs, long flow_sequence, long engine_type, long engine_id);

}
