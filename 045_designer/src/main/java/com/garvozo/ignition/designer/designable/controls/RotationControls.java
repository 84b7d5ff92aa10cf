/*
 * Shows rotation handles for a designer selection: a draggable crosshair that marks the pivot, and
 * a curved arrow at each of the four corners. initialize prunes the selection and then builds the
 * handles, but only when every selected component is movable, can rotate and shares one offsetting
 * parent. Dragging a corner measures the angle swept around the pivot and rotates each object by
 * the change since the previous event. On release it stores a rotation anchor for each component
 * and reports the total angle to the delegate. The crosshair keeps the pivot as a fraction of the
 * selection rectangle, the corner handles read it when a drag starts, and the shared dragging flag
 * hides the arrows while a rotation is in progress.
 */
package com.garvozo.ignition.designer.designable.controls;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.ShapePaint;
import com.garvozo.ignition.designer.designable.tools.SelectionTool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JComponent;

/**
 *  Provides shapehandles for arbitrary rotation of multiple selected objects.
 */
@SuppressWarnings({"JavaDoc"})
public class RotationControls extends AbstractSelectionControls {
    // Set by whichever corner handle is being dragged and read by every corner handle, so all
    // arrows disappear and the status text changes together.
    protected boolean dragging = false;
    // Bounds of the common offsetting parent in interaction-layer coordinates, used to turn the
    // pivot into parent-relative coordinates.
    private Rectangle2D parentBounds;
    private RotationAnchorHandle anchorHandle;

    // The selection is passed through SelectionTool.removeDescendents before the base class stores
    // it.
    public void initialize(DesignPanel panel, DesignableContainer container, DesignableDelegate delegate, List<JComponent> selection) {
        SelectionTool.removeDescendents(delegate, selection);
        super.initialize(panel, container, delegate, selection);
        // Reset so that a selection rejected by initHandles leaves this null and the inset update
        // below is skipped.
        anchorHandle = null;
        initHandles();
        if (anchorHandle != null) {
            // Sizes the handle insets so the hit area reaches the pivot even when the pivot lies
            // outside the selection.
            anchorHandle.updateInsets(selectionRect(), anchorHandle.getAnchorPoint());
        }
    }

    // An empty selection adds nothing, and any member that cannot be moved or rotated, or that has
    // a different offsetting parent, returns before any handle is added.
    protected void initHandles() {
        if (selection.size() > 0) {
            JComponent parent = delegate.getOffsettingParent(selection.get(0));
            for (JComponent obj : selection) {
                boolean movable = delegate.isMovable(obj);
                boolean rotateable = delegate.isRotateCapable(obj);
                if (movable && rotateable) {
                    // the selection should share the same offsetting parent
                    if (delegate.getOffsettingParent(obj) != parent) {
                        return;
                    }
                } else {
                    return;
                }
            }
            parentBounds = delegate.getBounds(parent, panel.getInteractionLayer(), null);

            // The anchor handle is stored in the field because every corner handle reads the pivot
            // from it when a drag starts.
            handles.add(anchorHandle = new RotationAnchorHandle());
            handles.add(new NERotationHandle());
            handles.add(new SERotationHandle());
            handles.add(new NWRotationHandle());
            handles.add(new SWRotationHandle());
        }
    }

    // anchor is fractional within the selection rectangle, so (0.5, 0.5) is its centre.
    protected class RotationAnchorHandle extends AbstractShapeHandle {

        Point2D dragStart;
        Point2D anchor;
        ShapePaint paint = new ShapePaint(null, Color.BLACK, DrawingUtilities.THIN_LINE, null, Color.CYAN);
        ShapePaint paintHover = new ShapePaint(null, Color.DARK_GRAY, DrawingUtilities.THIN_LINE, null, Color.WHITE);
        /**
         * r0 holds the crosshair's previous repaint box, r1 the current one and ru their union.
         */
        Rectangle2D r0, r1, ru;

        RotationAnchorHandle() {
            // A single component starts from its own stored anchor, while a group starts at the
            // centre.
            if (selection.size() == 1) {
                anchor = delegate.getRotationAnchor(selection.get(0));
            } else {
                anchor = new Point2D.Float(0.5f, 0.5f);
            }
        }

        public String getStatusBarText(int inputMask) {
            return "Rotation centerpoint: drag to move.";
        }

        protected Shape newDrawShape() {
            GeneralPath shape = new GeneralPath();

            // draw a crosshair
            shape.moveTo(-4f, 0f);
            shape.lineTo(4f, 0f);
            shape.moveTo(0f, -4f);
            shape.lineTo(0f, 4f);

            return shape;
        }

        public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
            paintHandle(panel, g, mouseOver ? paintHover : paint);
        }

        /**
         * Maps the fraction to absolute coordinates: a rectangle at (100, 50) sized 200 by 80 with
         * anchor (0.5, 0.5) gives (200, 90).
         */
        protected void position(Point2D.Double location) {
            Rectangle2D r = selectionRect();
            location.x = r.getX() + anchor.getX() * r.getWidth();
            location.y = r.getY() + anchor.getY() * r.getHeight();
        }

        Point2D getAnchorPoint() {
            Point2D.Double p = new Point2D.Double();
            position(p);
            return p;
        }

        /**
         * Inverse of position: with that same rectangle, point (250, 90) becomes (0.75, 0.5).
         */
        void setAnchorPoint(Point2D point) {
            Rectangle2D r = selectionRect();

            double x = (point.getX() - r.getX()) / r.getWidth();
            double y = (point.getY() - r.getY()) / r.getHeight();

            anchor.setLocation(x, y);

            updateInsets(r, point);
        }

        public void onDragStart(double dX, double dY, int inputMask) {

            // Drag offsets are measured from the press, so the start position is captured once
            // here.
            dragStart = getAnchorPoint();

            // The initial repaint box is 5 pixels around the starting crosshair position.
            r0 = new Rectangle2D.Double(dragStart.getX(), dragStart.getY(), 0, 0);
            DrawingUtilities.outset(r0, 5);
            r1 = new Rectangle2D.Double();
            ru = new Rectangle2D.Double();

            onDrag(dX, dY, inputMask);
        }

        public void onDragEnd(double dX, double dY, int inputMask) {
            onDrag(dX, dY, inputMask);
            
            // Each component receives its own clone of the fraction, so later drags do not change
            // anchors that have already been stored.
            for (JComponent o : selection) {
                delegate.setRotationAnchor(o, (Point2D) anchor.clone());
            }
        }

        public void onDrag(double dX, double dY, int inputMask) {
            Point2D dragPoint = new Point2D.Double(dragStart.getX() + dX, dragStart.getY() + dY);
            setAnchorPoint(dragPoint);

            // Repaints the union of the old and new crosshair boxes, zoomed to screen coordinates,
            // then keeps the new box as the old one for the next event.
            r1.setRect(dragPoint.getX(), dragPoint.getY(), 0, 0);
            DrawingUtilities.outset(r1, 5);
            Rectangle2D.union(r1, r0, ru);
            Rectangle2D repaint = panel.zoom(ru);
            panel.getInteractionLayer().repaint(DrawingUtilities.round(repaint));
            r0.setRect(r1);
        }

        /**
         * Insets default to 15 on every side, and a side the point lies beyond grows to that
         * distance plus 10, so x = 70 against a rectangle starting at 100 gives a left inset of
         * 40.
         */
        private void updateInsets(Rectangle2D selectionrect, Point2D position) {
            double newX = position.getX();
            double newY = position.getY();

            insets.set(15, 15, 15, 15);

            if (newX < selectionrect.getX()) {
                insets.left = DrawingUtilities.round((selectionrect.getX() - newX) + 10);
            }
            if (newX > selectionrect.getMaxX()) {
                insets.right =  DrawingUtilities.round((newX - selectionrect.getMaxX()) + 10);
            }
            if (newY < selectionrect.getY()) {
                insets.top = DrawingUtilities.round((selectionrect.getY() - newY) + 10);
            }
            if (newY > selectionrect.getMaxY()) {
                insets.bottom = DrawingUtilities.round((newY - selectionrect.getMaxY()) + 10);
            }
        }
    }

    protected abstract class AbstractRotationHandle extends AbstractShapeHandle {
        private Point2D anchorPoint;
        private Point2D anchorRelative;
        private Point2D.Double handlePoint = new Point2D.Double();
        private Point2D dragPoint = new Point2D.Double();

        protected ShapePaint normalPaint = ScaleControls.DEFAULT_NORMAL_PAINT;
        protected ShapePaint hoverPaint = ScaleControls.DEFAULT_HOVER_PAINT;

        // the last angle observed
        private double lastAngle = 0;

        public String getStatusBarText(int inputMask) {
            if (dragging) {
                // The bundle string is used as a format pattern, filled with the current angle in
                // degrees.
                return String.format("<html>" + BundleUtil.get().getString("Designable.Tools.Rotate.Dragging"), Math.toDegrees(lastAngle));
            } else {
                return "<html>" + BundleUtil.get().getString("Designable.Tools.Rotate.Status");
            }
        }

        public void onDragStart(double dX, double dY, int inputMask) {
            lastAngle = 0;

            // The corner position at the press becomes the fixed start of the angle. The pivot is
            // captured once so that the selection rectangle changing during rotation does not move
            // it.
            position(handlePoint);
            anchorPoint = anchorHandle.getAnchorPoint();
            anchorRelative = relativePoint(anchorPoint);

            dragging = true;
            dragged(dX, dY, inputMask);
        }

        private Point2D relativePoint(Point2D p) {
            return new Point2D.Double(p.getX() - parentBounds.getX(), p.getY() - parentBounds.getY());
        }

        public void onDrag(double dX, double dY, int inputMask) {
            dragged(dX, dY, inputMask);
        }

        public void onDragEnd(double dX, double dY, int inputMask) {
            dragged(dX, dY, inputMask);

            // Per-component anchors are computed after the last incremental rotation, from each
            // component's bounds in the shared parent. With pivot (150, 60) and bounds (100, 40,
            // 100, 40) the anchor is (0.5, 0.5).
            dragging = false;

            JComponent parent = delegate.getOffsettingParent(selection.get(0));
            Rectangle2D rect = null;
            for (JComponent comp : selection) {
                // The same rectangle is reused as the destination for each component's bounds.
                rect = delegate.getBounds(comp, parent, rect);
                Point2D anchor = new Point2D.Float(
                    (float) ((anchorRelative.getX() - rect.getX()) / rect.getWidth()),
                    (float) ((anchorRelative.getY() - rect.getY()) / rect.getHeight()));
                delegate.setRotationAnchor(comp, anchor);
            }

            // the anchor point passed on is relative to the offsetting parent
            double angle = DrawingUtilities.angle(anchorPoint, dragPoint, handlePoint);
            delegate.notifyObjectsRotated(selection, angle, anchorRelative);
        }

        protected void dragged(double dX, double dY, int inputMask) {
            dragPoint.setLocation(handlePoint.x + dX, handlePoint.y + dY);
            double angle;

            // Holding Ctrl snaps the drag point to steps of PI/12, which is 15 degrees.
            if ((inputMask & InputEvent.CTRL_DOWN_MASK) != 0) {
                dragPoint = DrawingUtilities.snapPointToAngle(anchorPoint, handlePoint, (Math.PI / 12), dragPoint);
            }

            angle = DrawingUtilities.angle(anchorPoint, dragPoint, handlePoint);
            // For example, going from 0.2 rad to 0.5 rad rotates each object by 0.3 rad.
            double delta = angle - lastAngle;

            // rotate each object by the change since the last drag event
            for (JComponent o : selection) {
                delegate.rotateObject(o, delta, anchorRelative);
            }

            // Rotating changes the selection rectangle, so the fixed pivot is written back to
            // recompute its fraction and keep the crosshair in place.
            anchorHandle.setAnchorPoint(anchorPoint);
            lastAngle = angle;
        }

        public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
            if (!dragging) {
                paintHandle(panel, g, mouseOver ? hoverPaint : normalPaint);
            }
        }
    }

    protected class NERotationHandle extends AbstractRotationHandle {

        public NERotationHandle() {
            this(ScaleControls.DEFAULT_NORMAL_PAINT, ScaleControls.DEFAULT_HOVER_PAINT);
        }

        public NERotationHandle(ShapePaint normal, ShapePaint hover) {
            normalPaint = normal;
            hoverPaint = hover;
        }

        protected Shape newDrawShape() {
            GeneralPath path = createResizeArrowShape();
            // The base arrow is drawn for the south-east corner; turning it by -90 degrees points
            // it to the north-east.
            path.transform(AffineTransform.getRotateInstance(-Math.PI / 2.0));
            return path;
        }

        protected void position(Point2D.Double location) {
            Rectangle2D r = selectionRect();

            // Top-right corner of the selection.
            location.x = r.getMaxX();
            location.y = r.getY();
        }
    }

    protected class SERotationHandle extends AbstractRotationHandle {

        public SERotationHandle() {
            this(ScaleControls.DEFAULT_NORMAL_PAINT, ScaleControls.DEFAULT_HOVER_PAINT);
        }

        public SERotationHandle(ShapePaint normal, ShapePaint hover) {
            normalPaint = normal;
            hoverPaint = hover;
        }

        protected Shape newDrawShape() {
            GeneralPath path = createResizeArrowShape();
            return path;
        }

        protected void position(Point2D.Double location) {
            Rectangle2D r = selectionRect();

            location.x = r.getMaxX();
            location.y = r.getMaxY();
        }
    }

    protected class NWRotationHandle extends AbstractRotationHandle {

        public NWRotationHandle() {
            this(ScaleControls.DEFAULT_NORMAL_PAINT, ScaleControls.DEFAULT_HOVER_PAINT);
        }

        public NWRotationHandle(ShapePaint normal, ShapePaint hover) {
            normalPaint = normal;
            hoverPaint = hover;
        }

        protected Shape newDrawShape() {
            GeneralPath path = createResizeArrowShape();
            // A half turn of the base arrow points it to the north-west.
            path.transform(AffineTransform.getRotateInstance(-Math.PI));
            return path;
        }

        protected void position(Point2D.Double location) {
            Rectangle2D r = selectionRect();

            location.x = r.getX();
            location.y = r.getY();
        }
    }

    protected class SWRotationHandle extends AbstractRotationHandle {

        public SWRotationHandle() {
            this(ScaleControls.DEFAULT_NORMAL_PAINT, ScaleControls.DEFAULT_HOVER_PAINT);
        }

        public SWRotationHandle(ShapePaint normal, ShapePaint hover) {
            normalPaint = normal;
            hoverPaint = hover;
        }

        protected Shape newDrawShape() {
            GeneralPath path = createResizeArrowShape();
            // A quarter turn clockwise points the base arrow to the south-west.
            path.transform(AffineTransform.getRotateInstance(Math.PI / 2.0));
            return path;
        }

        protected void position(Point2D.Double location) {
            Rectangle2D r = selectionRect();

            location.x = r.getX();
            location.y = r.getMaxY();
        }
    }

    // Builds a curved arrow with a head at each end, then shifts it by -2 in x and y relative to
    // the handle's location.
    private GeneralPath createResizeArrowShape() {
        GeneralPath path = new GeneralPath();
        path.moveTo(4f, 9f);
        path.lineTo(4f, 6f);
        path.lineTo(0f, 10f);
        path.lineTo(4f, 14f);
        path.lineTo(4f, 11f);
        path.quadTo(12f, 12f, 11f, 4f);
        path.lineTo(14f, 4f);
        path.lineTo(10f, 0f);
        path.lineTo(6f, 4f);
        path.lineTo(9f, 4f);
        path.quadTo(9f, 9f, 4f, 9f);
        path.transform(AffineTransform.getTranslateInstance(-2, -2));
        return path;
    }
}
