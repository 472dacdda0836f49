// Stand-in for the host server's traceroute: real TTL-limited probes sent by Debian's traceroute (package traceroute), whose numeric output is read hop by hop.
package com.renretec.linkserver.util.ping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracertUtils {
  private static final Pattern HOP = Pattern.compile("^\\s*(\\d+)\\s+(.*)$");

  public static Map<Integer, TracertRequestResult[]> icmpTraceroute(InetAddress destination, InetAddress source, int id, long timeout, int perHop, int maxTtl) {
    return traceroute(true, destination, timeout, perHop, maxTtl);
  }

  public static Map<Integer, TracertRequestResult[]> udpTraceroute(InetAddress destination, InetAddress source, int id, long timeout, int perHop, int maxTtl) {
    return traceroute(false, destination, timeout, perHop, maxTtl);
  }

  /**
   * Hops in order, each with perHop probes (null where none was reported); traceroute itself stops
   * at the hop where the destination answers. The source and identifier are chosen by the system.
   */
  private static Map<Integer, TracertRequestResult[]> traceroute(boolean icmp, InetAddress destination, long timeout, int perHop, int maxTtl) {
    List<String> command = new ArrayList<String>();
    command.add("traceroute");
    if(icmp) {
      command.add("-I");
    }
    command.add("-n");
    command.add("-q");
    command.add(Integer.toString(perHop));
    command.add("-m");
    command.add(Integer.toString(maxTtl));
    command.add("-w");
    command.add(timeout / 1000.0 + ",0,0");
    command.add(destination.getHostAddress());
    Map<Integer, TracertRequestResult[]> hops = new LinkedHashMap<Integer, TracertRequestResult[]>();
    StringBuilder messages = new StringBuilder();
    try {
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while((line = reader.readLine()) != null) {
        Matcher m = HOP.matcher(line);
        if(m.matches()) {
          hops.put(Integer.valueOf(m.group(1)), parseProbes(m.group(2).trim().split("\\s+"), perHop));
        } else if(!line.startsWith("traceroute to ")) {
          messages.append(line).append(' ');
        }
      }
      if(process.waitFor() != 0 && hops.isEmpty()) {
        throw new IllegalStateException("traceroute failed: " + messages.toString().trim());
      }
    } catch(IOException ex) {
      throw new IllegalStateException("Cannot run traceroute: " + ex.getMessage(), ex);
    } catch(InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Traceroute interrupted", ex);
    }
    return hops;
  }

  /**
   * Reads "addr t ms t ms", "*" for a lost probe, a new address before a probe answered by another
   * router, and "!H"-like marks for an unreachable answer to the probe before them.
   */
  private static TracertRequestResult[] parseProbes(String[] words, int perHop) {
    TracertRequestResult[] probes = new TracertRequestResult[perHop];
    byte[] address = null;
    int n = 0;
    for(int i = 0; i < words.length; i++) {
      String word = words[i];
      if(word.equals("*")) {
        if(n < perHop) {
          probes[n++] = new TracertRequestResult(null, null, "No reply");
        }
      } else if(word.startsWith("!")) {
        if(n > 0) {
          probes[n - 1] = new TracertRequestResult(null, null, "Unreachable (" + word + ")");
        }
      } else if(i + 1 < words.length && words[i + 1].equals("ms")) {
        if(n < perHop) {
          probes[n++] = new TracertRequestResult(address, Math.round(Double.parseDouble(word)), null);
        }
        i++;
      } else if(word.matches("[0-9a-fA-F.:]+")) {
        try {
          address = InetAddress.getByName(word).getAddress();
        } catch(IOException ex) {
          address = null;
        }
      }
    }
    return probes;
  }
}
