/*
 * Runs an acceptance test that discovers a range of addresses spanning 15 either side of one host,
 * then checks that each requested address got a result, the centre host is alive and all results
 * finished, logging the elapsed time.
 */
package com.renretec.linkserver.plugin.context.netmanagement.discovery;

import com.renretec.linkserver.plugin.context.discovery.Discovery;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryResultRepository;
import com.renretec.linkserver.plugin.context.discovery.hostaddress.HostAddress;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class DiscoveryAcceptanceSandboxTests extends DiscoveryTestCase
{

    public DiscoveryAcceptanceSandboxTests() throws Exception
    {
        super();
    }

    @Test
    public void pingEM202() throws Exception
    {
        long start = System.currentTimeMillis();
        HostAddress startAddress = new HostAddress(new HostAddress("192.168.1.21").asNumber() - 15);
        HostAddress endAddress = new HostAddress(new HostAddress("192.168.1.21").asNumber() + 15);
        List<HostAddress> addresses = startAddress.allAddressesTo(endAddress);
        List<String> addressStrings = new LinkedList<String>();
        for (HostAddress each: addresses)
            addressStrings.add(each.toString());
        Discovery discovery = fastDiscovery(addressStrings);
        discovery.setThreadCount(83);
        discovery.execute();
        DiscoveryResultRepository results = discovery.getResults();
        // Comparing against the requested list catches addresses dropped or reported twice.
        assertEquals(addressStrings.size(), results.size());
        // Passes only when the centre host answers from the test machine.
        assertTrue(results.addressIsAlive("192.168.1.21"));
        assertAllFinished(results);
        long finish = System.currentTimeMillis();
        // Elapsed time covers range building as well as discovery.
        Logger.getLogger("ag.test").info("test: " + (finish - start) + " ms.");
    }

}
