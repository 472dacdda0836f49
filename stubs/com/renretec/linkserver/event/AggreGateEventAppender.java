// Stand-in for the host server's log appender: each logged message becomes a "log" event of the root context.
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.LinkServer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class AggreGateEventAppender extends AppenderSkeleton {
  private static final TableFormat FORMAT = new TableFormat(1, 1);

  static {
    FORMAT.addField(FieldFormat.create("logger", 'S'));
    FORMAT.addField(FieldFormat.create("message", 'S').setNullable(true));
  }

  @Override
  protected void append(LoggingEvent event) {
    LinkServer.getContextManager().getRoot().fireEvent("log", event.getLevel().toInt() / 10000,
        new DataRecord(FORMAT, event.getLoggerName(), event.getRenderedMessage()).wrap());
  }

  @Override
  public void close() {
  }

  @Override
  public boolean requiresLayout() {
    return false;
  }
}
