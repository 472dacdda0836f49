/*
 * Sends real datagrams over the loopback interface to a running UdpListener. It checks that at
 * least one datagram arrives byte for byte, and that stop ends the thread.
 */
package com.renretec.linkserver.plugin.context.netflow;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.is;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvUdpListener {

  @Test
  public void testReceivesPacketsThenStops() throws InterruptedException, IOException {
    final byte[] packet = initializePacket();
    final InetAddress address = InetAddress.getByName("127.0.0.1");
    final int port = 55555;
    final int timeout = 10;
    final PacketCounter packetCounter = new PacketCounter(packet);
    // The buffer is twice the packet size, so each 1000-byte datagram fits whole. The 10 ms
    // timeout lets the loop see the stop flag quickly. Port 55555 must be free.
    final UdpListener listener = new UdpListener(port, timeout, packetCounter, packet.length * 2);
    final Thread thread = listener.getThread();
    assertThat(thread.isAlive(), is(equalTo(false)));
    listener.start();
    assertThat(thread.isAlive(), is(equalTo(true)));

    // The socket is bound asynchronously after start, so early packets can be lost; the test
    // therefore asserts only that the count is above zero.
    int count = 10;
    for (int i = 0; i < count; i++) {
      send(packet, address, port);
      Thread.sleep(50);
    }

    listener.stop();
    // Waits for the loop to see the finished flag after its receive times out.
    thread.join(1000);
    assertThat("Thread is expected to have stopped", thread.isAlive(), is(equalTo(false)));
    assertThat("No packets received", packetCounter.getReceivedPacketsCount(), is(greaterThan(0)));
  }

  private void send(byte[] packet, InetAddress address, int port) throws SocketException, IOException {
    DatagramPacket dp = new DatagramPacket(packet, packet.length, address, port);
    try (DatagramSocket ds = new DatagramSocket()) {
      ds.setSoTimeout(10);
      ds.send(dp);
    }
  }

  private byte[] initializePacket() {
    byte[] packet = new byte[1000];
    for (int i = 0; i < packet.length; i++) {
      packet[i] = 'e';
    }
    return packet;
  }

  /**
   * Copies exactly the received bytes, from the packet's offset through its length, and compares
   * them with the sent array before counting the packet.
   */
  private final class PacketCounter implements UdpProcessor {

    private final byte[] expectedData;
    int receivedPackets;

    PacketCounter(byte[] expectedBytes) {
      expectedData = expectedBytes;
      receivedPackets = 0;
    }

    @Override
    public void process(DatagramPacket packet) {
      byte[] actualData = new byte[packet.getLength()];
      System.arraycopy(packet.getData(), packet.getOffset(), actualData, 0, packet.getLength());
      assertThat(actualData, is(equalTo(expectedData)));
      receivedPackets++;
    }

    public int getReceivedPacketsCount() {
      return receivedPackets;
    }

  }
}
