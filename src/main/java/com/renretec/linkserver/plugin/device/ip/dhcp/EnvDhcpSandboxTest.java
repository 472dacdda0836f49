package com.renretec.linkserver.plugin.device.ip.dhcp;

import java.io.IOException;
import java.net.SocketException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class EnvDhcpSandboxTest
{
  private static final String MAC_ADDRESS = "00:00:00:00:00:00";

  private DhcpClient client;

  public EnvDhcpSandboxTest()
  {
    BasicConfigurator.configure();
  }

  @Before
  public void setUp() throws SocketException
  {
    Logger.getLogger("ag.device.ip").warn("Creating client");
    client = new DhcpClient(MAC_ADDRESS, 3000);
  }

  @After
  public void tearDown()
  {
    if (client != null)
    {
      Logger.getLogger("ag.device.ip").warn("Stopping client");
      client.stop();
    }
  }

  @Test
  public void testSuccessfulDiscover() throws IOException
  {
    final String dhcpAddress = "192.168.1.1";
    
    boolean result = client.discover(dhcpAddress);
    MatcherAssert.assertThat("Unable to discover DHCP at " + dhcpAddress, result, Matchers.is(true));
  }

  @Test
  public void testFailedDiscover() throws IOException
  {
    final String dhcpAddress = "192.168.1.2";
    
    // Expects false once the 3000 ms timeout passes without a matching reply.
    boolean result = client.discover(dhcpAddress);
    MatcherAssert.assertThat(result, Matchers.is(false));
  }
}
