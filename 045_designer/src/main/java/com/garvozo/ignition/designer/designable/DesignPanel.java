/*
 * Hosts one designable container in a scrolling editor, with rulers, guides, selection handles and
 * a zoom level. A stacking parent holds two layers. The base layer paints the container scaled by
 * the zoom percentage. The interaction layer sits on top and exists only while the workspace is at
 * design time. Mouse and key events on the interaction layer go to listeners that move guides,
 * drag selection handles, forward input to the workspace's current tool and refresh the status
 * bar. Ruler drags create new guides. The snapping methods move coordinates onto guides within a
 * small threshold and otherwise onto the grid. The listeners share the zoom value, the guide list,
 * the hover and drag handles, and the active flag, which tracks whether the workspace has this
 * panel's container selected.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.ignition.client.util.gui.Insets2D;
import com.garvozo.ignition.client.util.gui.MouseAdapterEx;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.designable.highlights.ItemSelectionHighlight;
import com.garvozo.ignition.designer.designable.highlights.RectangularHighlight;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Guide locations and handle drag deltas are kept in unzoomed design units. Pointer positions on
 * the interaction layer are zoomed view pixels, and the zoom/unzoom overloads convert between the
 * two.
 */
public class DesignPanel extends JScrollPane {

    /**
     * Largest distance, in design units, at which a guide captures an edge or point. Comparisons
     * use <=, so a guide exactly 5 away still snaps.
     */
    public static final int SNAP_THRESHOLD = 5;

    /**
     * Bits of a snap mask. The grid and guide bits come from the workspace grid settings, and
     * snapLocation flips them with a caller's mask using XOR.
     */
    public static final int SNAP_TO_GRID_MASK = 0x1;
    public static final int SNAP_TO_GUIDES_MASK = 0x2;
    public static final int SNAP_TO_ANCHORS_MASK = 0x4;

    protected AbstractDesignableWorkspace workspace;
    protected DesignableContainer designable;
    protected JComponent component;
    protected LayerParent layerParent;
    protected DesignableContainerLayer baseLayer;
    protected InteractionLayer interactionLayer;

    /**
     * Kept in a field so containerClosed can unregister this same instance.
     */
    SelectionListener selectionListener;

    /**
     * True only while the workspace has this panel's container selected. It gates selection
     * highlights and status bar updates, so an unselected panel leaves the shared status bar
     * alone.
     */
    boolean active = false;

    /**
     * Guides are added and removed only through addGuide/removeGuide, which attach and detach the
     * repaint listener.
     */
    List<Guide> guides = new ArrayList<Guide>();
    protected GuideAddingListener guideAddingListener;

    /**
     * Handle under the pointer, updated by HandleMouseListener.onMove. It takes priority for
     * status bar text.
     */
    IHandle hoverHandle;
    /**
     * Taken from hoverHandle when a drag starts and cleared when it ends, so a drag keeps going to
     * the same handle even after the pointer leaves its bounds.
     */
    IHandle dragHandle;

    /**
     * Zoom percentage: 100 means no scaling, and setZoom keeps the value between 25 and 2000.
     */
    int zoom = 100;

    public DesignPanel(AbstractDesignableWorkspace workspace, DesignableContainer designable) {

        this.workspace = workspace;
        this.designable = designable;
        // Throws ClassCastException if the container is not a JComponent.
        component =  (JComponent)designable;

        setName("DesignPanel");

        DesignableRepaintManager.install();

        initLayers();

        selectionListener = new SelectionListener();
        workspace.addDesignableWorkspaceListener(selectionListener);

        workspace.addPropertyChangeListener("designTime", (evt) -> {
            boolean designing = (Boolean) evt.getNewValue();
            // Both branches check the layer's current parent, so a repeated event with the same
            // value neither adds the layer twice nor removes a layer that is absent.
            if (designing && interactionLayer.getParent() != layerParent) {
                // Index 0 makes the interaction layer the topmost child in Swing, so it paints
                // over the base layer and receives mouse events first.
                layerParent.add(interactionLayer, 0);
                // Focus is requested on a later event so that it happens after the add. Key events
                // reach ToolKeyListener only while this layer has focus.
                EventQueue.invokeLater( () -> interactionLayer.requestFocusInWindow() );

            } else if (!designing && interactionLayer.getParent() == layerParent) {
                // Without the interaction layer, none of the guide, handle, tool or status
                // listeners are in the stack.
                layerParent.remove(interactionLayer);
            }
            layerParent.revalidate();
            layerParent.repaint();
        });
    }

    /**
     * Builds the layer stack and the viewport, and installs the input listeners on the interaction
     * layer. The guide and handle listeners consume the events they act on.
     */
    private void initLayers() {
        baseLayer = new DesignableContainerLayer();

        interactionLayer = new InteractionLayer(this);

        GuideAlteringListener guideListener = new GuideAlteringListener();
        guideListener.install(interactionLayer);

        HandleMouseListener handleListener = new HandleMouseListener();
        handleListener.install(interactionLayer);

        ToolMouseListener toolListener = new ToolMouseListener();
        toolListener.install(interactionLayer);

        StatusBarListener statusListener = new StatusBarListener();
        statusListener.install(interactionLayer);

        ToolKeyListener toolKeyListener = new ToolKeyListener();
        interactionLayer.addKeyListener(toolKeyListener);

        layerParent = new LayerParent();

        // Added before the base layer so it ends up at index 0, on top. Outside design time it is
        // left out until the designTime listener adds it.
        if (workspace.isDesignTime()) {
            layerParent.add(interactionLayer);
        }

        layerParent.add(baseLayer);

        // Opaque filler for the corner where the two rulers meet. Its background is tied to the
        // interaction layer's focus through bindFocusBackground.
        JComponent whiteFiller = new JLabel("");
        whiteFiller.setOpaque(true);

        InteractionLayer.bindFocusBackground(interactionLayer, whiteFiller);

        // Simple scroll mode repaints the whole viewport on each scroll instead of copying
        // already-painted pixels.
        getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

        setViewportView(layerParent);

        initRulers();

        setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, whiteFiller);
    }

    /**
     * Both rulers share one GuideAddingListener, so a drag from either ruler builds at most one
     * guide at a time. The guide's orientation comes from the ruler it started on.
     */
    protected void initRulers() {
        Ruler xRuler = new Ruler.XAxis(this);
        Ruler yRuler = new Ruler.YAxis(this);

        guideAddingListener = new GuideAddingListener();
        guideAddingListener.install(xRuler);
        guideAddingListener.install(yRuler);

        setColumnHeaderView(xRuler);
        setRowHeaderView(yRuler);
    }

    /**
     * Builds the snap mask from the grid settings. The anchor bit is never set here. Example: grid
     * snap on and guide snap off gives 1.
     */
    private int getDefaultSnapMask() {
        IGridSettings settings = workspace.getGridSettings();
        int mask = 0;
        mask |= settings.isGridSnap() ? SNAP_TO_GRID_MASK : 0;
        mask |= settings.isGuideSnap() ? SNAP_TO_GUIDES_MASK : 0;
        return mask;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * When zooming is disabled the request is dropped and no event fires. Example: setZoom(3000)
     * stores 2000 and setZoom(10) stores 25. Component.firePropertyChange skips equal int values,
     * so an unchanged zoom notifies nobody.
     */
    public void setZoom(int zoom) {
        if (workspace.isZoomingEnabled()) {
            int old = this.zoom;

            zoom = Math.max(25, zoom);
            zoom = Math.min(2000, zoom);
            this.zoom = zoom;

            if (old != zoom) {
                // Invalidating the layer parent forces the zoomed preferred size of the base layer
                // to be recomputed, so revalidate resizes the scrollable area.
                layerParent.invalidate();
                revalidate();
                repaint();
            }
            firePropertyChange("zoom", old, zoom);
        }
    }

    /**
     * The step grows with the level: 100 goes to 125, 200 to 250 and 500 to 600. Because zoomIn
     * tests >= while zoomOut tests >, the steps retrace each other: 500 in goes to 600 and back
     * out to 500, and 200 out goes to 175 and back in to 200.
     */
    public void zoomIn() {
        int step;
        if (zoom >= 500) {
            step = 100;
        } else if (zoom >= 200) {
            step = 50;
        } else {
            step = 25;
        }
        setZoom(zoom + step);
    }

    public void zoomOut() {
        int step;
        if (zoom > 500) {
            step = -100;
        } else if (zoom > 200) {
            step = -50;
        } else {
            step = -25;
        }
        setZoom(zoom + step);
    }

    /**
     * Every zoom/unzoom overload returns the argument object itself at 100, not a copy, so a
     * caller that mutates the result also mutates its input at that level. Here each field is
     * rounded on its own. Example at 150%: (3,3,5,5) becomes (5,5,8,8), since 4.5 and 7.5 round
     * up.
     */
    public Rectangle zoom(Rectangle rect) {
        if (zoom == 100) { return rect; }
        float scale = zoom / 100f;
        return new Rectangle(
            Math.round(rect.x * scale),
            Math.round(rect.y * scale),
            Math.round(rect.width * scale),
            Math.round(rect.height * scale));
    }

    public Rectangle2D zoom(Rectangle2D rect) {
        if (zoom == 100) { return rect; }
        double scale = zoom / 100.0;
        return new Rectangle2D.Double(
            rect.getX() * scale,
            rect.getY() * scale,
            rect.getWidth() * scale,
            rect.getHeight() * scale);
    }

    /**
     * Scratch transform shared by zoom(Shape). setToScale resets it on each call, so no earlier
     * scale carries over.
     */
    private AffineTransform transform = new AffineTransform();

    public Shape zoom(Shape shape) {
        if (zoom == 100) { return shape; }
        float scale = zoom / 100f;
        transform.setToScale(scale, scale);
        return transform.createTransformedShape(shape);
    }

    /**
     * Example at 150%: 33 becomes 49.5, which rounds to 50.
     */
    public int zoom(int point) {
        if (zoom == 100) { return point; }
        return Math.round(point * (zoom / 100f));
    }

    public double zoom(double point) {
        if (zoom == 100) { return point; }
        return point * (zoom / 100.0);
    }

    public Point zoom(Point point) {
        if (zoom == 100) { return point; }
        float scale = zoom / 100f;
        return new Point(Math.round(point.x * scale), Math.round(point.y * scale));
    }

    public Point2D zoom(Point2D point) {
        if (zoom == 100) { return point; }
        double scale = zoom / 100.0;
        return new Point2D.Double(point.getX() * scale, point.getY() * scale);
    }

    public Dimension zoom(Dimension dim) {
        if (zoom == 100) { return dim; }
        float scale = zoom / 100f;
        return new Dimension(Math.round(dim.width * scale), Math.round(dim.height * scale));
    }

    /**
     * Divides and then rounds, so a round trip may not return the start. Example at 150%: view 10
     * unzooms to 6.67, which rounds to 7, and 7 zooms back to 11.
     */
    public Point unzoom(Point point) {
        if (zoom == 100) { return point; }
        float scale = zoom / 100f;
        return new Point(Math.round(point.x / scale), Math.round(point.y / scale));
    }

    public Point2D unzoom(Point2D point) {
        if (zoom == 100) { return point; }
        double scale = zoom / 100.0;
        return new Point2D.Double(point.getX() / scale, point.getY() / scale);
    }

    public Rectangle2D unzoom(Rectangle2D rect) {
        if (zoom == 100) { return rect; }
        double scale = zoom / 100.0;
        return new Rectangle2D.Double(
            rect.getX() / scale, rect.getY() / scale,
            rect.getWidth() / scale, rect.getHeight() / scale);
    }

    /**
     * Returns a Rectangle2D with fractional values. At 100 it returns the Rectangle itself, which
     * is also a Rectangle2D.
     */
    public Rectangle2D unzoom(Rectangle rect) {
        if (zoom == 100) { return rect; }
        double scale = zoom / 100.0;
        return new Rectangle2D.Double(
            rect.x / scale, rect.y / scale,
            rect.width / scale, rect.height / scale);
    }

    /**
     * Converts view pixels to design units for guide hit tests and ruler positions. Example at
     * 200%: 101 becomes 50.5, which rounds to 51.
     */
    public int unzoom(int point) {
        if (zoom == 100) { return point; }
        return Math.round(point / (zoom / 100f));
    }

    public int getGuideCount() {
        return guides.size();
    }

    /**
     * The read-only view still reflects later addGuide and removeGuide calls.
     */
    public List<Guide> getGuides() {
        return Collections.unmodifiableList(guides);
    }

    /**
     * Attaches guideListener so that later changes to the guide repaint the interaction layer.
     * Duplicates are not checked for.
     */
    public void addGuide(Guide g) {
        guides.add(g);
        g.addChangeListener(guideListener);
        interactionLayer.repaint();
    }

    public void removeGuide(Guide g) {
        g.removeChangeListener(guideListener);
        guides.remove(g);
        interactionLayer.repaint();
    }

    /**
     * Checks three sources in priority order: text from the hovered handle, then the guide
     * currently being dragged out of a ruler, then the first guide in list order whose location
     * equals the point's coordinate on its axis. Returns null when none applies.
     */
    String getStatusBarText(Point point, int inputMask) {
        if (hoverHandle != null) {
            String hoverTip = hoverHandle.getStatusBarText(inputMask);
            if (hoverTip != null) {
                return hoverTip;
            }
        }

        if (guideAddingListener != null && guideAddingListener.guide != null) {
            return String.format("<html>Adding <b>Guideline</b> at %dpx",
                guideAddingListener.guide.getLocation());
        } else if (point != null) {
            for (Guide g : guides) {
                if ( g.getOrientation() == 0 && point.y == g.getLocation() ) {
                    return String.format("<html><b>Guideline</b>: horizontal at %dpx", g.getLocation());
                } else if ( g.getOrientation() == 1 && point.x == g.getLocation() ) {
                    return String.format("<html><b>Guideline</b>: vertical at %dpx", g.getLocation());
                }
            }
        }

        return null;
    }

    /**
     * Any change on any guide repaints the whole interaction layer rather than just the guide's
     * line.
     */
    private ChangeListener guideListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            interactionLayer.repaint();
        }
    };

    /**
     * Computes the offset needed to snap the given {@link Rectangle2D} to the nearest {@code Guide}
     * or grid point.
     *
     * @param rect     The source rectangle
     * @param userMask Mask that toggles the default snap settings
     * @param point    Receives the offset; created if null
     *
     * @return The x/y offset to the nearest guideline or gridline.
     */
    public Point2D snapLocation(Rectangle2D rect, int userMask, Point2D point) {
        // Reuses the caller's point to avoid allocating. Any earlier content is cleared below,
        // because the result is an offset.
        if (point == null) {
            point = new Point2D.Double();
        }

        // The caller's mask flips the defaults. Example: defaults grid+guides = 3 and userMask 1
        // gives 2, which snaps to guides only.
        int mask = getDefaultSnapMask() ^ userMask;
        boolean grid = (mask & SNAP_TO_GRID_MASK ) == SNAP_TO_GRID_MASK;
        boolean guide = (mask & SNAP_TO_GUIDES_MASK) == SNAP_TO_GUIDES_MASK;
        int threshold = SNAP_THRESHOLD;
        point.setLocation(0.0, 0.0);
        boolean snappedX = false;
        boolean snappedY = false;
        // Start at a huge value so the first candidate within the threshold wins. The best
        // distance is shared across all guides, so the closest one overall decides the offset.
        double bestXDistance = Integer.MAX_VALUE;
        double bestYDistance = Integer.MAX_VALUE;

        if (guide) {
            for ( Guide guideLine : guides )
            {
                // orientation 1 is vertical, 0 is horizontal
                if ( guideLine.getOrientation() == 1 ) {
                    // Three candidates per vertical guide: left edge, center, and right edge taken
                    // as the last pixel column (x+width-1). Example: guide at 100 and rect x 40,
                    // width 60 give distances 60, 30 and 1, so the x offset is 1.
                    for (double dst : new double[]{
                        guideLine.getLocation() - rect.getX(),
                        guideLine.getLocation() - rect.getCenterX(),
                        guideLine.getLocation() - (rect.getX() + rect.getWidth() - 1)
                    }) {
                        double abs = Math.abs(dst);
                        if (abs <= threshold) {
                            // Strict < means that among equally close candidates the first one
                            // found, in guide order and then left/center/right order, keeps the
                            // snap.
                            if (abs < bestXDistance) {
                                bestXDistance = abs;
                                point.setLocation(dst, point.getY());
                                snappedX = true;
                            }
                        }
                    }
                } else {
                    for (double dst : new double[]{
                        guideLine.getLocation() - rect.getY(),
                        guideLine.getLocation() - rect.getCenterY(),
                        guideLine.getLocation() - (rect.getY() + rect.getHeight() - 1)
                    }) {
                        double abs = Math.abs(dst);
                        if (abs <= threshold) {
                            if (abs < bestYDistance) {
                                bestYDistance = abs;
                                point.setLocation(point.getX(), dst);
                                snappedY = true;
                            }
                        }
                    }
                }
            }
        }

        IGridSettings s = workspace.getGridSettings();
        // Must be non-zero whenever grid snapping runs, since the % below would throw for zero.
        int spacing = s.getGridMinorSpacing();

        if (grid) {
            // The grid applies only to an axis no guide captured, and it aligns only the rect's
            // left or top edge. Example with spacing 10: x 23 gives offset -3, x 27 gives +3, and
            // x 25 gives -5, because a remainder of exactly half rounds down.
            if (!snappedX) {
                int x = DrawingUtilities.round(rect.getX());
                int m = x % spacing;
                if (m <= spacing / 2) {
                    point.setLocation(-m, point.getY());
                } else {
                    point.setLocation(spacing - m, point.getY());
                }
            }
            if (!snappedY) {
                int y = DrawingUtilities.round(rect.getY());
                int m = y % spacing;
                if (m <= spacing / 2) {
                    point.setLocation(point.getX(), -m);
                } else {
                    point.setLocation(point.getX(), spacing - m);
                }
            }
        }

        // The result is an offset to add to the rectangle's position, not a new position; it is
        // 0,0 when nothing snapped.
        return point;
    }


    /**
     * Rounds a coordinate to the nearest grid line when grid snapping is on, ignoring guides.
     * Example with spacing 10: 14 becomes 10 and 16 becomes 20. With spacing 5, half is 2, so a
     * remainder of 2 goes down and 3 goes up.
     */
    public int snapGrid(int i) {
        // See if grid snapping is enabled
        final IGridSettings gridSettings = workspace.getGridSettings();
        if ( gridSettings.isGridSnap() )
        {
            // If so, then get the grid spacing, and snap the coordinate to the nearest one
            int spacing = gridSettings.getGridMinorSpacing();
            int m = i % spacing;
            if (m <= spacing / 2) {
                i -= m;
            } else {
                i += (spacing - m);
            }
            return i;
        }
        else
        {
            return i;
        }
    }


    /**
     * Uses only the default mask. For axis 'x' it tries vertical guides and for 'y' horizontal
     * ones; any other char matches no guide but can still snap to the grid. A guide within the
     * threshold takes priority over the grid. Example: 103 with guides at 100 and 105 gives
     * distances -3 and 2, so the result is 105.
     */
    public int snapPoint(int i, char axis) {
        int mask = getDefaultSnapMask();
        boolean grid = (mask & SNAP_TO_GRID_MASK ) == SNAP_TO_GRID_MASK;
        boolean guide = (mask & SNAP_TO_GUIDES_MASK) == SNAP_TO_GUIDES_MASK;
        int threshold = SNAP_THRESHOLD;
        int bestGuide = Integer.MAX_VALUE;
        int bestDst = 0;

        if (guide) {
            for (Guide guideLine : guides) {
                if (('x' == axis && guideLine.getOrientation() == 1) || 'y' == axis && guideLine.getOrientation() == 0) {
                    int dst = guideLine.getLocation() - i;
                    if(Math.abs(dst) <= threshold && Math.abs(dst) < bestGuide) {
                        bestGuide = Math.abs(dst);
                        bestDst = dst;
                    }

                }
            }

            // MAX_VALUE still being there means no guide was within the threshold, which is the
            // only case where the grid is used below.
            if(bestGuide != Integer.MAX_VALUE) {
                i += bestDst;
            }
        }

        if(grid && bestGuide == Integer.MAX_VALUE) {
            i = snapGrid(i);
        }

        return i;
    }
    /**
     * Same rules as the int version. A guide snap lands on the guide location exactly, keeping the
     * double. A grid snap first rounds to an int, so the result is then a whole number.
     */
    public double snapPoint(double d, char axis) {
        int mask = getDefaultSnapMask();
        boolean grid = (mask & SNAP_TO_GRID_MASK ) == SNAP_TO_GRID_MASK;
        boolean guide = (mask & SNAP_TO_GUIDES_MASK) == SNAP_TO_GUIDES_MASK;
        int threshold = SNAP_THRESHOLD;
        double bestGuide = Integer.MAX_VALUE;
        double bestDst = 0.0;

        if(guide) {
            for(Guide guideLine : guides) {
                if(('x' == axis && guideLine.getOrientation() == 1) || 'y' == axis && guideLine.getOrientation() == 0) {
                    double dst = guideLine.getLocation() - d;
                    if(Math.abs(dst) <= threshold) {
                        if(Math.abs(dst) < bestGuide) {
                            bestGuide = Math.abs(dst);
                            bestDst = dst;
                        }
                    }
                }
            }

            if(bestGuide < Integer.MAX_VALUE) {
                d += bestDst;
            }
        }

        // The extra isGridSnap check repeats what the grid bit of the default mask already says.
        if(grid && bestGuide >= Integer.MAX_VALUE - 1 && workspace.getGridSettings().isGridSnap()) {
            d = snapGrid(DrawingUtilities.round(d));
        }

        return d;
    }

    /**
     * Snaps both coordinates in place, each on its own axis, using the default settings only.
     */
    public void snapPoint(Point2D point) {
        point.setLocation(snapPoint(point.getX(), 'x'), snapPoint(point.getY(), 'y'));
    }

    /**
     * Snaps each edge of the rectangle to the nearest guide or grid line.
     */
    public void snapRectangle(Rectangle2D rect, int userMask) {
        // Top and bottom are snapped on the y axis and left and right on the x axis, each
        // independently, so the distance between opposite edges can change.
        Insets2D r = DrawingUtilities.insets2D(rect, null);
        r.top = snapPoint(r.top, 'y');
        r.left = snapPoint(r.left, 'x');
        r.bottom = snapPoint(r.bottom, 'y');
        r.right = snapPoint(r.right, 'x');
        rect = DrawingUtilities.rectangle(r, rect);
    }

    public AbstractDesignableWorkspace getWorkspace() {
        return workspace;
    }

    public DesignableContainer getDesignable() {
        return designable;
    }

    public JComponent getDesignableComponent() {
        return component;
    }

    public InteractionLayer getInteractionLayer() {
        return interactionLayer;
    }

    /**
     * Lets a drag that starts on a ruler pull a new guide into the canvas. The guide field is
     * non-null only during such a drag, and getStatusBarText reads it.
     */
    class GuideAddingListener extends MouseAdapterEx {
        Guide guide;

        public GuideAddingListener() {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (guide != null) {
                guide.setHover(false);
                guide = null;
                workspace.updateStatusBarText(e.getPoint(), e.getModifiersEx());
            }
        }

        public void mouseDragged(MouseEvent e) {
            // Outside design time, ruler drags create no guides.
            if ( !workspace.isDesignTime() )
            {
                return;
            }

            boolean enabled = workspace.getGridSettings().isGuidesVisible();

            Ruler ruler = (Ruler) e.getSource();
            // Converting into interaction-layer coordinates makes a negative value mean the
            // pointer is still over the ruler side. A guide is created only once the pointer
            // crosses into the canvas, and it is dropped again if the pointer goes back.
            Point point = SwingUtilities.convertPoint(ruler, e.getPoint(), interactionLayer);
            if (enabled && point.x >= 0 && point.y >= 0) {
                int rulerPosition = ruler.getGuidePosition(point);
                // The ruler position is in zoomed view pixels, so it is unzoomed before it is
                // stored as a guide location.
                int position = unzoom(rulerPosition);
                if (guide == null) {
                    guide = new Guide(ruler.getGuideType(), position);
                    guide.setHover( true );
                    addGuide(guide);
                } else {
                    guide.setLocation(position);
                }
            } else if (guide != null) {
                removeGuide(guide);
                guide = null;
            }
            // Passes the point in the ruler's own coordinates, not the canvas's.
            workspace.updateStatusBarText(e.getPoint(), e.getModifiersEx());
        }
    }

    @Deprecated
    private class PanListener extends CommonMouseAdapter {
        Point lastEnd;

        protected void onDragStart(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
            lastEnd = new Point(start);
            SwingUtilities.convertPointToScreen(lastEnd, interactionLayer);
            onDrag(event, start, end, rect, modifiers);
        }

        protected void onDragEnd(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
            onDrag(event, start, end, rect, modifiers);
            lastEnd = null;
        }

        protected void onDrag(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
            boolean middleButton = (event.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) == InputEvent.BUTTON2_DOWN_MASK;
            middleButton |= event.getButton() == MouseEvent.BUTTON2;

            if (lastEnd != null && middleButton) {
                Point screenEnd = new Point(end);
                SwingUtilities.convertPointToScreen(screenEnd, interactionLayer);
                int dx = screenEnd.x - lastEnd.x;
                int dy = screenEnd.y - lastEnd.y;
                lastEnd = screenEnd;

                Point viewPos = getViewport().getViewPosition();
                Point newPoint = new Point(Math.max(viewPos.x - dx, 0), Math.max(viewPos.y - dy, 0));

                getViewport().setViewPosition(newPoint);
                event.consume();
            }
        }
    }

    /**
     * Lets the selection tool drag existing guides and offers a popup to remove one. A guide
     * released at a negative location is removed.
     */
    private class GuideAlteringListener extends MouseAdapterEx {
        Guide moving;
        JPopupMenu popup;

        boolean popupTrigger = false;
        Guide popupTarget = null;

        /**
         * The popup is built once. Its action removes the guide recorded in popupTarget when the
         * popup was shown.
         */
        GuideAlteringListener() {
            popup = new JPopupMenu();
            popup.add(new BaseAction("Actions.GuideRemove") {
                public void actionPerformed(ActionEvent e) {
                    if (popupTarget != null) {
                        removeGuide(popupTarget);
                    }
                }
            });
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Resets the trigger flag so a value left from an earlier press cannot open the popup
            // on this release.
            if (!isSelectionTool() || !workspace.getGridSettings().isGuidesVisible()) {
                popupTrigger = false;
                return;
            }

            // A hit needs the unzoomed pointer coordinate to equal the guide location, and the
            // first matching guide wins. Example at 200%: view 199 (99.5, rounds to 100) and view
            // 200 both hit a guide at 100.
            for (Guide g : guides) {
                if (g.getOrientation() == 0 &&
                    unzoom(e.getPoint().y) == g.getLocation() ||
                    g.getOrientation() == 1 &&
                        unzoom(e.getPoint().x) == g.getLocation()) {
                    moving = g;
                    moving.setHover(true);
                    e.consume();
                    break;
                }
            }
            // Recorded at press because some platforms report the popup trigger on press and
            // others on release; the release handler ORs in the second case.
            popupTrigger = moving != null && e.isPopupTrigger();
        }

        public void mouseDragged(MouseEvent e) {
            // The guide moves only while the left button is held, so a right-button drag leaves it
            // in place.
            if (moving != null && (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0) {
                if (moving.getOrientation() == 0) {
                    moving.setLocation(unzoom(e.getPoint().y));
                } else {
                    moving.setLocation(unzoom(e.getPoint().x));
                }
                e.consume();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (moving != null) {
                popupTrigger |= e.isPopupTrigger();
                if (popupTrigger) {
                    popupTarget = moving;
                    popup.show(interactionLayer, e.getX(), e.getY());
                }

                moving.setHover(false);
                // A negative location means the guide was dragged off the top or left edge of the
                // canvas.
                if (moving.location < 0) {
                    removeGuide(moving);
                }
                moving = null;
                e.consume();
            }
        }

        public void mouseMoved(MouseEvent e) {
            // Hover is frozen while a guide is being moved, so the moving guide keeps its
            // highlight.
            if (!isSelectionTool() || moving != null) {
                return;
            }

            // Every guide's hover is recomputed, so guides that no longer match the pointer lose
            // it.
            for (Guide g : guides) {
                if (g.getOrientation() == 0) {
                    g.setHover(unzoom(e.getPoint().y) == g.getLocation());
                } else {
                    g.setHover(unzoom(e.getPoint().x) == g.getLocation());
                }
            }
        }

        private boolean isSelectionTool() {
            // Compares object identity with the workspace's selection tool.
            return workspace.getCurrentTool() == DesignPanel.this.workspace.getSelectionTool();
        }
    }

    /**
     * Turns drags on selection handles into handle calls. Each call gets the total delta from the
     * drag start in design units. Example at 200%: start (10,10) and end (30,50) unzoom to (5,5)
     * and (15,25), a delta of (10,20).
     */
    private class HandleMouseListener extends CommonMouseAdapter {
        private Rectangle lastHoverBounds;

        protected void onDragStart(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
            if (hoverHandle != null) {
                dragHandle = hoverHandle;
                // The cast selects the Point2D overload, which keeps fractions. The Point overload
                // would round each coordinate.
                Point2D nextStart = unzoom((Point2D) start);
                Point2D nextEnd = unzoom((Point2D) end);

                dragHandle.onDragStart(nextEnd.getX() - nextStart.getX(), nextEnd.getY() - nextStart.getY(), modifiers);
                event.consume();
            }
        }

        protected void onDrag(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
            if (dragHandle != null) {
                Point2D nextStart = unzoom((Point2D) start);
                Point2D nextEnd = unzoom((Point2D) end);
                dragHandle.onDrag(
                    nextEnd.getX() - nextStart.getX(),
                    nextEnd.getY() - nextStart.getY(), modifiers);
                event.consume();
            }
        }

        protected void onDragEnd(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
            if (dragHandle != null) {
                Point2D nextStart = unzoom((Point2D) start);
                Point2D nextEnd = unzoom((Point2D) end);
                dragHandle.onDragEnd(
                    nextEnd.getX() - nextStart.getX(),
                    nextEnd.getY() - nextStart.getY(), modifiers);
                event.consume();
                dragHandle = null;
            }
        }

        protected void onClick(MouseEvent event, Point point, int modifiers) {
            // Looks the handle up at the click point rather than using hoverHandle, so a click
            // without a prior move still finds it.
            IHandle handle = findHandle(point);
            if (handle != null) {
                handle.onClick(modifiers);
                interactionLayer.repaint(handle.getBounds(DesignPanel.this));
                event.consume();
            }
        }

        /**
         * On a hover change, repaints the union of the old handle's remembered bounds and the new
         * handle's bounds, so both the highlight removal and the new highlight are drawn.
         * lastHoverBounds keeps the bounds from when hover began.
         */
        protected void onMove(MouseEvent event, Point point, int modifiers) {
            IHandle hover = findHandle(point);
            if (hoverHandle != hover) {

                // if we were hovering over a handle in the last event, repaint its old bounds
                Rectangle repaint = null;
                if (hoverHandle != null) {
                    repaint = lastHoverBounds;
                }

                if (hover != null) {
                    // update handle and add current handle bounds to hover repaint region
                    Rectangle currentHover = hover.getBounds(DesignPanel.this);
                    lastHoverBounds = currentHover;
                    if (repaint != null) {
                        // Writes the union into the old bounds object, which lastHoverBounds no
                        // longer references.
                        Rectangle.union(repaint, currentHover, repaint);
                    } else {
                        repaint = currentHover;
                    }
                }

                hoverHandle = hover;
                interactionLayer.repaint(repaint);
            }
        }

        /**
         * Tests every handle of the selection control without stopping, so when several contain
         * the point the last one wins. Returns null when there is no selection control.
         */
        private IHandle findHandle(Point point) {
            IHandle hover = null;

            ISelectionControl control = workspace.getSelectionControl();
            if (control != null) {
                for (IHandle handle : control) {
                    if (handle.getBounds(DesignPanel.this).contains(point)) {
                        hover = handle;
                    }
                }
            }
            return hover;
        }
    }

    /**
     * Forwards key presses and releases to the current tool unless an earlier listener consumed
     * them. Typed keys are ignored.
     */
    private class ToolKeyListener implements KeyListener {
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void keyPressed(KeyEvent e) {
            dispatch(e, true);
        }

        @Override
        public void keyReleased(KeyEvent e) {
            dispatch(e, false);
        }

        private void dispatch(KeyEvent e, boolean press) {
            if (!e.isConsumed()) {
                workspace.getCurrentTool().onKeyEvent(e, press);
            }
        }
    }

    /**
     * Forwards mouse input, in interaction-layer coordinates, to the tool the workspace has
     * current at each event, so a tool switch takes effect on the next event.
     */
    private class ToolMouseListener extends CommonMouseAdapter {
        IHighlight dragHighlight;

        protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
            tool().onPopupTrigger(point, modifiers);
        }

        protected void onClick(MouseEvent event, Point point, int modifiers) {
            // Only a left-button click with a count of exactly 2 counts as a double click. A third
            // click in the sequence goes to onClick.
            if (event.getClickCount() == 2 && event.getButton() == MouseEvent.BUTTON1) {
                tool().onDoubleClick(point, modifiers);
            } else {
                tool().onClick(point, modifiers);
            }
        }

        protected void onMove(MouseEvent event, Point point, int modifiers) {
            tool().onMove(point, modifiers);
        }

        protected void onPress(MouseEvent event, Point point, int modifiers) {
            tool().onPress(point, modifiers);
        }

        protected void onRelease(MouseEvent event, Point point, int modifiers) {
            tool().onRelease(point, modifiers);
        }

        protected void onDragStart(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
            tool().onDragStart(start, end, rect, modifiers);
            updateDragHighlight();
        }

        protected void onDrag(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
            tool().onDrag(start, end, rect, modifiers);
            updateDragHighlight();
        }

        protected void onDragEnd(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
            tool().onDragEnd(start, end, rect, modifiers);
            updateDragHighlight();
        }

        private IDesignTool tool() {
            return workspace.getCurrentTool();
        }

        /**
         * Brings the layer's drag highlight in line with the tool's. A new highlight is added, one
         * that is gone is removed, the same object is updated, and a different object replaces the
         * old one. The check is by identity.
         */
        private void updateDragHighlight() {
            IHighlight newH = tool().getDragHighlight();
            IHighlight oldH = dragHighlight;

            if (oldH != null && newH == null) {
                interactionLayer.removeHighlight(oldH);
            }

            if (oldH == null && newH != null) {
                interactionLayer.addHighlight(newH);
            }

            if (oldH != null && newH != null) {
                if (oldH == newH) {
                    interactionLayer.updateHighlight(newH);
                } else {
                    interactionLayer.removeHighlight(oldH);
                    interactionLayer.addHighlight(newH);
                }
            }

            dragHighlight = newH;
        }
    }

    /**
     * Only the active panel writes the shared status bar, so inactive panels leave it unchanged.
     */
    private class StatusBarListener extends MouseAdapterEx {
        @Override
        public void mouseReleased(MouseEvent e) {
            if (active) {
                workspace.updateStatusBarText(e.getPoint(), e.getModifiersEx());
            }
        }

        public void mouseDragged(MouseEvent e) {
            if (active) {
                workspace.updateStatusBarText(e.getPoint(), e.getModifiersEx());
            }
        }

        public void mouseMoved(MouseEvent e) {
            if (active) {
                workspace.updateStatusBarText(e.getPoint(), e.getModifiersEx());
            }
        }
    }

    /**
     * Rebuilds selection highlights for this container's movable selected items, replacing the
     * whole previous set each time. While inactive, selection changes are ignored.
     */
    private class SelectionListener extends DesignableWorkspaceAdapter {
        List<RectangularHighlight> currentHighlights = new ArrayList<RectangularHighlight>();

        @Override
        public void itemSelectionChanged(List<JComponent> newSelection) {
            if (active) {
                interactionLayer.removeHighlights(currentHighlights, false);
                currentHighlights.clear();
                for (JComponent o : newSelection) {
                    if (workspace.getItemDelegate(designable).isMovable(o)) {
                        currentHighlights.add(new ItemSelectionHighlight(workspace, interactionLayer, designable, o));
                    }
                }
                interactionLayer.addHighlights(currentHighlights, true);
            }
        }

        @Override
        public void containerClosed(DesignableContainer container) {
            // Unregisters only when this panel's own container closes; closes of other containers
            // are ignored.
            if (container == designable) {
                workspace.removeDesignableWorkspaceListener(selectionListener);
            }
        }

        @Override
        public void containerSelected(DesignableContainer container) {
            // Any other container being selected sets active to false here. Selecting this one
            // also takes keyboard focus for the tools.
            active = (container == designable);
            if (active) {
                interactionLayer.requestFocusInWindow();
            }
        }
    }

    /**
     * Paints the designable container, scaled by the zoom, on the workspace's editor background.
     * The null layout keeps the component at its own bounds.
     */
    private class DesignableContainerLayer extends JPanel {
        /**
         * Reaches JComponent's non-public getFlag and setFlag by reflection. If the lookup fails,
         * the error is printed and the Method fields stay null. Each later call then fails inside
         * the try, is printed, and getFlag returns false, so flag copying is skipped.
         */
        private class FlagSetter {
            Method getFlag;
            Method setFlag;

            FlagSetter() {
                try {
                    getFlag = JComponent.class.getDeclaredMethod("getFlag", int.class);
                    getFlag.setAccessible(true);
                    setFlag = JComponent.class.getDeclaredMethod("setFlag", int.class, boolean.class);
                    setFlag.setAccessible(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }

            void setFlag(JComponent comp, int flag, boolean value) {
                try {
                    setFlag.invoke(comp, flag, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            boolean getFlag(JComponent comp, int flag) {
                try {
                    return ((Boolean)getFlag.invoke(comp, flag)).booleanValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }

        FlagSetter flags;

        DesignableContainerLayer() {
            super(null);
            flags = new FlagSetter();
            // Places the component at the origin and keeps its current size.
            component.setBounds(0, 0, component.getWidth(), component.getHeight());
            add(component);
        }

        public Color getBackground() {
            return workspace.getEditorBackground();
        }

        /**
         * Adds a 15-pixel margin on the right and bottom before zooming. Example: a 400x300
         * component at 50% gives 415x315, which zooms to 208x158.
         */
        public Dimension getPreferredSize() {
            Dimension sz = component.getSize();
            sz.height += 15;
            sz.width += 15;
            return zoom(sz);
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The workspace paints over the background after it is filled, for example grid or
            // editor decorations.
            workspace.onEditorPaint(DesignPanel.this, g);
        }

        private Rectangle temp = new Rectangle();

        /**
         * At 100, normal Swing child painting is used. Otherwise the component is painted into a
         * copy of the graphics scaled by the zoom. Below 100, the layer's own painting is run
         * again on the copy first.
         */
        protected void paintChildren(Graphics g) {
            if (getZoom() == 100) {
                super.paintChildren(g);
            } else if (g == null) {
                return;
            } else {
                Graphics screenGraphics = g.create();
                try {
                    if (getZoom() < 100) {
                        paintComponent(screenGraphics);
                    }

                    float scale = zoom / 100f;

                    temp = component.getBounds(temp);

                    Graphics2D cg = null;
                    boolean setback = false;
                    int bufferFlag = 1;
                    try {
                        // Sizes the clip to the scaled size, rounded up so a partial last pixel is
                        // kept. Example: width 101 at 150% gives 151.5, so 152.
                        int scaledWidth = (int)Math.ceil(temp.width*scale);
                        int scaledHeight = (int)Math.ceil(temp.height*scale);
                        cg = (Graphics2D)screenGraphics.create(temp.x, temp.y, scaledWidth, scaledHeight);
                        cg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        cg.setColor(component.getForeground());
                        cg.setFont(component.getFont());

                        // pass this layer's buffer flag on to the component while it paints scaled
                        if (flags.getFlag(this, bufferFlag)) {
                            flags.setFlag(component, bufferFlag, true);
                            setback = true;
                        }

                        cg.scale(scale, scale);
                        component.paint(cg);
                    } finally {
                        cg.dispose();
                        if (setback) {
                            flags.setFlag(component, bufferFlag, false);
                        }
                    }
                } finally {
                    screenGraphics.dispose();
                }
            }
        }
    }

    /**
     * Stacks the interaction layer and the base layer in one parent. Returning false from
     * isOptimizedDrawingEnabled tells Swing that children overlap, so repainting one child also
     * repaints the siblings above it.
     */
    private static class LayerParent extends JPanel {
        LayerParent() {
            super(new FillingLayout());
        }

        public boolean isOptimizedDrawingEnabled() {
            return false;
        }
    }
}
