/*
 * jMock test checking that AggreGateNetFlowConsumer turns one UdpPacket into one "netflow" event
 * per record. The packet yields a mocked table of three mocked records, and each record's wrapped
 * table must be fired exactly once, with level 2, on the event context.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.netflow.protocol.UdpPacket;

import java.util.LinkedList;
import java.util.List;

import org.jmock.Expectations;
import org.jmock.Mockery;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.jmock.lib.legacy.ClassImposteriser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class TestAggreGateUdpConsumer {

  Mockery context;

  @Before
  public void setUp() throws Exception {
    context = new JUnit4Mockery() {
      {
        // ClassImposteriser lets jMock mock concrete classes such as DataTable and DataRecord, not
        // only interfaces.
        setImposteriser(ClassImposteriser.INSTANCE);
      }
    };

  }

  @Test
  public void testGeneratesEvent() {
    final Context eventContext = context.mock(Context.class);

    final UdpPacket packet = context.mock(UdpPacket.class);

    context.checking(new Expectations() {{

      final DataTable expectedDataTable = context.mock(DataTable.class);

      // Each mock of one type needs a distinct name, or jMock rejects the second mock of that
      // type.
      final List<DataRecord> expectedRecords = new LinkedList<DataRecord>() {{
        add(context.mock(DataRecord.class, "record1"));
        add(context.mock(DataRecord.class, "record2"));
        add(context.mock(DataRecord.class, "record3"));
      }};

      oneOf(packet).asDataTable();
      will(returnValue(expectedDataTable));

      oneOf(expectedDataTable).getRecords();
      will(returnValue(expectedRecords));

      // The pre-increment names the tables flowDataTable1 to flowDataTable3, one for each record.
      int counter = 0;
      for (DataRecord each : expectedRecords) {
        DataTable flowDataTable = context.mock(DataTable.class, "flowDataTable" + ++counter);
        oneOf(each).wrap();
        will(returnValue(flowDataTable));
        // No sequence is declared, so the event order is not checked; the JMock runner fails the
        // test if any expected call is missing.
        oneOf(eventContext).fireEvent(with("netflow"), with(2), with(flowDataTable));
      }
    }});
    AggreGateNetFlowConsumer consumer = new AggreGateNetFlowConsumer();
    consumer.setEventContext(eventContext);
    consumer.process(packet);
  }

}
