/*
 * Defines the persisted netflow event and the getNetFlowData function on the working context, and
 * answers that function by querying stored events. The event definition binds ten index names to
 * typed persistent columns. getNetFlows turns each non-empty input field into a Hibernate
 * restriction on those columns. The event DAO then fetches the matching netflow events of the
 * working context, and each one is converted into a NetFlowPacket record. The plugin calls
 * createAndInstallEventDefinition and createFunction once during install.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.plugin.context.netflow.protocol.NetFlowPacket;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class NetFlowExtractor {

  private static final String F_NETFLOW_DATA = "getNetFlowData";

  public static final String FIF_START_DATE = "startDate";
  public static final String FIF_END_DATE = "endDate";
  public static final String FIF_TIMEFRAME_SECONDS = "timeFrame";
  public static final String FIF_NODE = "node";
  public static final String FIF_PROTOCOL = "protocol";
  public static final String FIF_TOS = "tos";
  public static final String FIF_INPUT_INTERFACE = "inputIfIdx";
  public static final String FIF_OUTPUT_INTERFACE = "outputIfIdx";
  public static final String FIF_SOURCE_ADDRESS = "srcAddr";
  public static final String FIF_DESTINATION_ADDRESS = "dstAddr";
  public static final String FIF_SOURCE_PORT = "srcPort";
  public static final String FIF_DESTINATION_PORT = "dstPort";

  /**
   * These names must match the first argument of the persistence bindings in
   * createEventDefinition. Criteria reach the stored column through
   * PersistentEvent.createPersistentFieldName(index).
   */
  private static final String INDEX_TIMESTAMP = "timeStamp";
  private static final String INDEX_NODE = "node";
  private static final String INDEX_PROTOCOL = "protocol";
  private static final String INDEX_TOS = "tos";
  private static final String INDEX_INPUT_INTERFACE = "inputIfIdx";
  private static final String INDEX_OUTPUT_INTERFACE = "outputIfIdx";
  private static final String INDEX_SOURCE_ADDRESS = "srcAddr";
  private static final String INDEX_DESTINATION_ADDRESS = "dstAddr";
  private static final String INDEX_SOURCE_PORT = "srcPort";
  private static final String INDEX_DESTINATION_PORT = "dstPort";

  /**
   * getNetFlows also accepts an empty parameter table, in which case it adds no criteria and
   * returns every netflow event the DAO yields for the working context.
   */
  private static final TableFormat FIFT_NETFLOW_DATA = new TableFormat(0, 1);
  private static final TableFormat FOFT_NETFLOW_DATA;

  private final ServerContext workingContext;

  static {
    // Every input field is nullable, so each filter is optional and a null value adds no
    // restriction.
    FIFT_NETFLOW_DATA.addField(FieldFormat.create(FIF_NODE, 'S').setNullable(true));

    FieldFormat startDateF = FieldFormat.create(FIF_START_DATE, 'D');
    startDateF.setEditor("date");
    startDateF.setNullable(true);
    FIFT_NETFLOW_DATA.addField(startDateF);

    FieldFormat endDateF = FieldFormat.create(FIF_END_DATE, 'D');
    endDateF.setEditor("date");
    endDateF.setNullable(true);
    FIFT_NETFLOW_DATA.addField(endDateF);

    // The time frame is given in seconds, counted back from the moment of the query, and it is
    // used only when both dates are null.
    FieldFormat timeFrame = FieldFormat.create(FIF_TIMEFRAME_SECONDS, 'L');
    timeFrame.setNullable(true);
    FIFT_NETFLOW_DATA.addField(timeFrame);

    FIFT_NETFLOW_DATA.addField(FieldFormat.create(FIF_INPUT_INTERFACE, 'L').setNullable(true));
    FIFT_NETFLOW_DATA.addField(FieldFormat.create(FIF_OUTPUT_INTERFACE, 'L').setNullable(true));
    FIFT_NETFLOW_DATA.addField(FieldFormat.create(FIF_SOURCE_ADDRESS, 'S').setNullable(true));
    FIFT_NETFLOW_DATA.addField(FieldFormat.create(FIF_SOURCE_PORT, 'I').setNullable(true));
    FIFT_NETFLOW_DATA.addField(FieldFormat.create(FIF_DESTINATION_ADDRESS, 'S').setNullable(true));
    FIFT_NETFLOW_DATA.addField(FieldFormat.create(FIF_DESTINATION_PORT, 'I').setNullable(true));
    FIFT_NETFLOW_DATA.addField(FieldFormat.create(FIF_PROTOCOL, 'I').setNullable(true));
    FIFT_NETFLOW_DATA.addField(FieldFormat.create(FIF_TOS, 'I').setNullable(true));

    // The output rows use the same format as the stored event, both coming from
    // NetFlowPacket.createFormat.
    FOFT_NETFLOW_DATA = NetFlowPacket.createFormat();
  }

  public NetFlowExtractor(ServerContext aContext) {
    workingContext = aContext;
  }

  public void createFunction() {
    FunctionDefinition fd = new FunctionDefinition(F_NETFLOW_DATA, FIFT_NETFLOW_DATA, FOFT_NETFLOW_DATA, Lres
        .get().getString("getNetFlows"), "default");
    fd.setImplementation(new FunctionImplementation() {

      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller,
          RequestController request, DataTable parameters) throws ContextException {
        // The caller is passed straight through to the event DAO query.
        return getNetFlows(caller, parameters);
      }
    });
    workingContext.addFunctionDefinition(fd);
  }

  /**
   * Only the first parameter record is read. A DaoException from the query becomes a
   * ContextException that carries the function name and the DAO message.
   */
  public DataTable getNetFlows(CallerController caller, DataTable parameters) throws ContextException {
    try {
      List<Criterion> criteria = new LinkedList<Criterion>();
      if(parameters.getRecordCount() > 0) {
        DataRecord rec = parameters.rec();

        addStringCriterion(rec, criteria, FIF_NODE, INDEX_NODE);
        addDateCriteria(rec, criteria);
        addUntypedCriterion(rec, criteria, FIF_PROTOCOL, INDEX_PROTOCOL);
        addUntypedCriterion(rec, criteria, FIF_TOS, INDEX_TOS);
        addUntypedCriterion(rec, criteria, FIF_INPUT_INTERFACE, INDEX_INPUT_INTERFACE);
        addUntypedCriterion(rec, criteria, FIF_OUTPUT_INTERFACE, INDEX_OUTPUT_INTERFACE);
        addStringCriterion(rec, criteria, FIF_SOURCE_ADDRESS, INDEX_SOURCE_ADDRESS);
        addUntypedCriterion(rec, criteria, FIF_SOURCE_PORT, INDEX_SOURCE_PORT);
        addStringCriterion(rec, criteria, FIF_DESTINATION_ADDRESS, INDEX_DESTINATION_ADDRESS);
        addUntypedCriterion(rec, criteria, FIF_DESTINATION_PORT, INDEX_DESTINATION_PORT);
      }

      // Limits the query to the netflow event of the working context, addressed by its context
      // name.
      EntityList entities = new EntityList(ContextUtils.createName(new String[] { workingContext.getName() }), NetFlowContextPlugin.E_NETFLOW);
      return getFilteredFlows(entities, criteria, caller);
    } catch(DaoException ex) {
      throw new ContextException("Error while executing " + F_NETFLOW_DATA + " function: " + ex.getMessage(), ex);
    }
  }

  /**
   * Compares the raw field value for equality. A null value skips the field, so an input of 0
   * still filters.
   */
  private void addUntypedCriterion(DataRecord rec, List<Criterion> criteria, String inputFieldName, String indexName) {
    Object value = rec.getValue(inputFieldName);
    if(value == null) {
      return;
    }

    criteria.add(Restrictions.eq(PersistentEvent.createPersistentFieldName(indexName), value));
  }

  /**
   * Both null and an empty string mean "any", so a blank node or address field adds no
   * restriction.
   */
  private void addStringCriterion(DataRecord rec, List<Criterion> criteria, String inputFieldName, String indexName) {
    String value = rec.getString(inputFieldName);
    if(value == null) {
      return;
    }
    if(value.isEmpty()) {
      return;
    }

    criteria.add(Restrictions.eq(PersistentEvent.createPersistentFieldName(indexName), value));
  }

  /**
   * Reversed bounds are swapped: a start of 10:00 with an end of 09:00 becomes 09:00 to 10:00. If
   * either date is set, the time frame is ignored. Only when both dates are null does the time
   * frame apply.
   */
  private void addDateCriteria(DataRecord rec, List<Criterion> criteria) {
    Date startDate = rec.getDate(FIF_START_DATE);
    Date endDate = rec.getDate(FIF_END_DATE);
    if(startDate != null && endDate != null) {
      if(startDate.after(endDate)) {
        Date temp = endDate;
        endDate = startDate;
        startDate = temp;
      }
    }
    if(startDate == null && endDate == null) {
      Long timeFrame = rec.getLong(FIF_TIMEFRAME_SECONDS);
      addTimeFrameCriterion(criteria, timeFrame);
    } else {
      addTimeLimitsCriteria(criteria, startDate, endDate);
    }
  }

  /**
   * Both bounds are inclusive (ge and le), and a single bound gives an open-ended range.
   */
  private void addTimeLimitsCriteria(List<Criterion> criteria, Date startDate, Date endDate) {
    if(startDate != null) {
      criteria.add(Restrictions.ge(PersistentEvent.createPersistentFieldName(INDEX_TIMESTAMP),
          new java.sql.Timestamp(startDate.getTime())));
    }
    if(endDate != null) {
      criteria.add(Restrictions.le(PersistentEvent.createPersistentFieldName(INDEX_TIMESTAMP),
          new java.sql.Timestamp(endDate.getTime())));
    }
  }

  /**
   * Subtracts whole hours and then the remaining seconds from the current time. For example, 5400
   * becomes 1 hour and 1800 seconds, so only events from the last 90 minutes match.
   */
  private void addTimeFrameCriterion(List<Criterion> criteria, Long timeFrame) {
    if(timeFrame == null) {
      return;
    }
    int hours = (int) (timeFrame / 3600);
    int seconds = (int) (timeFrame % 3600);
    Calendar c = Calendar.getInstance();
    c.add(Calendar.SECOND, -seconds);
    c.add(Calendar.HOUR, -hours);
    Date dateLimit = c.getTime();
    criteria.add(Restrictions.ge(PersistentEvent.createPersistentFieldName(INDEX_TIMESTAMP),
        new java.sql.Timestamp(dateLimit.getTime())));
  }

  /**
   * Each returned event becomes one record via NetFlowPacket.createRecord. No events give an empty
   * table.
   */
  private DataTable getFilteredFlows(EntityList entities, List<Criterion> criteria, CallerController caller)
      throws DaoException {
    List<Event> events = LinkServer.getDaoFactory().getEventDao()
        .getEvents(caller, entities, null, null, null, null, null, false, criteria.toArray(new Criterion[0]));

    DataTable result = new DataTable();
    for(Event each : events) {
      result.addRecord(NetFlowPacket.createRecord(each));
    }
    return result;
  }

  public void createAndInstallEventDefinition() {
    workingContext.addEventDefinition(createEventDefinition());
  }

  private EventDefinition createEventDefinition() {
    EventDefinition ed = new EventDefinition(NetFlowContextPlugin.E_NETFLOW, NetFlowPacket.createFormat(), Lres
        .get().getString("netflowEvent"), "default");

    // This level matches the level that AggreGateNetFlowConsumer uses when firing the event.
    ed.setLevel(2);
    // 31536000 seconds is 365 days. As a long, 31536000 * 1000 * 10 = 315360000000 ms, with no int
    // overflow.
    ed.setExpirationPeriod(31536000L * 1000 * 10); // 10 years
    ed.setDedicatedTablePreferred(true);

    // The binding types line up with the function's input field types (string for node and
    // addresses, int for protocol, tos and ports, long for interfaces). Equality criteria
    // therefore compare like with like. The slot names s1 to s3, i1 to i4, l1, l2 and d1 are
    // distinct within each type.
    ed.addPersistenceBinding(PersistentEvent.createPersistenceBinding(INDEX_NODE, "string", "s1", "host"));
    ed.addPersistenceBinding(PersistentEvent.createPersistenceBinding(INDEX_TIMESTAMP, "timestamp", "d1", "timestamp"));
    ed.addPersistenceBinding(PersistentEvent.createPersistenceBinding(INDEX_PROTOCOL, "int", "i1", "protocol"));
    ed.addPersistenceBinding(PersistentEvent.createPersistenceBinding(INDEX_TOS, "int", "i2", "tos"));
    ed.addPersistenceBinding(PersistentEvent.createPersistenceBinding(INDEX_INPUT_INTERFACE, "long", "l1",
        "inputIfIndex"));
    ed.addPersistenceBinding(PersistentEvent.createPersistenceBinding(INDEX_OUTPUT_INTERFACE, "long", "l2",
        "outputIfIndex"));
    ed.addPersistenceBinding(PersistentEvent.createPersistenceBinding(INDEX_SOURCE_ADDRESS, "string", "s2",
        "sourceAddress"));
    ed.addPersistenceBinding(PersistentEvent.createPersistenceBinding(INDEX_DESTINATION_ADDRESS, "string", "s3",
        "destinationAddress"));
    ed.addPersistenceBinding(PersistentEvent.createPersistenceBinding(INDEX_SOURCE_PORT, "int", "i3", "sourcePort"));
    ed.addPersistenceBinding(PersistentEvent.createPersistenceBinding(INDEX_DESTINATION_PORT, "int", "i4",
        "destinationPort"));

    return ed;
  }

}
