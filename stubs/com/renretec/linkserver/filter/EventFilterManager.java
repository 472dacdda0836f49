// Stand-in for the host server's event filter manager: filters live as contexts under each user's filters context.
package com.renretec.linkserver.filter;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.linkserver.LinkServer;

import java.util.List;

public class EventFilterManager {
  private static final EventFilterManager INSTANCE = new EventFilterManager();

  public static EventFilterManager get() {
    return INSTANCE;
  }

  public EventFilterContext create(String user, EventFilter filter) {
    EventFilterContext fc = new EventFilterContext(filter);
    LinkServer.getContextManager().get(ContextUtils.eventFiltersContextName(user), LinkServer.getCallerController()).addChild(fc);
    return fc;
  }

  public void addRule(EventFilterContext fc, EventFilterRule rule) throws ContextException {
    DataTable rules = fc.getVariable(EventFilterContext.V_RULES, null);
    rules.addRecord(new DataRecord(EventFilterContext.VFT_RULES, rule.getDescription(), rule.getContextMask(), rule.getEvent(), rule.getLevel()));
    fc.setVariable(EventFilterContext.V_RULES, null, rules);
  }

  public void setPrimaryVisibleFields(EventFilterContext fc, PrimaryVisibleFields pf) throws ContextException {
    fc.setVariable(EventFilterContext.V_PRIMARY_FIELDS, null, pf.isContext(), pf.isEvent(), pf.isData(), pf.isLevel(), pf.isAck());
  }

  public void setAdditionalVisibleFields(EventFilterContext fc, List<String> fields) throws ContextException {
    DataTable table = new DataTable(EventFilterContext.VFT_ADDITIONAL_FIELDS);
    for(String field : fields) {
      table.addRecord().setValue("field", field);
    }
    fc.setVariable(EventFilterContext.V_ADDITIONAL_FIELDS, null, table);
  }
}
