/*
 * Supports chart widgets with three jobs: mapping an integer time-unit code to a JFreeChart period
 * class, loading a history table into a TimeSeries, and building centred Swing placeholders for
 * the loading and failure states. processHistory turns each record into a ChartDataItem. The item
 * is keyed by the period ChartHelper derives from the record's time, and carries the record's
 * value and count. Label texts come from the Cres resource bundle.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.chart.ChartDataItem;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

public class ChartRendererHelper {

    /**
     * Codes 0 to 8 run from Millisecond up to Year in increasing granularity. Any other code
     * throws IllegalStateException.
     */
    protected static Class getTimeUnitClass(int timeUnit) {
        switch (timeUnit) {
            case 0:
                return Millisecond.class;
            case 1:
                return Second.class;
            case 2:
                return Minute.class;
            case 3:
                return Hour.class;
            case 4:
                return Day.class;
            case 5:
                return Week.class;
            case 6:
                return Month.class;
            case 7:
                return Quarter.class;
            case 8:
                return Year.class;
            default: throw new IllegalStateException("Unknown time unit: " + timeUnit);
        }
    }

    /**
     * An empty table only logs a warning and adds nothing. Records with neither a long nor a float
     * value are skipped.
     */
    public static void processHistory(String seriesName, DataTable seriesHistory, TimeSeries ts, int timeUnit) throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, SyntaxErrorException, EvaluationException, ContextException {

        if (seriesHistory.getRecordCount() == 0) {
            Logger.getLogger("ag.widgets").warn("No history found for series: " + seriesName);
        }

        for (DataRecord rec : seriesHistory) {

            Date time = rec.getDate("time");
            RegularTimePeriod rtp = ChartHelper.getRegularTimePeriod(time, timeUnit);
            int count = rec.getInt("count");
            Number value;

            // The long column wins over float when present. A long is stored as float, so values
            // above 16,777,216 are rounded. Both branches stay boxed, so a null float is skipped.
            value = rec.getLong("long") != null ? Float.valueOf(rec.getLong("long").longValue()) : rec.getFloat("float");

            if (value == null) {
                continue;
            }

            ChartDataItem item = new ChartDataItem(rtp, value);

            item.setCount(count);

            // Any exception from add is ignored, so that record is dropped and the loop goes on.
            // One example is the exception JFreeChart raises for a period already in the series.
            try {
                ts.add(item);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Gives a BorderLayout panel whose centre shows the loading label. Callers can replace the
     * centre component once the chart is ready.
     */
    public static JPanel createChartRender() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(createLoadingLabel(), BorderLayout.CENTER);
        return panel;
    }

    public static JLabel createLoadingLabel() {
        String label = Cres.get().getString("wLoadingChartData");
        return createLabel(label);
    }

    /**
     * With a null exception nothing is logged and the label has no suffix. An exception with a
     * null message is still logged, but the label also has no suffix.
     */
    public static JLabel createChartRenderingFailedLabelAndLog(Exception exception) {
        String message = null;
        if (exception != null) {
            message = exception.getMessage();
            Logger.getLogger("ag.widgets").error(message, exception);
        }
        String label = Cres.get().getString("wChartRenderingFailed") + (message != null ? ": " + message : "");
        return createLabel(label);
    }

    private static JLabel createLabel(String label) {
        JLabel loading = new JLabel(label);
        loading.setHorizontalAlignment(SwingConstants.CENTER);
        return loading;
    }
}
