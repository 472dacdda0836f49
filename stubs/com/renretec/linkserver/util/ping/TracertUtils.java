// Stand-in for the host server's traceroute: a minimal one through the JDK's echo with a time to live, which finds the hop count to the destination (routers on the way show as unanswered hops).
package com.renretec.linkserver.util.ping;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class TracertUtils {
  public static Map<Integer, TracertRequestResult[]> icmpTraceroute(InetAddress destination, InetAddress source, int id, long timeout, int perHop, int maxTtl) {
    return traceroute(destination, timeout, perHop, maxTtl);
  }

  public static Map<Integer, TracertRequestResult[]> udpTraceroute(InetAddress destination, InetAddress source, int id, long timeout, int perHop, int maxTtl) {
    return traceroute(destination, timeout, perHop, maxTtl);
  }

  /**
   * Hops in order, each with perHop probes; it stops at the hop where the destination answers.
   */
  private static Map<Integer, TracertRequestResult[]> traceroute(InetAddress destination, long timeout, int perHop, int maxTtl) {
    Map<Integer, TracertRequestResult[]> hops = new LinkedHashMap<Integer, TracertRequestResult[]>();
    for(int ttl = 1; ttl <= maxTtl; ttl++) {
      TracertRequestResult[] probes = new TracertRequestResult[perHop];
      boolean reached = false;
      for(int i = 0; i < perHop; i++) {
        long start = System.nanoTime();
        try {
          if(destination.isReachable(null, ttl, (int) timeout)) {
            probes[i] = new TracertRequestResult(destination.getAddress(), (System.nanoTime() - start) / 1000000, null);
            reached = true;
          } else {
            probes[i] = new TracertRequestResult(null, null, "No reply");
          }
        } catch(IOException ex) {
          probes[i] = new TracertRequestResult(null, null, ex.getMessage());
        }
      }
      hops.put(ttl, probes);
      if(reached) {
        break;
      }
    }
    return hops;
  }
}
