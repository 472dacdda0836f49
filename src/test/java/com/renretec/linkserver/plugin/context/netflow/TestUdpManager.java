/*
 * Checks that a started UdpManager passes a submitted datagram to a mocked parser, then hands the
 * parsed packet to a mocked consumer. Log4j is set up once, when the class loads, so the manager's
 * "ag.context.netflow" debug output is visible. The test starts the manager, waits, submits one
 * datagram, waits again and stops the manager.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.event.AggreGateEventAppender;
import com.renretec.linkserver.plugin.context.netflow.protocol.UdpPacket;

import java.net.DatagramPacket;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jmock.Expectations;
import org.jmock.Mockery;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class TestUdpManager {

  static {
    // BasicConfigurator adds a console appender to the root logger. The extra appender and the
    // DEBUG level apply only to the "ag.context.netflow" logger and its children.
    BasicConfigurator.configure();
    LogManager.getLogger("ag.context.netflow").addAppender(new AggreGateEventAppender());
    Logger.getLogger("ag.context.netflow").setLevel(Level.DEBUG);
  }

  Mockery context;

  @Before
  public void setUp() throws Exception {
    this.context = new JUnit4Mockery();
  }

  /**
   * Parser and consumer are each expected exactly once, so the datagram must pass through both
   * within the sleeps below.
   */
  @Test
  public void testParsesUdpPacketAndPassesNetflowPacketToConsumer() throws InterruptedException, UdpParsingException {
    final byte[] buffer = new byte[100];
    final DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
    final UdpParser parser = context.mock(UdpParser.class);
    final UdpConsumer consumer = context.mock(UdpConsumer.class);
    UdpManager udpManager = new UdpManager(parser, consumer, 2055, 15000, 100 * 1024);

    context.checking(new Expectations() {{
      final UdpPacket packet1 = context.mock(UdpPacket.class);
      // DatagramPacket does not override equals, so this matches only the very instance later
      // given to process.
      oneOf(parser).createPacket(with(datagram));
      will(returnValue(packet1));
      oneOf(consumer).process(packet1);
    }});

    Logger.getLogger("ag.context.netflow").debug("------------ Test: Starting UdpManager...");
    udpManager.start();
    // Fixed waits: 50 ms for the start, 500 ms for the handling. If handling takes longer, the
    // expectations are not met when jMock verifies at test end.
    Thread.sleep(50);
    Logger.getLogger("ag.context.netflow").debug("------------ Test: Processing a datagram...");
    udpManager.process(datagram);
    Logger.getLogger("ag.context.netflow").debug("------------ Test: Datagram submitted, waiting...");
    Thread.sleep(500);
    Logger.getLogger("ag.context.netflow").debug("------------ Test: Finished");
    // jMock verifies both expectations when the test method returns, after this stop.
    udpManager.stop();

  }

}
