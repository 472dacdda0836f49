/*
 * Decodes one NetFlow v5 datagram into FlowV5 records and exposes them as a flow table or a
 * printout. The constructor checks the header and the record count against the received length
 * before it parses each 48-byte record at its offset. It keeps the header's clock and sequence
 * values for later use. asDataTable turns each kept flow into one row and derives the row's time
 * from the header clocks; print passes the same header values to each flow's show.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowParsingException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A NetFlow v5 datagram: a 24-byte header, then count records of 48 bytes, all big-endian.
 */
public class NetFlowPacketV5 extends NetFlowPacket {

  /**
   * Offsets below follow from these sizes: record i starts at 24 + 48 * i, so record 0 starts at
   * 24 and record 1 at 72.
   */
  private static final int HEADER_SIZE = 24;
  private static final int RECORD_SIZE = 48;
  /**
   * Upper bound on count; 30 records need 24 + 30 * 48 = 1464 bytes.
   */
  private static final int MAX_RECORDS = 30;

  private final String router;
  private final long count, sysUptime, unixSecs, unixNsecs, flowSequence, engineType, engineId;
  private final List<FlowV5> flows = new ArrayList<FlowV5>();

  /**
   * Records whose packet and octet counts are both zero are skipped.
   */
  public NetFlowPacketV5(String router, byte[] buf, int len) throws NetFlowParsingException {
    this.router = router;
    if(len < HEADER_SIZE) {
      throw new NetFlowParsingException("Too short NetFlow v5 packet (size " + len + " < " + HEADER_SIZE + ")");
    }
    // Bytes 0 and 1 are not read here. count comes from bytes 2 and 3, and engine type and id come
    // from the single bytes 20 and 21.
    count = Util.to_number(buf, 2, 2);
    sysUptime = Util.to_number(buf, 4, 4);
    unixSecs = Util.to_number(buf, 8, 4);
    unixNsecs = Util.to_number(buf, 12, 4);
    flowSequence = Util.to_number(buf, 16, 4);
    engineType = Util.to_number(buf, 20, 1);
    engineId = Util.to_number(buf, 21, 1);
    if(count > MAX_RECORDS) {
      throw new NetFlowParsingException("Too many records in NetFlow v5 packet: " + count);
    }
    // For count 2 at least 24 + 96 = 120 bytes are needed; any bytes past that are ignored.
    if(len < HEADER_SIZE + RECORD_SIZE * count) {
      throw new NetFlowParsingException("Too short NetFlow v5 packet (size " + len + " < " + (HEADER_SIZE + RECORD_SIZE * count) + ")");
    }
    for(int i = 0; i < count; i++) {
      try {
        // A record that FlowV5 refuses with NetFlowException is dropped on its own, so the rest of
        // the datagram is still kept and there may be fewer rows than count.
        flows.add(new FlowV5(router, buf, HEADER_SIZE + RECORD_SIZE * i));
      } catch(NetFlowException ex) {
        NetFlowContextPlugin.getLogger().debug("Skipping empty flow record " + i + " from " + router);
      }
    }
  }

  @Override
  public DataTable asDataTable() {
    DataTable table = new DataTable(createFormat());
    for(FlowV5 flow : flows) {
      DataRecord rec = table.addRecord();
      rec.setValue(F_HOST, router);
      // The packet's wall time in ms, minus how long before export the flow's last packet was seen
      // in sysUptime ms. For example, unixSecs 1000, unixNsecs 500000000, sysUptime 1000 and last
      // 900 give 1000000 + 500 - 100 = 1000400.
      rec.setValue(F_TIMESTAMP, new Date(unixSecs * 1000 + unixNsecs / 1000000 - (sysUptime - flow.last)));
      rec.setValue(F_SOURCE_ADDRESS, flow.srcAddr);
      rec.setValue(F_SOURCE_PORT, flow.srcPort);
      rec.setValue(F_DESTINATION_ADDRESS, flow.dstAddr);
      rec.setValue(F_DESTINATION_PORT, flow.dstPort);
      rec.setValue(F_NEXT_HOP, flow.nextHopRouter);
      rec.setValue(F_PROTOCOL, flow.protocol);
      rec.setValue(F_TOS, flow.tos);
      rec.setValue(F_TCP_FLAGS, flow.tcpFlags);
      rec.setValue(F_INPUT_IF_INDEX, flow.input);
      rec.setValue(F_OUTPUT_IF_INDEX, flow.output);
      rec.setValue(F_PACKETS_COUNT, flow.dPkts);
      rec.setValue(F_OCTETS_COUNT, flow.dOctets);
    }
    return table;
  }

  @Override
  public void print() {
    for(FlowV5 flow : flows) {
      flow.show(sysUptime, unixSecs, unixNsecs, flowSequence, engineType, engineId);
    }
  }

}
