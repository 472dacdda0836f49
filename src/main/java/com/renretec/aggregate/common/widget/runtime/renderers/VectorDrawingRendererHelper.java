/*
 * Builds Batik SVG canvases for vector drawing widgets and device images, then fits the loaded
 * drawing to the widget's geometry settings: alignment, aspect ratio, rotation, scale, flipping,
 * and maximize with margins. render wraps the drawing bytes in a stream and attaches the listener
 * from buildCompleteListener. Once the GVT tree is built, that listener records the document's own
 * viewBox and then calls handleGeometryParameters. handleGeometryParameters computes a rendering
 * transform and a viewBox and passes the attribute and transform changes to SVGUtils.updateSVG.
 * calculateViewBox falls back to the recorded original viewBox, so setOriginalViewBox must run
 * before it. A resize listener recomputes only the transform, and does nothing while updates are
 * queued.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.WDevice;
import com.renretec.aggregate.common.widget.WVectorDrawing;
import com.renretec.aggregate.common.widget.svg.SVGController;
import com.renretec.aggregate.common.widget.svg.SVGUtils;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.bridge.UpdateManagerAdapter;
import org.apache.batik.bridge.UpdateManagerEvent;
import org.apache.batik.bridge.UpdateManagerListener;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.swing.gvt.GVTTreeRendererListener;
import org.apache.batik.swing.svg.GVTTreeBuilderAdapter;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.apache.batik.swing.svg.GVTTreeBuilderListener;
import org.apache.batik.util.RunnableQueue;
import org.w3c.dom.svg.SVGRect;
import org.w3c.dom.svg.SVGSVGElement;

public class VectorDrawingRendererHelper {
    /**
     * Every name here feeds the geometry code below: the align and preserveAspectRatio names feed
     * the preserveAspectRatio attribute, scale, rotation and the flips feed calculateTransform,
     * and maximize and the margins feed calculateViewBox.
     */
    public static final HashSet<String> GEOMETRY_PROPERTIES = new HashSet<String>(
            Arrays.asList("horizontalAlign",
                    "verticalAlign",
                    "preserveAspectRatio",
                    "scale",
                    "rotation",
                    "xMarginPercent",
                    "yMarginPercent",
                    "flipHorizontal",
                    "maximize",
                    "flipVertical"));

    /**
     * A null drawing, or a drawing with null data, gives a null stream. Any exception, including
     * one from building the canvas, is rethrown as an IllegalStateException that wraps the cause.
     */
    public static JSVGCanvas render(final VectorDrawingRenderer renderer, final GVTTreeRendererListener rendererListener, final UpdateManagerListener managerListener) {
        try {
            WVectorDrawing component = renderer.getComponent();
            Data drawing = component.getDrawing();
            ByteArrayInputStream baos = null;

            if (drawing != null && drawing.getData() != null) {
                baos = new ByteArrayInputStream(drawing.getData());
            }

            // The builder listener is always the one from buildCompleteListener, so geometry is
            // applied after each completed build.
            return createSVGCanvas(component.getName(), baos, rendererListener, buildCompleteListener(renderer), managerListener, null);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * device.getImage() is dereferenced without a null check, so the device must carry an image.
     * No builder listener is passed, so geometry parameters are not applied to these canvases.
     */
    public static JSVGCanvas getSVGComponent(WDevice device, String name, final Runnable runnable) throws IOException, InterruptedException {
        ByteArrayInputStream baos = null;
        byte[] imageData = device.getImage().getData();

        if (imageData != null) {
            baos = new ByteArrayInputStream(imageData);
        }

        // The same runnable is hooked to both rendering-completed and update-completed, so it can
        // run more than once per canvas. When runnable is null, both listeners are null.
        GVTTreeRendererAdapter renderingCompleted = (runnable != null) ? new GVTTreeRendererAdapter() {
            public void gvtRenderingCompleted(GVTTreeRendererEvent e) {
                runnable.run();
            }
        } : null;

        UpdateManagerAdapter updateCompleted = (runnable != null) ? new UpdateManagerAdapter() {
            @Override
            public void updateCompleted(UpdateManagerEvent e) {
                runnable.run();
            }
        } : null;
        return (createSVGCanvas(name, baos, renderingCompleted, null, updateCompleted, device));
    }

    public static JSVGCanvas createSVGCanvas(String name, ByteArrayInputStream baos, GVTTreeRendererListener rendererListener,
            GVTTreeBuilderListener builderListener, UpdateManagerListener managerListener, WDevice device) throws IOException {
        return new JVectorDrawingCanvas(name, baos, rendererListener, builderListener, managerListener, device);
    }

    public static GVTTreeBuilderAdapter buildCompleteListener(final VectorDrawingRenderer renderer) {
        return new GVTTreeBuilderAdapter() {
            public void gvtBuildCompleted(GVTTreeBuilderEvent e) {
                SVGUtils.updateSVG(renderer.getCanvas(), new Runnable() {
                    public void run() {
                        JSVGCanvas canvas = renderer.getCanvas();
                        WVectorDrawing component = renderer.getComponent();

                        // The viewBox is read before handleGeometryParameters can replace it, so
                        // this stores the document's own value. calculateViewBox returns this
                        // value when maximize is off.
                        component.setOriginalViewBox(canvas.getSVGDocument().getRootElement().getAttributeNS(null, "viewBox"));

                        // Updating size and position
                        VectorDrawingRendererHelper.handleGeometryParameters(canvas, component);

                        canvas.setDisableInteractions(!component.isEnableInteractions());

                        SVGController svgController = renderer.getSvgController();
                        if (svgController != null) {
                            svgController.setParameterValues(component);
                        }
                    }
                });
            }
        };
    }

    /**
     * The transform and viewBox are computed on the calling thread, from the canvas size and
     * component state at call time. The runnable only writes values that differ from the current
     * ones, which avoids needless attribute changes and transform resets.
     */
    public static void handleGeometryParameters(final JSVGCanvas canvas, final WVectorDrawing component) {
        final AffineTransform transform = calculateTransform(canvas, component);
        final String viewBox = calculateViewBox(canvas, component);

        SVGUtils.updateSVG(canvas, new Runnable() {
            public void run() {
                SVGSVGElement svgRootElement = canvas.getSVGDocument().getRootElement();

                String currentPAR = svgRootElement.getAttributeNS(null, "preserveAspectRatio");
                // The two alignment strings are concatenated, so together they must form an SVG
                // align token. For example, "xMid" and "YMax" give "xMidYMax".
                String preserveAspectRatio = component.isPreserveAspectRatio() ? component.getHorizontalAlign() + component.getVerticalAlign() : "none";
                if (!preserveAspectRatio.equals(currentPAR)) {
                    svgRootElement.setAttributeNS(null, "preserveAspectRatio", preserveAspectRatio);
                }

                if (!transform.equals(canvas.getRenderingTransform())) {
                    canvas.setRenderingTransform(transform);
                }

                String currentViewBox = svgRootElement.getAttributeNS(null, "viewBox");
                // A null computed viewBox, for example when the component has no recorded
                // original, leaves the attribute untouched.
                if (viewBox != null && currentViewBox != null && !viewBox.equals(currentViewBox)) {
                    svgRootElement.setAttributeNS(null, "viewBox", viewBox);
                }
            }
        });
    }

    /**
     * Example with maximize on: a bBox of x=10, y=20, w=200, h=100 and margins of 5% give xMargin
     * 10 and yMargin 5. The result is "0.0000 15.0000 220.0000 110.0000 ", with a trailing space.
     * Locale.ROOT keeps the decimal point a dot. Any exception while reading the bbox falls back
     * to the original viewBox.
     */
    private static String calculateViewBox(final JSVGCanvas canvas, final WVectorDrawing component) {
        if (component.isMaximize()) {
            try {
                SVGRect bBox = canvas.getSVGDocument().getRootElement().getBBox();

                double xMargin = 0.01 * bBox.getWidth() * component.getxMarginPercent();
                double yMargin = 0.01 * bBox.getHeight() * component.getyMarginPercent();
                return String.format(Locale.ROOT, "%.4f %.4f %.4f %.4f ", bBox.getX() - xMargin, bBox.getY() - yMargin, bBox.getWidth() + xMargin * 2, bBox.getHeight() + yMargin * 2);
            } catch (Exception ignored) {
            }
        }

        return component.getOriginalViewBox();
    }

    /**
     * Applied to a point, the steps run in reverse order. The point is moved so the canvas centre
     * is the origin, scaled (with a negative factor for a flip), rotated, then moved back, so the
     * centre stays fixed. Example: on a 400x200 canvas the centre (200,100) maps to itself for any
     * rotation or scale.
     */
    private static AffineTransform calculateTransform(final JSVGCanvas canvas, final WVectorDrawing component) {
        double tx = canvas.getWidth() / 2.0;
        double ty = canvas.getHeight() / 2.0;

        int fh = component.isFlipHorizontal() ? -1 : 1;
        int fv = component.isFlipVertical() ? -1 : 1;

        AffineTransform transform = AffineTransform.getTranslateInstance(tx, ty);
        transform.rotate(Math.toRadians(component.getRotation()));
        transform.scale(fh * component.getScale(), fv * component.getScale());
        transform.translate(-tx, -ty);

        return transform;
    }

    /**
     * Only the transform depends on canvas size, so the viewBox and preserveAspectRatio attributes
     * are left alone on resize.
     */
    public static ComponentAdapter resizedListener(final JSVGCanvas canvas, final WVectorDrawing vectorDrawing) {
        return new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Before the document is loaded there is no update manager, and the resize is
                // ignored.
                UpdateManager updateManager = canvas.getUpdateManager();

                if (updateManager != null) {
                    RunnableQueue rq = canvas.getUpdateManager().getUpdateRunnableQueue();

                    if (rq != null) {
                        // Holds the queue's iterator lock while checking for pending runnables and
                        // setting the transform. While updates are queued, the resize does nothing.
                        synchronized (rq.getIteratorLock()) {
                            if (rq.iterator().hasNext()) {
                                return;
                            }

                            AffineTransform transform = VectorDrawingRendererHelper.calculateTransform(canvas, vectorDrawing);

                            if (!transform.equals(canvas.getRenderingTransform())) {
                                canvas.setRenderingTransform(transform);
                            }
                        }
                    }
                }
            }
        };
    }

}
