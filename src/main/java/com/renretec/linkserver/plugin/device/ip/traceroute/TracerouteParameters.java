/*
 * Bundles traceroute settings with a destination, a source and an identifier, and runs the trace
 * on demand. The constructor reads timeout, probes per hop, maximum hops, protocol and host
 * resolution from the table's rec() record. traceRoute picks ICMP or UDP and returns each hop's
 * probe results keyed by hop number. getResolveHosts exposes the resolution setting for code that
 * turns those results into hop rows.
 */
package com.renretec.linkserver.plugin.device.ip.traceroute;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.util.ping.TracertRequestResult;
import com.renretec.linkserver.util.ping.TracertUtils;

import java.net.InetAddress;
import java.util.Map;

public class TracerouteParameters {

  protected long timeout;
  protected int packetsOnHop;
  protected int maxTtl;
  protected boolean icmpProtocol;
  protected Boolean resolveHosts;
  protected InetAddress destination;
  protected InetAddress source;
  protected int tracerouteIdentifier;

  public TracerouteParameters(DataTable settingsDataTable, InetAddress destinationInetAddress, InetAddress sourceInetAddress, int tracerouteIdentifierInt) {
    
    this.timeout = settingsDataTable.rec().getLong("timeout");
    this.packetsOnHop = settingsDataTable.rec().getInt("packetsPerHop");
    this.maxTtl = settingsDataTable.rec().getInt("maxHops");
    // The boolean "protocol" setting is true for ICMP and false for UDP.
    this.icmpProtocol = settingsDataTable.rec().getBoolean("protocol");
    this.resolveHosts = settingsDataTable.rec().getBoolean("resolveHosts");
    this.destination = destinationInetAddress;
    this.source = sourceInetAddress;
    this.tracerouteIdentifier = tracerouteIdentifierInt;
  }

  /**
   * Each call sends a fresh trace with the same stored parameters. Nothing from earlier calls is
   * cached.
   */
  public Map<Integer, TracertRequestResult[]> traceRoute() {

    return
            icmpProtocol
            ? TracertUtils.icmpTraceroute(destination, source, tracerouteIdentifier, timeout, packetsOnHop, maxTtl)
            : TracertUtils.udpTraceroute(destination, source, tracerouteIdentifier, timeout, packetsOnHop, maxTtl);
  }

  public Boolean getResolveHosts() {
    
    return resolveHosts;
  }
}
