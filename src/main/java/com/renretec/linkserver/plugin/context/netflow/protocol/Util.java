package com.renretec.linkserver.plugin.context.netflow.protocol;

/**
 * Big-endian number and address helpers for NetFlow records.
 */
public class Util {

  /**
   * The unsigned big-endian number in len bytes from off.
   */
  public static long to_number(byte[] buf, int off, int len) {
    long result = 0;
    for(int i = 0; i < len; i++) {
      result = (result << 8) | (buf[off + i] & 0xFF);
    }
    return result;
  }

  /**
   * The dotted quad of an IPv4 address held in the low 32 bits.
   */
  public static String str_addr(long addr) {
    return ((addr >> 24) & 0xFF) + "." + ((addr >> 16) & 0xFF) + "." + ((addr >> 8) & 0xFF) + "." + (addr & 0xFF);
  }

}
