/*
 * Holds one NetFlow chart view: a title, a description and the key, value, group, order and limit
 * expressions that fill an XML widget template. A view can be turned into a DataRecord of
 * FORMAT_VIEW and rebuilt from one, so the view table, including PREDEFINED_VIEWS, can be edited
 * as data. selectAndCreateViews is the entry point: selectViews turns each row into a view and
 * registers a matching field on an EditDataHelper. After the user confirms the dialog, createViews
 * builds a widget from each enabled view under the "admin" widgets context. The paths of the
 * created contexts are then shown in the system tree.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WTextComponent;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.linkserver.action.EditDataHelper;
import com.renretec.linkserver.action.ServerActionCommandProcessor;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.widget.Widget;
import com.renretec.linkserver.widget.WidgetContext;
import com.renretec.linkserver.widget.WidgetManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class NetFlowView {

  private static final String FIELD_VIEW_NAME = "name";
  private static final String FIELD_VIEW_DESCRIPTION = "description";
  private static final String FIELD_VIEW_TITLE = "title";
  private static final String FIELD_VIEW_KEY = "keyExpression";
  private static final String FIELD_VIEW_VALUE = "valueExpression";
  private static final String FIELD_VIEW_GROUP = "groupExpression";
  private static final String FIELD_VIEW_ORDER = "orderExpression";
  private static final String FIELD_VIEW_LIMIT = "limitExpression";
  /**
   * One format is shared by asRecord and the DataRecord constructor, so the field name constants
   * are the only link between a record and a view. Renaming one breaks reading back records
   * already stored.
   */
  private static final TableFormat FORMAT_VIEW = new TableFormat();
  /**
   * Filled in the static block below, after every field has been added to FORMAT_VIEW; records
   * built earlier would lack fields.
   */
  public static final DataTable PREDEFINED_VIEWS;
  private static final String WIDGET_TEMPLATE_NAME = "netFlowChartView.xml";
  private static final String LABEL_TITLE = "lblTitle";
  private static final String TEXTFIELD_KEY = "txtKeyExpression";
  private static final String TEXTFIELD_GROUP = "txtGroupExpression";
  private static final String TEXTFIELD_VALUE = "txtValueExpression";
  private static final String TEXTFIELD_ORDER = "txtOrderExpression";
  private static final String TEXTFIELD_LIMIT = "txtLimitExpression";

  static {
    FORMAT_VIEW.addField(FieldFormat.create(FIELD_VIEW_NAME, 'S', Lres.get().getString("nfViewName")));
    FORMAT_VIEW.addField(FieldFormat.create(FIELD_VIEW_DESCRIPTION, 'S', Lres.get().getString("nfViewDescription")));
    FORMAT_VIEW.addField(FieldFormat.create(FIELD_VIEW_TITLE, 'S', Lres.get().getString("nfViewTitle")));
    FORMAT_VIEW.addField(FieldFormat.create(FIELD_VIEW_KEY, 'S', Lres.get().getString("nfViewKey")));
    FORMAT_VIEW.addField(FieldFormat.create(FIELD_VIEW_VALUE, 'S', Lres.get().getString("nfViewValue")));
    FORMAT_VIEW.addField(FieldFormat.create(FIELD_VIEW_GROUP, 'S', Lres.get().getString("nfViewGroup")));
    FORMAT_VIEW.addField(FieldFormat.create(FIELD_VIEW_ORDER, 'S', Lres.get().getString("nfViewOrder")));
    FORMAT_VIEW.addField(FieldFormat.create(FIELD_VIEW_LIMIT, 'S', Lres.get().getString("nfViewLimit")));

    PREDEFINED_VIEWS = new DataTable(FORMAT_VIEW);
    // Uses the seven-argument constructor, so the group expression is the same string as the key
    // expression, ordering is by "value" and the limit is "5".
    PREDEFINED_VIEWS.addRecord(new NetFlowView("receiversTop5", "Top 5 Receivers (Octets)", "Top 5 Receivers (Octets)", "data.getNetFlowData$destinationAddress", "SUM(data.getNetFlowData$octetsCount)", "value", "5").asRecord());
    PREDEFINED_VIEWS.addRecord(new NetFlowView("transmittersTop5", "Top 5 Transmitters (Octets)", "Top 5 Transmitter (Octets)", "data.getNetFlowData$sourceAddress", "SUM(data.getNetFlowData$octetsCount)", "value", "5").asRecord());
  }

  String viewTitle;
  String keyExpression;
  String valueExpression;
  String groupExpression;
  String orderExpression;
  String limitExpression;
  String widgetName;
  String widgetDescription;

  /**
   * Stores every argument as given, with no checks; null expressions reach the widget text fields
   * unchanged.
   */
  public NetFlowView(String widgetNameString, String widgetDescriptionString, String viewTitleString, String keyExpressionString, String valueExpressionString, String groupExpressionString,
                     String orderExpressionString, String limitExpressionString) {
    widgetName = widgetNameString;
    widgetDescription = widgetDescriptionString;
    viewTitle = viewTitleString;
    keyExpression = keyExpressionString;
    valueExpression = valueExpressionString;
    groupExpression = groupExpressionString;
    orderExpression = orderExpressionString;
    limitExpression = limitExpressionString;
  }

  /**
   * The inverse of the DataRecord constructor: a view written here and read back through that
   * constructor keeps all eight fields.
   */
  private DataRecord asRecord() {
    DataRecord rec = new DataRecord(FORMAT_VIEW);
    rec.setValue(FIELD_VIEW_NAME, widgetName);
    rec.setValue(FIELD_VIEW_DESCRIPTION, widgetDescription);
    rec.setValue(FIELD_VIEW_TITLE, viewTitle);
    rec.setValue(FIELD_VIEW_KEY, keyExpression);
    rec.setValue(FIELD_VIEW_VALUE, valueExpression);
    rec.setValue(FIELD_VIEW_GROUP, groupExpression);
    rec.setValue(FIELD_VIEW_ORDER, orderExpression);
    rec.setValue(FIELD_VIEW_LIMIT, limitExpression);
    return rec;
  }

  /**
   * Supplies keyExpressionString twice, so the group expression defaults to the key expression.
   */
  public NetFlowView(String widgetNameString, String widgetDescriptionString, String viewTitleString, String keyExpressionString, String valueExpressionString, String orderExpressionString,
                     String limitExpressionString) {
    this(widgetNameString, widgetDescriptionString, viewTitleString, keyExpressionString, valueExpressionString, keyExpressionString, orderExpressionString, limitExpressionString);
  }

  /**
   * Reads each field by its constant name; the record must use FORMAT_VIEW or a format with the
   * same field names.
   */
  public NetFlowView(DataRecord aDataRecord) {
    this(aDataRecord.getString(FIELD_VIEW_NAME), aDataRecord.getString(FIELD_VIEW_DESCRIPTION), aDataRecord.getString(FIELD_VIEW_TITLE), aDataRecord.getString(FIELD_VIEW_KEY),
         aDataRecord.getString(FIELD_VIEW_VALUE), aDataRecord.getString(FIELD_VIEW_GROUP), aDataRecord.getString(FIELD_VIEW_ORDER), aDataRecord.getString(FIELD_VIEW_LIMIT));
  }

  /**
   * Imports a fresh template on each call, so widgets built from different views never share
   * template components. Every expression becomes the text of a named component before the
   * template is attached to the widget.
   */
  public Widget buildWidget(CallerController aCallerController) throws ParserConfigurationException, SAXException, IOException {
    // The child name is derived from widgetName within the admin's widgets context, where
    // createViews creates the widget.
    String name = WidgetManager.get().getWidgetsContext("admin").generateChildName(widgetName);
    Widget widget = new Widget(name, widgetDescription);
    widget.setResourceBundle(Lres.class.getName());
    // The resource name is resolved relative to NetFlowContextPlugin's package, so
    // netFlowChartView.xml must sit beside that class.
    WidgetTemplate template = WidgetExport.importWidget(NetFlowContextPlugin.class.getResourceAsStream(WIDGET_TEMPLATE_NAME));
    setText(viewTitle, LABEL_TITLE, template);
    setText(keyExpression, TEXTFIELD_KEY, template);
    setText(groupExpression, TEXTFIELD_GROUP, template);
    setText(valueExpression, TEXTFIELD_VALUE, template);
    setText(orderExpression, TEXTFIELD_ORDER, template);
    setText(limitExpression, TEXTFIELD_LIMIT, template);
    widget.setTemplate(template);
    widget.setType(1);
    return widget;
  }

  /**
   * The template must hold a component with this name that is a WTextComponent. A component of
   * another type makes the cast throw ClassCastException and aborts buildWidget.
   */
  private void setText(String textString, String componentNameString, WidgetTemplate aTemplate) {
    WTextComponent component = (WTextComponent) WidgetComponentUtils.getComponentByName(aTemplate, componentNameString);
    component.setText(textString);
  }

  /**
   * The order of steps is fixed: selectViews registers the dialog fields, execute shows them, and
   * createViews then reads which fields were enabled. If execute returns false, the method returns
   * before any widget is created or any tree is shown.
   */
  public static void selectAndCreateViews(DataTable viewsDataTable, ServerActionCommandProcessor aProcessor, CallerController<ServerCallerData> aCallerController) throws ParserConfigurationException, SAXException, IOException, ContextException {
    EditDataHelper ed = new EditDataHelper();
    Map<String, NetFlowView> views = selectViews(viewsDataTable, ed);
    if (!ed.execute(Lres.get().getString("netflowViewSetup"), aProcessor))
      return;
    List<WidgetContext> widgetContexts = createViews(views, ed, aCallerController);
    // Collects only the path of each created widget context, to pass to showSystemTree as the list
    // of contexts to display.
    List<String> contextNames = new LinkedList<String>();
    for (WidgetContext each : widgetContexts)
      contextNames.add(each.getPath());
    aProcessor.showSystemTree(Lres.get().getString("netFlowViewsCreated"), contextNames.toArray(new String[contextNames.size()]));
  }

  /**
   * Walks a HashMap, so the widgets are created in no defined order. A ContextException or I/O
   * failure partway through leaves the widgets created so far in place and returns none of them.
   */
  private static List<WidgetContext> createViews(Map<String, NetFlowView> views, EditDataHelper ed, CallerController<ServerCallerData> aCallerController) throws ContextException, ParserConfigurationException, SAXException, IOException {
    List<WidgetContext> widgets = new LinkedList<WidgetContext>();
    for (java.util.Map.Entry<String, NetFlowView> each : views.entrySet()) {
      // The map key is the view name, the same name that selectViews gave the dialog field, so
      // this lookup pairs each view with its checkbox.
      if (ed.isFieldEnabled(each.getKey())) {
        widgets.add(WidgetManager.get().create("admin", each.getValue().buildWidget(aCallerController)));
      }
    }
    return widgets;
  }

  /**
   * Two rows with the same name leave only the later view in the map, yet both still add a field
   * to the dialog.
   */
  private static Map<String, NetFlowView> selectViews(DataTable viewsDataTable, EditDataHelper ed) {
    Map<String, NetFlowView> views = new HashMap<String, NetFlowView>();
    for (DataRecord each : viewsDataTable.getRecords()) {
      String widgetName = each.getString(FIELD_VIEW_NAME);
      views.put(widgetName, new NetFlowView(each));
      // The field is named after the view and labelled with that row's description.
      ed.addField("<" + widgetName + ">" + "<B>" + "<A=0>" + "<D=" + each.getString(FIELD_VIEW_DESCRIPTION) + ">");
    }
    return views;
  }

}
