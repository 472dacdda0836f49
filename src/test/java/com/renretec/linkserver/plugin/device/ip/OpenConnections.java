package com.renretec.linkserver.plugin.device.ip;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Counts the connections to a port of 127.0.0.1 that are still established, from the kernel's TCP
 * tables (Linux); a connection its client has closed is no longer established.
 */
public class OpenConnections
{
  public static int to(int port) throws IOException
  {
    int count = 0;
    for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
    {
      for (String line : Files.readAllLines(Paths.get(table)))
      {
        // remote address (127.0.0.1, also as an IPv4-mapped address) and port in hex; state 01 is
        // established
        String[] fields = line.trim().split("\\s+");
        if (fields[2].endsWith(String.format("0100007F:%04X", port)) && fields[3].equals("01"))
        {
          count++;
        }
      }
    }
    return count;
  }
}
