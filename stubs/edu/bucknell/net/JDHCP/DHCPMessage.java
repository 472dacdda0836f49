// Stand-in for the JDHCP library's DHCP message (not served by Maven Central): a BOOTP header with the magic cookie and TLV options, built and parsed in the wire format of RFC 2131.
package edu.bucknell.net.JDHCP;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class DHCPMessage {
  private static final byte[] MAGIC_COOKIE = { 99, (byte) 130, 83, 99 };
  private static final int HEADER_LENGTH = 236;

  private final InetAddress destination;
  private final int port;
  private byte op;
  private byte htype;
  private byte hlen;
  private byte hops;
  private int xid;
  private short secs;
  private short flags;
  private byte[] ciaddr = new byte[4];
  private byte[] yiaddr = new byte[4];
  private byte[] siaddr = new byte[4];
  private byte[] giaddr = new byte[4];
  private byte[] chaddr = new byte[16];
  private final Map<Integer, byte[]> options = new LinkedHashMap<Integer, byte[]>();

  public DHCPMessage(InetAddress destination, int port) {
    this.destination = destination;
    this.port = port;
  }

  public InetAddress getDestination() {
    return destination;
  }

  public int getPort() {
    return port;
  }

  public void setOp(byte op) {
    this.op = op;
  }

  public byte getOp() {
    return op;
  }

  public void setHtype(byte htype) {
    this.htype = htype;
  }

  public void setHlen(byte hlen) {
    this.hlen = hlen;
  }

  public void setHops(byte hops) {
    this.hops = hops;
  }

  public void setXid(int xid) {
    this.xid = xid;
  }

  public int getXid() {
    return xid;
  }

  public void setSecs(short secs) {
    this.secs = secs;
  }

  public void setFlags(short flags) {
    this.flags = flags;
  }

  public void setChaddr(byte[] chaddr) {
    this.chaddr = fixed(chaddr, 16);
  }

  public void setGiaddr(byte[] giaddr) {
    this.giaddr = fixed(giaddr, 4);
  }

  public byte[] getYiaddr() {
    return yiaddr;
  }

  public void setOption(int code, byte[] value) {
    options.put(code, value);
  }

  private static byte[] fixed(byte[] value, int length) {
    byte[] result = new byte[length];
    System.arraycopy(value, 0, result, 0, Math.min(length, value.length));
    return result;
  }

  public byte[] toBytes() {
    ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
    header.put(op).put(htype).put(hlen).put(hops).putInt(xid).putShort(secs).putShort(flags);
    header.put(ciaddr).put(yiaddr).put(siaddr).put(giaddr).put(chaddr);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Only the first 44 header bytes carry fields; the other 192 are the sname and file fields of
    // RFC 2131. This stub always sends them as zeros, and parse skips them by moving to byte 236.
    // So unlike the JDHCP class, which keeps a server name and a boot file name, it can neither
    // set nor read either one.
    out.write(header.array(), 0, HEADER_LENGTH);
    out.write(MAGIC_COOKIE, 0, 4);
    for(Map.Entry<Integer, byte[]> option : options.entrySet()) {
      out.write(option.getKey());
      out.write(option.getValue().length);
      out.write(option.getValue(), 0, option.getValue().length);
    }
    out.write(255);
    return out.toByteArray();
  }

  /**
   * Reads a message in the wire format; false when it is too short or lacks the magic cookie.
   */
  public boolean parse(byte[] data, int length) {
    if(length < HEADER_LENGTH + 4) {
      return false;
    }
    ByteBuffer in = ByteBuffer.wrap(data, 0, length);
    op = in.get();
    htype = in.get();
    hlen = in.get();
    hops = in.get();
    xid = in.getInt();
    secs = in.getShort();
    flags = in.getShort();
    in.get(ciaddr = new byte[4]).get(yiaddr = new byte[4]).get(siaddr = new byte[4]).get(giaddr = new byte[4]).get(chaddr = new byte[16]);
    in.position(HEADER_LENGTH);
    byte[] cookie = new byte[4];
    in.get(cookie);
    if(!java.util.Arrays.equals(cookie, MAGIC_COOKIE)) {
      return false;
    }
    options.clear();
    while(in.hasRemaining()) {
      int code = in.get() & 0xFF;
      if(code == 255) {
        break;
      }
      if(code == 0 || !in.hasRemaining()) {
        continue;
      }
      int len = in.get() & 0xFF;
      byte[] value = new byte[Math.min(len, in.remaining())];
      in.get(value);
      options.put(code, value);
    }
    return true;
  }
}
