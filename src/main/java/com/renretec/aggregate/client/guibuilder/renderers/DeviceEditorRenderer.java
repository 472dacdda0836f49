/*
 * Renders a device widget in design mode by delegating panel construction to DeviceRendererHelper,
 * with labels showing their expressions. The latest panel is kept so its SVG processing can be
 * stopped before a new render replaces it, when the render is reset, and on stop. Property changes
 * either recolor the existing vector canvas or drop the render and reset the width so it gets
 * rebuilt. A repaint callback refreshes the editable component and revalidates the main template
 * component on the Swing event thread.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.WDevice;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.context.WDeviceContext;
import com.renretec.aggregate.common.widget.runtime.renderers.DeviceRendererHelper;
import com.renretec.aggregate.common.widget.runtime.renderers.JVectorDrawingCanvas;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class DeviceEditorRenderer extends AbstractEditorRenderer<WDevice, WDeviceContext, DesignerModeComponentRenderer, JComponent> {

  private boolean updated;
  private JComponent panel;

  public DeviceEditorRenderer(GUIBuilder bilder, WDeviceContext context) {
    super(bilder, context);
  }

  /**
   * Stops SVG processing on the previous panel before the superclass takes the new render,
   * including null, which is how property changes discard the render.
   */
  public void setRender(JComponent render) {
    if (panel != null)
      DeviceRendererHelper.stopSVGProcessing(panel);

    super.setRender(render);
  }

  @Override
  public JComponent createRender() {
    Map<String, JLabel> labels = DeviceRendererHelper.createLabels(getComponent().getLabels());

    // In design mode labels show their expressions instead of evaluated values
    for (String exp : labels.keySet()) {
      labels.get(exp).setText(exp);
    }

    if (panel != null)
      DeviceRendererHelper.stopSVGProcessing(panel);

    try {
      panel = DeviceRendererHelper.createRender(getComponent(), this, getEngine().getViewer(), labels, runnableRepaint());
    } catch (Exception ex) {
      throw new IllegalStateException("Error while creating object component for cmponent '" + getComponent().getName() + "': "
          + ex.getMessage(), ex);
    }

    return panel;
  }

  @Override
  public void componentPropertyChanged(String property) {
    // A status change only recolors the existing canvas without a rebuild, while image, size,
    // label and constraint changes discard the render and reset its width.
    if ("status".equals(property)) {
      JVectorDrawingCanvas canvas = DeviceRendererHelper.findVectorDrawingCanvas(getRender());
      if (canvas != null) {
        canvas.setMatrixColor(getComponent().getColor());
      }
    } else if (property.equals("image") || property.equals("width") || property.equals("height") || property.equals("labels") || WidgetConstants.CONSTRAINTS_PROPERTIES_LIST.contains(property)) {
      setRender(null);

      ((EditorRendererSupport) getRendererSupport()).resetWidth();
    }

    super.componentPropertyChanged(property);
  }

  public void stop() {
    super.stop();

    if (panel != null)
      DeviceRendererHelper.stopSVGProcessing(panel);
  }

  private Runnable runnableRepaint() {
    return new Runnable() {
      @Override
      public void run() {
        // The first callback run forces one width-based rebuild, and the flag stops later runs
        // from rebuilding again.
        if (!updated) {
          componentPropertyChanged("width");
          updated = true;
        }

        final JComponent main = getEngine().getViewer().getMainTemlateComponent();

        getEditableComponent().refresh();

        if (main != null)
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              main.revalidate();
              main.repaint();
            }
          });
      }
    };
  }

}
