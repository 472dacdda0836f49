/*
 * Pairs an address held as a number with its mask length and prints them in slash notation.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol.misc;

import com.renretec.linkserver.plugin.context.netflow.protocol.Util;

/**
 * An IPv4 address with its mask length.
 */
public class Prefix {

  public final long address;
  public final long mask;

  public Prefix(long address, long mask) {
    this.address = address;
    this.mask = mask;
  }

  @Override
  public String toString() {
    // The mask is printed as a plain number, so mask 24 yields the dotted quad followed by /24.
    return Util.str_addr(address) + "/" + mask;
  }

}
