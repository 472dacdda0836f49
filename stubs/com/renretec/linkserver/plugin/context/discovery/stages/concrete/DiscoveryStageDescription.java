// Stand-in for the host's discovery wizard stage that probes each address: ping first, then the selected services.
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiscoveryStageDescription extends AbstractStageDefinition<DataTable> {
  public static final TableFormat FORMAT = new TableFormat(0, TableFormat.UNLIMITED_RECORDS);
  public static final int PING_TIMEOUT = 1000;

  static {
    FORMAT.addField(FieldFormat.create("address", 'S', "Address"));
    FORMAT.addField(FieldFormat.create("pingOk", 'B', "Answers ping"));
    FORMAT.addField(FieldFormat.create("services", 'S', "Services found"));
  }

  private final StageDefinition addressesStage;
  private final StageDefinition servicesStage;
  private final StageDefinition optionsStage;

  public DiscoveryStageDescription(String title, AddressesStageDescription addressesStage, ServicesSelectionStageDefinition servicesStage,
      AbstractStageDefinition<ProcessStage<DiscoveryOptions>> optionsStage) {
    super(title);
    this.addressesStage = addressesStage;
    this.servicesStage = servicesStage;
    this.optionsStage = optionsStage;
  }

  /**
   * An address that answers ping is a device; one that does not is one only when the options say
   * so. No discovery provider here serves the selected services, so each is reported as not found.
   */
  @Override
  public Object execute(Map<StageDefinition, Object> values, ServerActionCommandProcessor processor) {
    DiscoveryOptions options = (DiscoveryOptions) values.get(optionsStage);
    List<String> services = (List<String>) values.get(servicesStage);
    DataTable found = new DataTable(FORMAT);
    for(InetAddress address : (Set<InetAddress>) values.get(addressesStage)) {
      boolean pingOk;
      try {
        pingOk = address.isReachable(PING_TIMEOUT);
      } catch(IOException ex) {
        pingOk = false;
      }
      processor.showMessage(getTitle(), address.getHostAddress() + (pingOk ? " answers ping" : " does not answer ping") + "; no provider for " + String.join(", ", services), 0);
      if(pingOk || (options != null && options.isDiscoverPingFailedDevices())) {
        found.addRecord().setValue("address", address.getHostAddress()).setValue("pingOk", pingOk).setValue("services", "");
      }
    }
    return found;
  }
}
