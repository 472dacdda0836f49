/*
 * Turns each received UDP packet into platform events. process asks the packet for its table form
 * and fires one netflow event per record, in record order, on the event context. That context is
 * the one given to the constructor or the setter. When none is set, getEventContext looks up the
 * "netmanagement" context by name on every call instead of caching it.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.plugin.context.netflow.protocol.UdpPacket;

public class AggreGateNetFlowConsumer implements UdpConsumer {
  private Context eventContext;

  public AggreGateNetFlowConsumer() {
    eventContext = null;
  }

  public AggreGateNetFlowConsumer(ServerContext aLinkServerContext) {
    eventContext = aLinkServerContext;
  }

  @Override
  public void process(UdpPacket packet) {
    for(DataRecord each : packet.asDataTable().getRecords()) {
      // Level 2 is the same level that NetFlowExtractor sets on the netflow event definition.
      getEventContext().fireEvent(NetFlowContextPlugin.E_NETFLOW, 2, each.wrap());
    }
  }

  public Context getEventContext() {
    if(eventContext != null) {
      return eventContext;
    }
    return LinkServer.getContextManager().get("netmanagement", LinkServer.getCallerController());
  }

  public void setEventContext(Context aContext) {
    eventContext = aContext;
  }

}
