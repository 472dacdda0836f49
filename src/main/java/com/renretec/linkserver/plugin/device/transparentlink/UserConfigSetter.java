/*
 * Checks a new value for the user configuration variable before it is stored. The incoming table
 * is converted into a UserConfig bean using the plugin's format. An enabled range whose maximum is
 * below its minimum is rejected; otherwise the original table goes to the context's default
 * setter. Conversion failures are reported as validation errors.
 */
package com.renretec.linkserver.plugin.device.transparentlink;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.ValidationException;
import com.renretec.linkserver.context.BaseServerContext;

class UserConfigSetter implements VariableSetter
{
  @Override
  public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    try
    {
      BaseServerContext lsc = (BaseServerContext) con;
      UserConfig config = (UserConfig) DataTableConversion.beanFromTable(value, UserConfig.class, TransparentLinkDevicePlugin.USER_CONFIG_FORMAT, true);
      // A disabled range is not checked, so a minimum of 10 and a maximum of 5 are accepted while
      // the flag is false.
      if(config.isEnablePortRange()) {
        if(config.getPortRangeMax() < config.getPortRangeMin()) throw new ValidationException(Lres.get().getString("highestLowerLowest"));
      }
      lsc.executeDefaultSetter(def.getName(), caller, value);
      return true;
    }
    catch (DataTableException ex)
    {
      throw new ValidationException(ex);
    }
  }
}
