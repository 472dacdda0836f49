/*
 * Serves fixed DNS answers on loopback, with UDP and TCP sharing one port number. The constructor
 * reserves a TCP port, tries to bind UDP to the same number, and retries with a new port when that
 * number is taken. It then starts one daemon thread per transport, and both threads build their
 * replies through answer. close shuts both sockets, which makes the blocked receive and accept
 * throw so both loops end.
 */
package com.renretec.linkserver.plugin.device.ip.dns;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * A DNS server for tests on 127.0.0.1, UDP and TCP on the same ephemeral port: NAME has the A
 * records 127.0.0.1 and 127.0.0.2, every other name is NXDOMAIN.
 */
public class DnsResponder implements Closeable
{
  public static final String NAME = "company.example";

  private final DatagramSocket udp;
  private final ServerSocket tcp;

  public DnsResponder() throws IOException
  {
    InetAddress lo = InetAddress.getByName("127.0.0.1");
    ServerSocket ss = null;
    DatagramSocket ds = null;
    // The loop ends once UDP binds; with i starting at 0, the failure at i = 21 is rethrown, so
    // there are at most 22 tries.
    for (int i = 0; ds == null; i++)
    {
      ss = new ServerSocket(0, 5, lo);
      try
      {
        ds = new DatagramSocket(new InetSocketAddress(lo, ss.getLocalPort()));
      } catch (IOException ex)
      {
        // The TCP socket is closed so the next try gets a different port and this one is not held.
        ss.close();
        if (i > 20)
          throw ex;
      }
    }
    tcp = ss;
    udp = ds;
    // The threads start only after both final fields are set, because serveUdp and serveTcp read
    // them.
    start(this::serveUdp);
    start(this::serveTcp);
  }

  /**
   * UDP is bound to the same number, so this one port serves both transports.
   */
  public int getPort()
  {
    return tcp.getLocalPort();
  }

  private static void start(Runnable r)
  {
    Thread t = new Thread(r, "dns responder");
    // Daemon threads keep a responder that is never closed from holding the JVM open.
    t.setDaemon(true);
    t.start();
  }

  /**
   * Copies the query ID and any RD flag into an authoritative reply and echoes the question. The
   * name is compared with a trailing dot because the question's name is absolute. For example,
   * "company.example." with type A gets two A records with TTL 60. The same name with another type
   * gets an empty NOERROR reply, and any other name gets NXDOMAIN.
   */
  static byte[] answer(byte[] query) throws IOException
  {
    Message q = new Message(query);
    Message r = new Message(q.getHeader().getID());
    r.getHeader().setFlag(Flags.QR);
    r.getHeader().setFlag(Flags.AA);
    if (q.getHeader().getFlag(Flags.RD))
      r.getHeader().setFlag(Flags.RD);
    Record question = q.getQuestion();
    r.addRecord(question, Section.QUESTION);
    if (!question.getName().equals(Name.fromString(NAME + ".")))
      r.getHeader().setRcode(Rcode.NXDOMAIN);
    else if (question.getType() == Type.A)
      for (String a : new String[] { "127.0.0.1", "127.0.0.2" })
        r.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName(a)), Section.ANSWER);
    return r.toWire();
  }

  private void serveUdp()
  {
    try
    {
      while (true)
      {
        // Datagrams longer than 512 bytes are cut to 512 by receive.
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        udp.receive(p);
        // The buffer is trimmed to the received length before parsing.
        byte[] out = answer(java.util.Arrays.copyOf(p.getData(), p.getLength()));
        // A round trip as slow as a real server's, so a zero timeout always expires first.
        Thread.sleep(100);
        udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
      }
    } catch (IOException | InterruptedException ex)
    {
      // closed
    }
  }

  private void serveTcp()
  {
    while (!tcp.isClosed())
    {
      try (Socket s = tcp.accept())
      {
        DataInputStream in = new DataInputStream(s.getInputStream());
        // TCP DNS puts a two-byte unsigned length in front of each message, and the reply is
        // framed the same way.
        byte[] query = new byte[in.readUnsignedShort()];
        in.readFully(query);
        byte[] out = answer(query);
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        o.writeShort(out.length);
        o.write(out);
        o.flush();
      } catch (IOException ex)
      {
        // closed, or a broken query
      }
    }
  }

  @Override
  public void close()
  {
    udp.close();
    try
    {
      tcp.close();
    } catch (IOException ex)
    {
      // nothing to do
    }
  }
}
