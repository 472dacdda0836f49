package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * A parsed datagram: one row per flow, and a printout for the sandbox.
 */
public interface UdpPacket {

  DataTable asDataTable();

  void print();

}
