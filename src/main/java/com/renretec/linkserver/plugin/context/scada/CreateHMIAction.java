/*
 * Runs as a server action that creates a new HMI widget for the calling user. It first shows a
 * one-record form for name, description, optional background image and image alignment, and asks
 * again while the name is already taken. It then builds a widget whose root panel is sized to the
 * image, or 500x500 without one, and creates it with the caller's devices context as default. Next
 * it opens the widget editor on the new context and writes any edited template into its
 * "childInfo" variable. Every path returns null, and any exception is rethrown as
 * ContextRuntimeException.
 */
package com.renretec.linkserver.plugin.context.scada;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.widget.WRootPanel;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WRootPanelContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.widget.Widget;
import com.renretec.linkserver.widget.WidgetContext;
import com.renretec.linkserver.widget.WidgetManager;

import java.awt.Point;

import javax.swing.ImageIcon;

public class CreateHMIAction extends ServerAction {
	
	private static final String V_NAME = "name";
	private static final String V_DESCRIPTION = "description";
	private static final String V_BACKGROUND_IMAGE = "backgroundImage";
	private static final String V_BACKGROUND_IMAGE_ALIGNMENT = "backgroundImageAlignment";
	
	/**
	 * Shared by every execution of this action; its fields are added once in the static block
	 * below, in the order the form shows them.
	 */
	private static final TableFormat FORMAT = new TableFormat(1, 1);
	
	static {
		FieldFormat<String> ffName =
			FieldFormat.create(V_NAME, 'S', 
					Lsres.get().getString("widWidgetName"));
		// The name field gets both a length and a syntax validator; the description field below
		// gets the matching pair.
		ffName.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
		ffName.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
		FORMAT.addField(ffName);
		
		FieldFormat<String> ffDescription =
			FieldFormat.create(V_DESCRIPTION, 'S', 
					Lsres.get().getString("widWidgetDescription"));
		ffDescription.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
		ffDescription.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
		FORMAT.addField(ffDescription);
		
		FieldFormat ffBackground = FieldFormat.create(V_BACKGROUND_IMAGE, 'A', 
				Cres.get().getString("background"));
		ffBackground.setEditor("image");
		// Nullable so the image can be left empty; getSizeOf then falls back to a 500x500 panel.
		ffBackground.setNullable(true);
		FORMAT.addField(ffBackground);
		
		// Reuses the root panel context's alignment field definition, renamed to this form's field
		// name.
		FORMAT.addField(WRootPanelContext.VFT_BACKGROUND_IMAGE_ALIGNMENT.getField(V_BACKGROUND_IMAGE_ALIGNMENT));
	}
	
	@Override
	protected ActionResult execute(ServerActionInput parameters) throws ContextException {
		try {
			String username = getCallerController().getUsername();
			
			DataRecord hmiData = getHmiData(username);
			// A null from the form dialog ends the action before any widget exists.
			if (hmiData == null) return null;
			
			Widget hmiWidget = buildHmiWidget(hmiData, ContextUtils.devicesContextName(username));  
			// The widget must be created before editing, because the editor is given the new
			// context's path.
			WidgetContext widgetContext = WidgetManager.get().create(username, hmiWidget);
			
			String editedTemplate = editTemplate(widgetContext, hmiWidget);

			saveTemplate(editedTemplate, widgetContext);
			
			return null;
		}
		catch (Exception ex) {
			throw new ContextRuntimeException(ex);
		}
	}
	
	private String editTemplate(WidgetContext widgetContext, Widget hmiWidget) {		
		return getProcessor().editWidget(hmiWidget.getDescription(), 
				LinkServer.getContextManager().getRoot().getName(),
				widgetContext.getPath(), hmiWidget.getTemplate());
	}

	private void saveTemplate(String editedTemplate, WidgetContext widgetContext) throws ContextException {
		// When editWidget returns null, the template stays as it was when the widget was created.
		if (editedTemplate == null)  return;
		widgetContext.setVariableField("childInfo", "template", editedTemplate, getCallerController());
	}

	private Widget buildHmiWidget(DataRecord hmiData, String devicesContext) { 
		WidgetTemplate hmiTemplate = buildWidgetTemplate(hmiData.getData(V_BACKGROUND_IMAGE), hmiData.getInt(V_BACKGROUND_IMAGE_ALIGNMENT));
		
		Widget hmiWidget = new Widget(hmiData.getString(V_NAME), hmiData.getString(V_DESCRIPTION));
		// Type 1 is the same value the plugin's demo and quick start widgets use.
		hmiWidget.setType(1);
		hmiWidget.setTemplate(hmiTemplate);
		hmiWidget.setDefaultContext(devicesContext);
		
		return hmiWidget;
	}

	private DataRecord getHmiData(String userName) {
		DataTable dataTable = new DataTable(FORMAT, true);
		do {
			// Each pass hands the table from the previous pass back to the dialog, so values
			// already entered are shown again after a duplicate-name error.
			dataTable = getProcessor().editData(Lres.get().getString("widgetSettings"), dataTable);
			if (dataTable == null) return null;
			
			DataRecord dataRecord = dataTable.rec();
			String widgetName = dataRecord.getString(V_NAME);
			// A name that already exists for this user shows an error and loops back to the
			// dialog; only an unused name leaves the loop with its record.
			if (WidgetManager.get().exists(userName, widgetName)) {
				getProcessor().showMessage(Cres.get().getString("error"),
						Lsres.get().getString("mapWidgetExists") + widgetName,
						4);
				continue;
			}
			return dataRecord;
			
		} while (true);
	}
	
	private WidgetTemplate buildWidgetTemplate(Data imageData, Integer imageAlignment) {
		Point size = getSizeOf(imageData);
		
		WidgetTemplate template = new WidgetTemplate();
		template.setName("template");
		
		// The root panel comes from the template, so sizing and configuring it below changes the
		// returned template.
		WRootPanel rootPanel = buildRootPanel(size, template);
		rootPanel.setBackgroundImage(imageData);
		rootPanel.setBackgroundImageAlignment(imageAlignment);
		rootPanel.setLayout(2);
		
		return template;
	}
	
	private WRootPanel buildRootPanel(Point size, WidgetTemplate template) {
		WRootPanel rootPanel = template.getRootPanel();
		rootPanel.setSize(size);
		return rootPanel;
	}
	
	/**
	 * Falls back to 500x500 when there is no image, no bytes or bytes Swing cannot decode (those
	 * give -1 for both dimensions).
	 */
	private Point getSizeOf(Data imageData) {
		if (imageData == null || imageData.getData() == null)
			return new Point(500, 500);
		
		ImageIcon icon = new ImageIcon(imageData.getData());
		if (icon.getIconWidth() < 0)
			return new Point(500, 500);
		return new Point(icon.getIconWidth(), icon.getIconHeight());
	}
	
}
