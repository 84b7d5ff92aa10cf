/*
 * Lets the user resize a selection of designer components by dragging edge or corner handles,
 * scaling every selected component proportionally while one anchor point stays fixed. initialize
 * prunes the selection and builds the handles. A handle's onDragStart records its own position and
 * the opposite anchor, then calls dragStart to snapshot bounds. Each mouse move goes through
 * dragged into the static scale method, which maps each component's snapshot bounds into the new
 * selection rectangle and applies them through the delegate. onDragEnd makes one last dragged call
 * and then dragEnd, which reports the move. The instance fields carry state between these calls,
 * and static scratch rectangles are reused by every scale call.
 */
package com.garvozo.ignition.designer.designable.controls;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.Insets2D;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IHandle;
import com.garvozo.ignition.designer.designable.ShapePaint;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.designable.tools.AbstractLayoutTool;
import com.garvozo.ignition.designer.designable.tools.SelectionTool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class ScaleControls extends AbstractSelectionControls {

    /**
     * Selection rectangle captured at drag start; every scale call starts from it rather than from
     * the current size, so successive mouse events don't compound the scaling.
     */
    Rectangle2D originalRectangle;
    /**
     * Centre of the selection at drag start, used as the fixed point when Shift is held so the
     * selection grows or shrinks symmetrically.
     */
    Point2D centerAnchor;
    /**
     * Anchor passed to the most recent dragged call; AnchorHL reads it to place its crosshair and
     * stays hidden while it is null.
     */
    Point2D resizeAnchor;
    /**
     * Each component's bounds in interaction-layer coordinates at drag start; scale reads them for
     * proportional placement and dragEnd passes them to notifyObjectsMoved.
     */
    Map<JComponent, Rectangle2D> originalBounds;
    /**
     * One rectangle per component, overwritten on every scale call with the new parent-relative
     * bounds before it is handed to scaleObject.
     */
    Map<JComponent, Rectangle2D> scaledBounds;
    IHighlight anchorHighlight = new AnchorHL();

    /**
     * Scratch objects shared by all instances and all scale calls; scale returns newRect itself,
     * so the returned rectangle is overwritten by the next scale call.
     */
    private static Rectangle2D.Double newRect = new Rectangle2D.Double();
    private static Insets2D newPos = new Insets2D(0, 0, 0, 0);
    private static Rectangle2D.Double parentRect = new Rectangle2D.Double();

    /**
     * True only between a dragStart that found no locked component and the following dragEnd; it
     * gates dragged, dragEnd, handle painting and the status text.
     */
    protected boolean dragging = false;
    /**
     * Combined with containsRoot, this decides whether scale may clamp to the parent bounds of the
     * first selected component.
     */
    boolean siblings;
    /**
     * Set when the delegate reports any selected component as not movable; it limits which handles
     * are built.
     */
    boolean containsRoot;


    /**
     * Ratio of the new selection width and height to the original, e.g. 150 wide from 100 gives
     * 1.5, shown as 150 in the status text.
     */
    double scaleX;
    double scaleY;


    /**
     * The selection is pruned before the superclass stores it. initHandles runs last because it
     * reads the stored selection.
     */
    public void initialize(DesignPanel panel, DesignableContainer hook, DesignableDelegate delegate, List<JComponent> selection) {
        SelectionTool.removeDescendents(delegate, selection);
        super.initialize(panel, hook, delegate, selection);

        siblings = AbstractLayoutTool.componentsAreSiblings(delegate, selection);

        initHandles();
    }


    protected void initHandles() {

        containsRoot = false;
        for (final JComponent item : selection) {
            if (!delegate.isMovable(item)) {
                containsRoot = true;
                break;
            }
        }


        // An unmovable component inside a multi-selection leaves the handle list empty, so such a
        // selection cannot be scaled.
        if (containsRoot && selection.size() > 1)
            return;

        // sides: 1=N, 2=NE, 3=E, 4=SE, 5=S, 6=SW, 7=W, 8=NW
        if (!containsRoot) {
            handles.add(newHandle(7));
            handles.add(newHandle(1));

            handles.add(newHandle(2));
            handles.add(newHandle(8));

            handles.add(newHandle(6));
        }

        handles.add(newHandle(3));
        handles.add(newHandle(5));
        handles.add(newHandle(4));
    }


    /**
     * Uses the same side numbering as the switch in scale; any number outside 1 to 8 throws
     * IllegalArgumentException.
     */
    protected IHandle newHandle(int side) {
        switch (side) {
            case 1:
                return new NResizeHandle();
            case 5:
                return new SResizeHandle();
            case 3:
                return new EResizeHandle();
            case 7:
                return new WResizeHandle();
            case 8:
                return new NWResizeHandle();
            case 6:
                return new SWResizeHandle();
            case 2:
                return new NEResizeHandle();
            case 4:
                return new SEResizeHandle();
            default:
                throw new IllegalArgumentException("No side: " + side);
        }
    }


    /**
     * A single locked component aborts the drag before anything is snapshotted, leaving dragging
     * false, so the following dragged and dragEnd calls do nothing.
     */
    protected void dragStart() {
        // make sure we're even allowed to do this...
        for (JComponent o : selection) {
            if (delegate.isLocked(o)) {
                dragging = false;
                return;
            }
        }


        Rectangle2D rect = selectionRect();
        // Captured before any scaling so Shift-scaling pivots around the pre-drag centre, not a
        // centre that moves with each event.
        centerAnchor = new Point2D.Double(rect.getCenterX(), rect.getCenterY());

        originalRectangle = DrawingUtilities.copy(rect);

        originalBounds = new HashMap<JComponent, Rectangle2D>();
        scaledBounds = new HashMap<JComponent, Rectangle2D>();
        // scaledBounds is filled from its own getBounds call rather than sharing entries with
        // originalBounds, because scale overwrites its entries while originalBounds must keep the
        // pre-drag values.
        for (JComponent o : selection) {
            originalBounds.put(o, delegate.getBounds(o, panel.getInteractionLayer(), null));
            scaledBounds.put(o, delegate.getBounds(o, panel.getInteractionLayer(), null));
        }


        dragging = true;
        // Repaints a rounded, outset copy of the selection area so the handles, which paintHandle
        // skips while dragging, disappear from the screen.
        Rectangle repaint = DrawingUtilities.round(DrawingUtilities.copy(rect));
        DrawingUtilities.outset(repaint, 20);
        panel.getInteractionLayer().repaint(repaint);


        // Added here and removed in dragEnd, so the anchor crosshair is visible only during a
        // drag.
        panel.getInteractionLayer().addHighlight(anchorHighlight);
    }


    /**
     * Does nothing unless dragStart really began a drag. Components already hold their new bounds
     * from scaleObject, so only the pre-drag bounds, converted to parent coordinates, are
     * reported.
     */
    protected void dragEnd() {
        if (dragging) {
            dragging = false;

            Rectangle2D rect = selectionRect();
            Rectangle repaint = DrawingUtilities.round(DrawingUtilities.copy(rect));
            DrawingUtilities.outset(repaint, 20);
            panel.getInteractionLayer().repaint(repaint);

            panel.getInteractionLayer().removeHighlight(anchorHighlight);

            delegate.notifyObjectsMoved(selection,
                                        AbstractLayoutTool.convertBoundsToParent(originalBounds, panel.getInteractionLayer(), delegate));
        }

    }


    protected void dragged(Point2D anchor, Point2D handle, Point2D drag, int modifiers, int side) {
        if (!dragging)
            return;

        //true if ctrl is down
        boolean ctrl = (modifiers & (InputEvent.CTRL_DOWN_MASK)) == InputEvent.CTRL_DOWN_MASK;
        // Ctrl keeps the aspect ratio. Shift replaces the handle's opposite anchor with the
        // drag-start centre.
        boolean shift = (modifiers & (InputEvent.SHIFT_DOWN_MASK)) == InputEvent.SHIFT_DOWN_MASK;

        if (shift)
            anchor = centerAnchor;

        resizeAnchor = anchor;

        // Clamping to a parent happens only when the selection's components are siblings, contains
        // no unmovable component and the workspace setting is enabled, because scale clamps
        // against the first component's parent alone.
        boolean restrict = siblings && !containsRoot && panel.getWorkspace().restrictMovementToParentBounds();

        Rectangle2D newRect = scale(panel, delegate, selection, originalRectangle,
                                    originalBounds, scaledBounds, anchor, handle,
                                    drag, side, restrict, true, ctrl);


        // Computed from the rectangle scale returns, which is the shared static, so it is read
        // immediately after the call.
        scaleX = newRect.getWidth() / originalRectangle.getWidth();
        scaleY = newRect.getHeight() / originalRectangle.getHeight();

        panel.getInteractionLayer().updateHighlight(anchorHighlight);
    }


    /**
     * Static, so the caller passes in all drag state. It works in anchor-relative insets: left,
     * right, top and bottom are signed distances of each edge from the anchor, so scaling about
     * the anchor is plain multiplication.
     */
    public static Rectangle2D scale(DesignPanel panel, DesignableDelegate delegate, List<JComponent> selection,
                                    Rectangle2D originalRectangle, Map<JComponent, Rectangle2D> originalBounds,
                                    Map<JComponent, Rectangle2D> scaledBounds, Point2D anchor, Point2D handle,
                                    Point2D drag, int side, boolean restrict, boolean snap, boolean keepAspectRatio) {


        boolean debug = false;

        /*
           newRect is the rough approx of what our new selection area will look like.
           this will become the scaled result eventually.
        */
        newRect.setRect(originalRectangle);
        if (debug) {
            System.out.printf("%-20s: %s,%s %sx%s\n", "Original Rect", newRect.getX(), newRect.getY(),
                              newRect.getWidth(), newRect.getHeight());
        }

        // normalize from anchor.. all points will now be relative to the anchor
        newRect.x -= anchor.getX();
        newRect.y -= anchor.getY();

        // ratio of the selected area
        double oldRatio = newRect.width / newRect.height;

        // rect is turned into insets for direct manipulation
        newPos = DrawingUtilities.insets2D(newRect, newPos);

        // % intent displacement
        double xPct = DrawingUtilities.near(handle.getX() - anchor.getX(), 0) ? 0 : (drag.getX() - handle.getX()) / (handle.getX() - anchor.getX());
        double yPct = DrawingUtilities.near(handle.getY() - anchor.getY(), 0) ? 0 : (drag.getY() - handle.getY()) / (handle.getY() - anchor.getY());


        // Without Ctrl, edge handles change only their own axis. With Ctrl, both fractions are
        // kept and the aspect block below fixes the other axis.
        if (!keepAspectRatio) {
            // constrain movement on separate axis when dragging N/S/E/W
            switch (side) {
                case 1: // N
                case 5: // S
                    xPct = 0;
                    break;
                case 7: // W
                case 3: // E
                    yPct = 0;
                    break;
            }
        }

        if (debug) {
            System.out.printf("%-20s: %.5fx %.5fy\n", "Drag Pcts", xPct, yPct);
        }

        // apply deltas
        newPos.left += xPct * newPos.left;
        newPos.right += xPct * newPos.right;
        newPos.top += yPct * newPos.top;
        newPos.bottom += yPct * newPos.bottom;

        // snap to grid ?
        if (snap) {
            if (newPos.top != 0) {
                double point = panel.snapPoint(newPos.top + anchor.getY(), 'y');
                newPos.top = (point - anchor.getY());
            }
            if (newPos.left != 0) {
                double point = panel.snapPoint(newPos.left + anchor.getX(), 'x');
                newPos.left = (point - anchor.getX());
            }
            if (newPos.bottom != 0) {
                double orig = newPos.bottom + anchor.getY();
                double point = panel.snapPoint(orig, 'y');
                if (orig != point)
                    newPos.bottom = (point - anchor.getY());
            }
            if (newPos.right != 0) {
                double orig = newPos.right + anchor.getX();
                double point = panel.snapPoint(orig, 'x');
                if (orig != point)
                    newPos.right = (point - anchor.getX());
            }
        }


        // constrain to parents boundaries ?
        if (restrict) {
            parentRect = (Rectangle2D.Double) delegate.getBounds(delegate.getOffsettingParent(selection.get(0)),
                                                                 panel.getInteractionLayer(), parentRect);

            // normalize
            parentRect.x -= anchor.getX();
            parentRect.y -= anchor.getY();

            final Insets2D parentInsets = DrawingUtilities.insets2D(parentRect, null);

            if (newPos.left < parentInsets.left)
                newPos.left = parentInsets.left;

            if (newPos.left > parentInsets.right)
                newPos.left = parentInsets.right;

            if (newPos.right < parentInsets.left)
                newPos.right = parentInsets.left;

            if (newPos.right > parentInsets.right)
                newPos.right = parentInsets.right;

            if (newPos.top < parentInsets.top)
                newPos.top = parentInsets.top;

            if (newPos.top > parentInsets.bottom)
                newPos.top = parentInsets.bottom;

            if (newPos.bottom < parentInsets.top)
                newPos.bottom = parentInsets.top;

            if (newPos.bottom > parentInsets.bottom)
                newPos.bottom = parentInsets.bottom;
        }


        // adjust for aspect ratio
        if (keepAspectRatio) {
            double absW = Math.abs(newPos.right - newPos.left);
            double absH = Math.abs(newPos.bottom - newPos.top);
            double ratio = absW / (float) absH;

            // sides 7=W, 3=E, 1=N, 5=S
            if ((ratio < oldRatio && side != 7 && side != 3) || side == 1 || side == 5) {
                // increase width

                double adjustment = (oldRatio * absH) - (absW);

                // When one side sits on the anchor, the whole adjustment goes to the other side.
                // With a centre anchor it is split in half. sign pushes each edge away from the
                // anchor, and Math.round keeps whole units.
                if (newPos.left == 0) {
                    newPos.right += Math.round(adjustment * sign(newPos.right));
                } else if (newPos.right == 0) {
                    newPos.left += Math.round(adjustment * sign(newPos.left));
                } else {
                    newPos.right += Math.round((adjustment / 2) * sign(newPos.right));
                    newPos.left += Math.round((adjustment / 2) * sign(newPos.left));
                }
            } else {
                // increase height
                double adjustment = ((absW / oldRatio) - absH);

                if (newPos.top == 0) {
                    newPos.bottom += Math.round(adjustment * sign(newPos.bottom));
                } else if (newPos.bottom == 0) {
                    newPos.top += Math.round(adjustment * sign(newPos.top));
                } else {
                    newPos.bottom += Math.round((adjustment / 2) * sign(newPos.bottom));
                    newPos.top += Math.round((adjustment / 2) * sign(newPos.top));
                }
            }
        }


        // convert insets back to rectangle
        newRect = (Rectangle2D.Double) DrawingUtilities.rectangle(newPos, newRect);

        // translate back from our offset
        newRect.x += anchor.getX();
        newRect.y += anchor.getY();

        // restrict to a min size
        newRect.width = Math.max(Math.min(originalRectangle.getWidth(), .001), newRect.width);
        newRect.height = Math.max(Math.min(originalRectangle.getHeight(), .001), newRect.height);

        if (debug) {
            System.out.printf("%-20s: %.1f,%.1f %.1fx%.1f\n", "Scaled rect", newRect.x, newRect.y,
                              newRect.width, newRect.height);
        }

        // Each component keeps its fractional position and size within the selection. Example:
        // selection x 0 to 200 and a component at x 50, width 50 give x 0.25 and w 0.25; a new
        // rect at x 0, width 400 yields sx 100 and sw 100.
        for (final JComponent item : selection) {
            Rectangle2D original = originalBounds.get(item);
            Rectangle2D scaled = scaledBounds.get(item);

            if (debug) {
                System.out.printf("%-20s: %.2f,%.2f %.2fx%.2f\n", "Orig bounds", original.getX(), original.getY(),
                                  original.getWidth(), original.getHeight());
            }


            double x;
            double y;
            double w;
            double h;

            // A zero-height selection has no proportion to keep, so the component takes the full
            // new height from the top instead of dividing by zero; the width branch does the same.
            if (originalRectangle.getHeight() == 0) {
                y = 0;
                h = 1;
            } else {
                y = (original.getY() - originalRectangle.getY()) / originalRectangle.getHeight();
                h = original.getHeight() / originalRectangle.getHeight();
            }

            if (originalRectangle.getWidth() == 0) {
                x = 0;
                w = 1;
            } else {
                x = (original.getX() - originalRectangle.getX()) / originalRectangle.getWidth();
                w = original.getWidth() / originalRectangle.getWidth();
            }
            if (debug) {
                System.out.printf("%-20s: %.4f, %.4f\n", "scales", x, w);
            }


            double sx = newRect.x + (x * newRect.width);
            double sy = newRect.y + (y * newRect.height);
            double sw = w * newRect.width;
            double sh = h * newRect.height;


            // The computed bounds are in interaction-layer coordinates; subtracting the offsetting
            // parent's origin gives the parent-relative bounds handed to scaleObject. This reuses
            // the static parentRect.
            JComponent parent = delegate.getOffsettingParent(item);
            if (parent != null) {
                parentRect = (Rectangle2D.Double) delegate.getBounds(parent, panel.getInteractionLayer(), parentRect);
                sx -= parentRect.x;
                sy -= parentRect.y;
            }


            scaled.setRect(sx, sy, sw, sh);


            if (debug) {
                System.out.printf("%-20s: %.2f : %.2f |-> %.2f (%.2f,%.2f)\n\n", "Scaling", anchor.getX(),
                                  handle.getX(),
                                  drag.getX(), scaled.getX(), scaled.getWidth());

            }
            // Applied on every mouse event, so components resize live during the drag.
            delegate.scaleObject(item, scaled);
        }

        return newRect;
    }

    /**
     * Zero counts as positive, so an adjustment to an edge on the anchor grows it in the positive
     * direction.
     */
    private static int sign(double i) {
        return i < 0 ? -1 : 1;
    }

    /**
     * Draws a 10-unit crosshair centred on resizeAnchor. getRectangle gives the matching 10x10 box
     * around it, and the box stays at the origin until a drag has set the anchor.
     */
    protected class AnchorHL implements IHighlight {

        Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, 10, 10);
        GeneralPath shape = new GeneralPath();

        AnchorHL() {
            shape.moveTo(-5, 0);
            shape.lineTo(5, 0);
            shape.moveTo(0, -5);
            shape.lineTo(0, 5);
        }

        public Optional<String> getTooltip() {
            return Optional.absent();
        }

        public Rectangle2D getRectangle() {
            if (resizeAnchor != null) {
                rect.x = resizeAnchor.getX() - 5;
                rect.y = resizeAnchor.getY() - 5;
            }

            return rect;
        }

        public boolean isZoomed() {
            return true;
        }

        public void paint(DesignPanel panel, Graphics2D g) {
            if (resizeAnchor != null) {
                AffineTransform origTx = g.getTransform();
                g.setStroke(DrawingUtilities.THIN_LINE);
                g.setColor(Color.BLACK);
                // Only the translation uses the zoomed anchor position, so the crosshair keeps the
                // same on-screen size at any zoom. The original transform is restored afterwards.
                g.translate(panel.zoom(resizeAnchor.getX()), panel.zoom(resizeAnchor.getY()));
                g.draw(shape);
                g.setTransform(origTx);
            }
        }
    }


    /**
     * Shared defaults: edge handles accept replacements through their two-argument constructors,
     * while corner handles always use these.
     */
    public static final ShapePaint DEFAULT_NORMAL_PAINT =
            new ShapePaint(Color.BLACK, Color.BLACK, DrawingUtilities.THIN_LINE, Color.GRAY,
                           null, Boolean.TRUE);
    public static final ShapePaint DEFAULT_HOVER_PAINT =
            new ShapePaint(Color.LIGHT_GRAY, Color.BLACK, DrawingUtilities.THIN_LINE, null,
                           null, Boolean.TRUE);


    /**
     * Each subclass supplies its side code, its own point (position) and the point opposite it
     * that stays fixed (resizeAnchor). The three points are reused objects, filled at drag start
     * and on each move.
     */
    protected abstract class AbstractResizeHandle extends AbstractShapeHandle {

        private int side;
        private Point2D.Double anchorPoint = new Point2D.Double();
        private Point2D.Double handlePoint = new Point2D.Double();
        private Point2D.Double dragPoint = new Point2D.Double();


        protected ShapePaint normalPaint = DEFAULT_NORMAL_PAINT;

        protected ShapePaint hoverPaint = DEFAULT_HOVER_PAINT;

        protected AbstractResizeHandle(int side) {
            this.side = side;
        }

        /**
         * While dragging, the bundle string is used as a format with the width and height
         * percentages, e.g. 150 and 100.
         */
        public String getStatusBarText(int inputMask) {
            if (dragging) {
                return String.format("<html>" + BundleUtil.get().getString("Designable.Tools.Scale.Dragging"),
                                     scaleX * 100, scaleY * 100);
            } else {
                return "<html>" + BundleUtil.get().getString("Designable.Tools.Scale.Status");
            }
        }

        /**
         * Handle and anchor are read once from the selection as it is before scaling, and later
         * events reuse them. dx and dy are offsets from the press, added to the handle point.
         * dragStart must run before dragged so the snapshot maps exist.
         */
        @Override
        public void onDragStart(double dX, double dY, int inputMask) {
            position(handlePoint);

            resizeAnchor(anchorPoint);
            dragPoint.x = (handlePoint.x + dX);
            dragPoint.y = handlePoint.y + dY;

            dragStart();
            dragged(anchorPoint, handlePoint, dragPoint, inputMask, side);
        }

        @Override
        public void onDrag(double dX, double dY, int inputMask) {
            dragPoint.x = handlePoint.x + dX;
            dragPoint.y = handlePoint.y + dY;

            dragged(anchorPoint, handlePoint, dragPoint, inputMask, side);
        }

        /**
         * Applies the release position once more before dragEnd reports the move.
         */
        @Override
        public void onDragEnd(double dX, double dY, int inputMask) {
            dragPoint.x = handlePoint.x + dX;
            dragPoint.y = handlePoint.y + dY;

            dragged(anchorPoint, handlePoint, dragPoint, inputMask, side);
            dragEnd();
        }

        abstract void resizeAnchor(Point2D.Double result);

        /**
         * Handles are hidden during a drag because their positions would lag the changing
         * selection.
         */
        public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
            if (dragging)
                return;

            paintHandle(panel, g, mouseOver ? hoverPaint : normalPaint);
        }
    }


    /**
     * East edge handle: it sits at the middle of the right edge and is anchored at the middle of
     * the left edge. Its arrow is horizontal, shifted 7 units to the right, outside the edge.
     */
    protected class EResizeHandle extends AbstractResizeHandle {

        public EResizeHandle() {
            this(DEFAULT_NORMAL_PAINT, DEFAULT_HOVER_PAINT);
        }

        public EResizeHandle(ShapePaint normal, ShapePaint hover) {
            super(3); // E
            this.normalPaint = normal;
            this.hoverPaint = hover;
        }

        @Override
        protected Shape newDrawShape() {
            GeneralPath path = createArrowShape();
            path.transform(AffineTransform.getTranslateInstance(7, 0));
            return path;
        }


        protected void position(Point2D.Double location) {
            final Rectangle2D r = selectionRect();
            location.x = r.getMaxX();
            location.y = r.getCenterY();
        }

        void resizeAnchor(Point2D.Double location) {
            final Rectangle2D r = selectionRect();
            location.x = r.getX();
            location.y = r.getCenterY();
        }
    }

    /**
     * West edge handle: it sits at the middle of the left edge and is anchored at the middle of
     * the right edge. Its arrow is shifted 8 units to the left.
     */
    protected class WResizeHandle extends AbstractResizeHandle {
        public WResizeHandle() {
            this(DEFAULT_NORMAL_PAINT, DEFAULT_HOVER_PAINT);
        }

        public WResizeHandle(ShapePaint normal, ShapePaint hover) {
            super(7); // W
            this.normalPaint = normal;
            this.hoverPaint = hover;
        }

        @Override
        protected Shape newDrawShape() {
            GeneralPath path = createArrowShape();
            path.transform(AffineTransform.getTranslateInstance(-8, 0));
            return path;
        }

        protected void position(Point2D.Double location) {
            final Rectangle2D r = selectionRect();
            location.x = r.getX();
            location.y = r.getCenterY();
        }

        protected void resizeAnchor(Point2D.Double result) {
            final Rectangle2D r = selectionRect();
            result.x = r.getMaxX();
            result.y = r.getCenterY();
        }

    }


    /**
     * North edge handle: the arrow is turned vertical by a quarter turn and placed 8 units above
     * the top edge. The anchor is the middle of the bottom edge.
     */
    protected class NResizeHandle extends AbstractResizeHandle {
        public NResizeHandle() {
            this(DEFAULT_NORMAL_PAINT, DEFAULT_HOVER_PAINT);
        }

        public NResizeHandle(ShapePaint normal, ShapePaint hover) {
            super(1); // N
            this.normalPaint = normal;
            this.hoverPaint = hover;
        }

        @Override
        protected Shape newDrawShape() {
            GeneralPath path = createArrowShape();
            path.transform(AffineTransform.getRotateInstance(Math.PI / 2));
            path.transform(AffineTransform.getTranslateInstance(0, -8));
            return path;

        }

        protected void position(Point2D.Double location) {
            final Rectangle2D r = selectionRect();
            location.x = r.getCenterX();
            location.y = r.getY();

        }

        protected void resizeAnchor(Point2D.Double result) {
            final Rectangle2D r = selectionRect();
            result.x = r.getCenterX();
            result.y = r.getMaxY();
        }

    }

    /**
     * South edge handle: it sits at the middle of the bottom edge and is anchored at the middle of
     * the top edge. Its arrow is vertical and shifted 7 units below.
     */
    protected class SResizeHandle extends AbstractResizeHandle {
        public SResizeHandle() {
            this(DEFAULT_NORMAL_PAINT, DEFAULT_HOVER_PAINT);
        }

        public SResizeHandle(ShapePaint normal, ShapePaint hover) {
            super(5); // S
            this.normalPaint = normal;
            this.hoverPaint = hover;
        }

        @Override
        protected Shape newDrawShape() {
            GeneralPath path = createArrowShape();
            path.transform(AffineTransform.getRotateInstance(Math.PI / 2));
            path.transform(AffineTransform.getTranslateInstance(0, 7));
            return path;
        }

        protected void position(Point2D.Double location) {
            final Rectangle2D r = selectionRect();
            location.x = r.getCenterX();
            location.y = r.getMaxY();
        }

        protected void resizeAnchor(Point2D.Double result) {
            final Rectangle2D r = selectionRect();
            result.x = r.getCenterX();
            result.y = r.getY();
        }
    }

    /**
     * Northeast corner handle, anchored at the bottom-left corner. Its arrow is rotated
     * three-eighths of a turn onto the diagonal.
     */
    protected class NEResizeHandle extends AbstractResizeHandle {
        public NEResizeHandle() {
            super(2); // NE
        }

        @Override
        protected Shape newDrawShape() {
            GeneralPath path = createArrowShape();
            path.transform(AffineTransform.getRotateInstance(3 * Math.PI / 4));
            path.transform(AffineTransform.getTranslateInstance(5, -6));
            return path;
        }

        protected void position(Point2D.Double location) {
            final Rectangle2D r = selectionRect();
            location.x = r.getMaxX();
            location.y = r.getY();
        }

        protected void resizeAnchor(Point2D.Double result) {
            final Rectangle2D r = selectionRect();
            result.x = r.getX();
            result.y = r.getMaxY();
        }


    }


    /**
     * Southeast corner handle, anchored at the top-left corner, which stays fixed. It is also one
     * of the handles built for an unmovable component.
     */
    protected class SEResizeHandle extends AbstractResizeHandle {
        public SEResizeHandle() {
            super(4); // SE
        }

        @Override
        protected Shape newDrawShape() {
            GeneralPath path = createArrowShape();
            path.transform(AffineTransform.getRotateInstance(Math.PI / 4));
            path.transform(AffineTransform.getTranslateInstance(5, 5));
            return path;
        }

        protected void position(Point2D.Double location) {
            final Rectangle2D r = selectionRect();
            location.x = r.getMaxX();
            location.y = r.getMaxY();
        }

        protected void resizeAnchor(Point2D.Double result) {
            final Rectangle2D r = selectionRect();
            result.x = r.getX();
            result.y = r.getY();
        }

     
    }


    /**
     * Northwest corner handle, anchored at the bottom-right corner. Its arrow is shifted up and
     * left to sit outside the corner.
     */
    protected class NWResizeHandle extends AbstractResizeHandle {
        public NWResizeHandle() {
            super(8); // NW
        }

        @Override
        protected Shape newDrawShape() {
            GeneralPath path = createArrowShape();
            path.transform(AffineTransform.getRotateInstance(Math.PI / 4));
            path.transform(AffineTransform.getTranslateInstance(-6, -6));
            return path;
        }

        protected void position(Point2D.Double location) {
            final Rectangle2D r = selectionRect();
            location.x = r.getX();
            location.y = r.getY();
        }

        protected void resizeAnchor(Point2D.Double result) {
            final Rectangle2D r = selectionRect();
            result.x = r.getMaxX();
            result.y = r.getMaxY();
        }

    }


    /**
     * Southwest corner handle, anchored at the top-right corner. Its diagonal arrow is shifted
     * left and down.
     */
    protected class SWResizeHandle extends AbstractResizeHandle {
        public SWResizeHandle() {
            super(6); // SW
        }

        @Override
        protected Shape newDrawShape() {
            GeneralPath path = createArrowShape();
            path.transform(AffineTransform.getRotateInstance(3 * Math.PI / 4));
            path.transform(AffineTransform.getTranslateInstance(-6, 5));
            return path;
        }

        protected void position(Point2D.Double location) {
            final Rectangle2D r = selectionRect();
            location.x = r.getX();
            location.y = r.getMaxY();
        }

        protected void resizeAnchor(Point2D.Double result) {
            final Rectangle2D r = selectionRect();
            result.x = r.getMaxX();
            result.y = r.getY();
        }

    }

    /**
     * A double-headed horizontal arrow 12 units long and 8 tall, centred on the origin. Handles
     * rotate and shift it to point along their drag direction.
     */
    private GeneralPath createArrowShape() {
        GeneralPath path = new GeneralPath();
        path.moveTo(-6, 0);
        path.lineTo(-2, -4);
        path.lineTo(-2, -2);
        path.lineTo(2, -2);
        path.lineTo(2, -4);
        path.lineTo(6, 0);
        path.lineTo(2, 4);
        path.lineTo(2, 2);
        path.lineTo(-2, 2);
        path.lineTo(-2, 4);
        path.closePath();
        return path;
    }


}
