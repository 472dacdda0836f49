/*
 * Shared table layout for NetFlow flows: createFormat defines fourteen columns, and a
 * version-specific subclass fills one row per flow under those F_ names. Events carrying such a
 * table are read back through createRecord. getAdditionalVisibleFields picks which of those
 * columns an event filter shows. The subclass's asDataTable implements UdpPacket, so the F_
 * constants are the contract between the code that writes rows and the code that reads them.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Arrays;
import java.util.List;

/**
 * A NetFlow datagram; its flows become rows of createFormat(), which is also the netflow event's
 * format.
 */
public abstract class NetFlowPacket implements UdpPacket {

  /**
   * Column names: setValue calls and readers such as filters or queries must use exactly these
   * strings, because renaming a constant changes the stored field name.
   */
  public static final String F_HOST = "host";
  public static final String F_TIMESTAMP = "timestamp";
  public static final String F_SOURCE_ADDRESS = "sourceAddress";
  public static final String F_SOURCE_PORT = "sourcePort";
  public static final String F_DESTINATION_ADDRESS = "destinationAddress";
  public static final String F_DESTINATION_PORT = "destinationPort";
  public static final String F_NEXT_HOP = "nextHop";
  public static final String F_PROTOCOL = "protocol";
  public static final String F_TOS = "tos";
  public static final String F_TCP_FLAGS = "tcpFlags";
  public static final String F_INPUT_IF_INDEX = "inputIfIndex";
  public static final String F_OUTPUT_IF_INDEX = "outputIfIndex";
  public static final String F_PACKETS_COUNT = "packetsCount";
  public static final String F_OCTETS_COUNT = "octetsCount";

  /**
   * Builds a new format on each call, so one caller's changes do not reach another. Field order
   * here is the column order of every flow table.
   */
  public static TableFormat createFormat() {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create(F_HOST, 'S', "Exporter"));
    format.addField(FieldFormat.create(F_TIMESTAMP, 'D', "Time"));
    format.addField(FieldFormat.create(F_SOURCE_ADDRESS, 'S', "Source Address"));
    format.addField(FieldFormat.create(F_SOURCE_PORT, 'I', "Source Port"));
    format.addField(FieldFormat.create(F_DESTINATION_ADDRESS, 'S', "Destination Address"));
    format.addField(FieldFormat.create(F_DESTINATION_PORT, 'I', "Destination Port"));
    format.addField(FieldFormat.create(F_NEXT_HOP, 'S', "Next Hop"));
    format.addField(FieldFormat.create(F_PROTOCOL, 'I', "Protocol"));
    format.addField(FieldFormat.create(F_TOS, 'I', "Type of Service"));
    format.addField(FieldFormat.create(F_TCP_FLAGS, 'I', "TCP Flags"));
    format.addField(FieldFormat.create(F_INPUT_IF_INDEX, 'L', "Input Interface"));
    format.addField(FieldFormat.create(F_OUTPUT_IF_INDEX, 'L', "Output Interface"));
    format.addField(FieldFormat.create(F_PACKETS_COUNT, 'L', "Packets"));
    format.addField(FieldFormat.create(F_OCTETS_COUNT, 'L', "Octets"));
    return format;
  }

  /**
   * The flow row that the event carries.
   */
  public static DataRecord createRecord(Event event) {
    // Hands back the record that rec() yields from the event's data table. The event's data is not
    // checked against createFormat here.
    return event.getData().rec();
  }

  /**
   * The flow fields an event filter shows beside its standard columns.
   */
  public static List<String> getAdditionalVisibleFields() {
    // Twelve of the fourteen columns: nextHop and tcpFlags stay hidden. Arrays.asList gives a
    // fixed-size list, so callers cannot add to it.
    return Arrays.asList(F_HOST, F_TIMESTAMP, F_SOURCE_ADDRESS, F_SOURCE_PORT, F_DESTINATION_ADDRESS, F_DESTINATION_PORT, F_PROTOCOL, F_TOS,
        F_INPUT_IF_INDEX, F_OUTPUT_IF_INDEX, F_PACKETS_COUNT, F_OCTETS_COUNT);
  }

}
