// Stand-in for the host server's event helper: fires the "info" event on a context given by path.
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.LinkServer;

import org.apache.log4j.Logger;

public class EventHelper {
  public static final String E_INFO = "info";
  public static final TableFormat INFO_FORMAT = new TableFormat(1, 1).addField("<message><S><D=Message>");

  public static void fireInfoEvent(String path, int level, String text) {
    Context con = LinkServer.getContextManager().get(path, LinkServer.getCallerController());
    if(con == null) {
      Logger.getLogger("ag.server").warn("No context '" + path + "' for info event: " + text);
      return;
    }
    con.fireEvent(E_INFO, level, new DataRecord(INFO_FORMAT, text).wrap());
  }
}
