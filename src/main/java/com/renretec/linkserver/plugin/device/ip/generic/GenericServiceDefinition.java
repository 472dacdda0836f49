/*
 * Turns enabling or disabling a generic service into a write of its settings variable. When
 * enabled, the records of a nested table in the options are copied into a fresh table of the
 * subclass's settings format; when disabled, an empty table is written.
 */
package com.renretec.linkserver.plugin.device.ip.generic;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;

public abstract class GenericServiceDefinition extends AbstractServiceDefinition
{
  /**
   * Field name holding each service's port.
   */
  public static final String VF_PORT = "port";
  
  public GenericServiceDefinition(String nameString, String descriptionString)
  {
    super(nameString, descriptionString);
  }
  
  @Override
  public void setEnabledInContext(boolean enabledBoolean, DeviceContext aDeviceContext, DataTable serviceOptionsDataTable, CallerController aCallerController) throws ContextException
  {
    
    DataTable settings = new DataTable(getSettingsFormat());
    if (enabledBoolean)
    {
      // The service list is the nested table in the first field of the options' first record.
      copyRecordsFromTo(serviceOptionsDataTable.rec().getDataTable(0), settings);
    }
    
    // Written in both cases, so disabling clears any previously stored services.
    aDeviceContext.setVariable(getSettingsVariableName(), aCallerController, settings);
  }

  private void copyRecordsFromTo(DataTable serviceOptionsDataTable, DataTable settings)
  {
    for (DataRecord dr : serviceOptionsDataTable.getRecords())
    {
      DataRecord record = settings.addRecord();
      // Each option record is copied into a new record of the settings format.
      DataTableReplication.copyRecord(dr, record);
    }
  }
  
  public abstract TableFormat getSettingsFormat();
}
