package com.renretec.linkserver.plugin.device.ip.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

/**
 * Raw socket checks against a loopback echo started in the test, without the driver.
 */
public class UdpEchoSandbox {

	@Test
	public void testSuccessful() throws IOException {

		DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				DatagramPacket p = new DatagramPacket(new byte[100], 100);
				echo.receive(p);
				echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
			} catch (IOException ex) {
				// the test fails on the missing echo
			}
		}).start();
		DatagramSocket socket = new DatagramSocket();
		// Without a timeout, receive would block forever if no echo arrives.
		socket.setSoTimeout(1000);

		// Send message to UDP Echo server:
		String packetData = "Test message";
		byte buf[] = packetData.getBytes();
		InetAddress address = InetAddress.getByName("127.0.0.1");
		DatagramPacket packet = new DatagramPacket(buf, buf.length, address, echo.getLocalPort());
		try {
			socket.send(packet);

			// Receive message from UDP Echo service:
			packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
		} finally {
			socket.close();
			echo.close();
		}

		// Check remote host answer
		final String received = new String(packet.getData(), 0, packet.getLength());
		MatcherAssert.assertThat(received,
				Matchers.is(Matchers.equalTo("Test message")) );
	}

	@Test
	public void testCorrectTimeout() throws IOException {

		DatagramSocket socket = new DatagramSocket();
		int expectedTimeout = 1500;
		socket.setSoTimeout(expectedTimeout);

		// Send message to UDP Echo server:
		String packetData = "Test message";
		byte buf[] = packetData.getBytes();
		// A host and port that are expected not to answer, so receive must time out.
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		InetAddress address = InetAddress.getByName("127.0.0.1");
		DatagramPacket outPacket = new DatagramPacket(buf, buf.length, address, silent.getLocalPort());
		socket.send(outPacket);

		// Receive message from UDP Echo service:
		boolean timeouted = false;
		long start = System.currentTimeMillis();
		long finish = 0;
		try {
			DatagramPacket inPacket = new DatagramPacket(buf, buf.length);
			socket.receive(inPacket);
		} catch (IOException ex) {
			finish = System.currentTimeMillis();
			timeouted = true;
		}

		socket.close();
		silent.close();

		// Check timeout value
		MatcherAssert.assertThat(timeouted, Matchers.is(true));
		// The elapsed time must fall in [1500, 2500) ms. finish stays 0 only if no timeout
		// happened, and the assertion above fails first in that case.
		long actualTimeout = finish - start;
		// Maximum additional timeout is 1 second
		MatcherAssert.assertThat(actualTimeout, Matchers.is(
				Matchers.not(Matchers.lessThan(Long.valueOf(expectedTimeout)))));
		MatcherAssert.assertThat(actualTimeout, Matchers.is(
				Matchers.lessThan(Long.valueOf(expectedTimeout + 1000))));
	}

}
