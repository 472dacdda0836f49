package com.renretec.linkserver.plugin.context.netflow.protocol;

/**
 * An IPv4 address held as a number.
 */
public class Address {

  private final long address;

  public Address(long address) {
    this.address = address;
  }

  public long getAddress() {
    return address;
  }

  @Override
  public String toString() {
    return Util.str_addr(address);
  }

}
