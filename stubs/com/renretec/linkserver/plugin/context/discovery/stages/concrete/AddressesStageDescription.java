// Stand-in for the host's discovery wizard stage that asks for single addresses and host names, and joins them with the ranges.
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AddressesStageDescription extends AbstractStageDefinition<Set<InetAddress>> {
  public static final TableFormat FORMAT = new TableFormat(0, TableFormat.UNLIMITED_RECORDS);
  public static final int MAX_ADDRESSES = 65536;

  static {
    FORMAT.addField(FieldFormat.create("address", 'S', "IP address or host name"));
  }

  private final StageDefinition rangesStage;

  public AddressesStageDescription(String title, RangesStageDescription rangesStage) {
    super(title);
    this.rangesStage = rangesStage;
  }

  /**
   * The value is every address of the ranges followed by the given addresses, each once.
   */
  @Override
  public Object execute(Map<StageDefinition, Object> values, ServerActionCommandProcessor processor) throws ContextException {
    DataTable entered = edit(processor, new DataTable(FORMAT));
    Set<InetAddress> addresses = new LinkedHashSet<InetAddress>();
    try {
      for(DataRecord range : (DataTable) values.get(rangesStage)) {
        long from = toLong(InetAddress.getByName(range.getString("from")));
        long to = toLong(InetAddress.getByName(range.getString("to")));
        if(to < from || to - from >= MAX_ADDRESSES) {
          throw new ContextException("Illegal range " + range.getString("from") + " - " + range.getString("to"));
        }
        for(long a = from; a <= to; a++) {
          addresses.add(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt((int) a).array()));
        }
      }
      for(DataRecord rec : entered) {
        addresses.add(InetAddress.getByName(rec.getString("address")));
      }
    } catch(UnknownHostException ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
    return addresses;
  }

  private static long toLong(InetAddress address) throws ContextException {
    if(address.getAddress().length != 4) {
      throw new ContextException("Only IPv4 ranges are supported: " + address.getHostAddress());
    }
    return ByteBuffer.wrap(address.getAddress()).getInt() & 0xFFFFFFFFL;
  }
}
