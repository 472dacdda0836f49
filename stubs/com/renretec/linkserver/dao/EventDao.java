// Stand-in for the host server's event storage: keeps fired events in memory and filters them by Hibernate criteria on their persistent columns.
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.linkserver.LinkServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.SimpleExpression;

public class EventDao {
  private final List<Event> events = new ArrayList<Event>();

  public synchronized void store(Event event) {
    events.add(event);
  }

  public synchronized List<Event> getEvents() {
    return new ArrayList<Event>(events);
  }

  /**
   * The events of the entity list's context and name that meet every criterion. Only the
   * equal, greater-or-equal and less-or-equal expressions on persistent fields are understood.
   */
  public List<Event> getEvents(CallerController caller, EntityList entities, Date from, Date to, Integer minLevel, Integer maxLevel, String text,
      boolean sortAscending, Criterion[] criteria) throws DaoException {
    EventDefinition def = LinkServer.getContextManager().get(entities.getContext(), caller).getEventDefinition(entities.getEntity());
    List<Event> result = new ArrayList<Event>();
    for(Event ev : getEvents()) {
      if(ev.getContext().equals(entities.getContext()) && ev.getName().equals(entities.getEntity()) && matches(def, ev, criteria)) {
        result.add(ev);
      }
    }
    return result;
  }

  private boolean matches(EventDefinition def, Event ev, Criterion[] criteria) throws DaoException {
    for(Criterion c : criteria) {
      if(!(c instanceof SimpleExpression)) {
        throw new DaoException("Unsupported criterion: " + c);
      }
      SimpleExpression se = (SimpleExpression) c;
      String index = PersistentEvent.indexOfPersistentFieldName(se.getPropertyName());
      String column = null;
      for(PersistentEvent.Binding b : def.getPersistenceBindings()) {
        if(b.getIndex().equals(index)) {
          column = b.getColumn();
        }
      }
      if(column == null) {
        throw new DaoException("No persistent field '" + index + "' in event '" + def.getName() + "'");
      }
      Object stored = ev.getPersistentColumns() == null ? null : ev.getPersistentColumns().get(column);
      if(stored == null) {
        return false;
      }
      int cmp = compare(stored, se.getValue());
      String op = se.getOp().trim();
      if(!(op.equals("=") ? cmp == 0 : op.equals(">=") ? cmp >= 0 : op.equals("<=") ? cmp <= 0 : false)) {
        return false;
      }
    }
    return true;
  }

  private static int compare(Object stored, Object value) {
    if(stored instanceof Date && value instanceof Date) {
      return Long.compare(((Date) stored).getTime(), ((Date) value).getTime());
    }
    if(stored instanceof Number && value instanceof Number) {
      return Long.compare(((Number) stored).longValue(), ((Number) value).longValue());
    }
    return stored.toString().compareTo(value.toString());
  }
}
