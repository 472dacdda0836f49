/*
 * Checks a new global configuration value before it is stored. The incoming table is converted to
 * a GlobalConfig, and then the range order, the exceptions format and the device server port are
 * checked in turn. Only when all checks pass is the value handed to the context's default setter.
 * Any failure ends in a ValidationException with a localized message, so nothing is stored.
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
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.BaseServerContext;

class GlobalConfigSetter implements VariableSetter {

  public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    try {
      BaseServerContext lsc = (BaseServerContext) con;
      
      // Conversion errors surface as DataTableException, which the catch below wraps in a
      // ValidationException.
      GlobalConfig config = (GlobalConfig) DataTableConversion.beanFromTable(value, GlobalConfig.class, TransparentLinkDevicePlugin.GLOBAL_CONFIG_FORMAT, true);
      
      if(config.getPortRangeMax() < config.getPortRangeMin()) {
        throw new ValidationException(Lres.get().getString("highestLowerLowest"));
      }
      
      // Accepts only spaces, digits and commas, including an empty string; "50010, 50020" passes
      // but "50010-50020" does not.
      if(!config.getPortRangeExceptions().matches("[ \\d\\,]*")) {
        throw new ValidationException(Lres.get().getString("invalidClientPortExceptions"));
      }
      
      // Checking if Device Server port is in the final range, excluding exceptions:
      boolean badDeviceServerPort = false;
      
      // The bounds are inclusive, so with 50000 to 60000 a device server port of 50000 or of 60000
      // counts as inside.
      if(LinkServer.getConfig().getDeviceServerPort() >= config.getPortRangeMin() && 
          LinkServer.getConfig().getDeviceServerPort() <= config.getPortRangeMax() ) {
        badDeviceServerPort = true;
      }
      
      // A port listed as an exception may sit inside the range, so this clears the flag set above.
      if(ClientPortUtils.getPortExceptionsList(config.getPortRangeExceptions()).contains(LinkServer.getConfig().getDeviceServerPort())) {
        badDeviceServerPort = false;
      }
      
      if(badDeviceServerPort) {
        throw new ValidationException(Lres.get().getString("dsPortInClientPortRange"));
      }
      
      // Reached only after every check has passed, so a rejected value is never stored.
      lsc.executeDefaultSetter(def.getName(), caller, value);
      return true;
      
    } catch (DataTableException ex) {
      throw new ValidationException(ex);
    } catch (NumberFormatException ex) {
      // A blank exceptions entry, such as the one after "50010, ", passes the pattern above.
      throw new ValidationException(Lres.get().getString("invalidClientPortExceptions"), ex);
    }
  }
}
