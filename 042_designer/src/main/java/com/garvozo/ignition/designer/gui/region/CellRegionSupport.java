package com.garvozo.ignition.designer.gui.region;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;

/**
 * CellRegionSupport adds the ability to define specific clickable regions within a cell. These regions are rectangular,
 * and overlay the <code>Component</code> returned from the custom <code>CellRenderer</code>. It is the responsibility
 * of the creator to know what these regions do, or calculate them from the table cell.
 *
 * These regions track cell/list item positions, and will calculate the location of the region within the entire list or
 * table. Regions may or may not overlap one another. This class handles click events on the component, as well as
 * mouse movement for cursor changes. It is meant to be a one-stop shop for adding clickable regions, so all this has to
 * wrap up this component is to instantiate a new CellRegionSupport somewhere after the table model data has been
 * updated, and the table supports clicking an area within a specific cell.
 */
public class CellRegionSupport {
    private static final String MOUSE_LISTENER_KEY = "CellRegionSupport.MouseListener";
    private static final String MOUSE_MOTION_LISTENER_KEY = "CellRegionSupport.MouseMotionListener";

    private static final Rectangle NULL_BOUNDS = new Rectangle(0, 0, 0, 0);

    private final List<CellRegion> regions;
    private final Wrapper wrapper;
    private final Component component;
    private final CellRegionHandler handler;

    private Rectangle currentCellBounds;
    private CellRegion currentRegion;

    /**
     * Have this CellRegionSupport track the given JTable. Constructor is used to set the table, regions, and handler
     * components, and install the relevant mouse listeners to listen to the table click.
     *
     * @param table    the JTable to install this listener on
     * @param renderer the definition of the regions that will track click and hover events
     * @param handler  the handler for these events
     */
    public CellRegionSupport(JTable table, CellRegionRenderer renderer, CellRegionHandler handler) {
        // The region list is read once here; regions the renderer returns later are not seen by
        // this instance.
        this.regions = renderer.getRegions();
        wrapper = new TableWrapper(table);
        component = table;
        this.handler = handler;

        installMouseListener(table);
    }

    /**
     * Have this CellRegionSupport track the given JList. Constructor is used to set the list, regions, and handler
     * components, and install the relevant mouse listeners to listen to the list click.
     *
     * @param list    the JList to install this listener on
     * @param renderer the definition of the regions that will track click and hover events
     * @param handler  the handler for these events
     */
    public CellRegionSupport(JList<?> list, CellRegionRenderer renderer, CellRegionHandler handler) {
        this.regions = renderer.getRegions();
        wrapper = new ListWrapper(list);
        component = list;
        this.handler = handler;

        installMouseListener(list);
    }

    private void installMouseListener(JComponent component) {

        // Starts as an empty rectangle rather than null so the first updateCellBounds comparison
        // always differs for a real cell and isInComponentBounds does not bail out before any
        // mouse event.
        currentCellBounds = NULL_BOUNDS;

        MouseAdapter mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {

                // Besides the hit test, this call sets currentRegion and the cursor, so the
                // handler below receives the region under the click point.
                if (!isInComponentBounds(e.getPoint())) {
                    return;
                }

                Object item = getItem(e);

                // Only CellRegionItems are passed on to the handler.
                if (item instanceof CellRegionItem) {
                    CellRegionItem regionItem = (CellRegionItem) item;

                    // Repaint the clicked cell.
                    component.repaint(currentCellBounds);

                    handler.onClicked(component, e, currentRegion, regionItem);
                }
            }

            public void mouseEntered(MouseEvent e) {
                updateCellBounds(e);
            }

            public void mouseExited(MouseEvent e) {
                // Null makes every later hit test fail until the mouse re-enters and bounds are
                // recomputed; currentRegion is left as it was.
                currentCellBounds = null;
            }
        };

        component.addMouseListener(mouseListener);

        MouseMotionAdapter mouseMotionListener = new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                updateCellBounds(e);

                // isInComponentBounds has already set the cursor when the cell changed; this
                // re-applies the region cursor on every move within the same cell.
                if (currentRegion != null) {
                    component.setCursor(currentRegion.getCursor());
                }
            }
        };

        component.addMouseMotionListener(mouseMotionListener);

        // Stored so uninstall can find and remove exactly these listener instances later.
        component.putClientProperty(MOUSE_LISTENER_KEY, mouseListener);
        component.putClientProperty(MOUSE_MOTION_LISTENER_KEY, mouseMotionListener);
    }

    private void updateCellBounds(MouseEvent e) {
        Rectangle bounds = wrapper.getCellBounds(e);
        // The hit test only reruns when the pointer crosses into a different cell, to avoid
        // scanning all regions on each move inside one cell.
        if (!Objects.equals(bounds, currentCellBounds)) {
            currentCellBounds = bounds;
            isInComponentBounds(e.getPoint());
        }
    }

    private Object getItem(MouseEvent e) {
        return wrapper.getItem(e);
    }

    private boolean isInComponentBounds(Point point) {
        if (currentCellBounds == null) {
            return false;
        }

        // Regions are laid out in cell-local coordinates: a point (105, 42) in a cell at (100, 40)
        // is tested as (5, 2).
        Point translatedPoint = new Point(point.x - currentCellBounds.x, point.y - currentCellBounds.y);

        // First match wins; with overlapping regions the earliest in the list takes the click and
        // cursor.
        for (CellRegion region : regions) {
            if (region.getBounds().contains(translatedPoint)) {
                currentRegion = region;

                // Change the cursor image here, in most cases, the image will have to change dynamically while
                // the pointer is still within this region.
                if (currentRegion.getCursor() != null) {
                    component.setCursor(currentRegion.getCursor());
                } else {
                    component.setCursor(Cursor.getDefaultCursor());
                }
                return true;
            }
        }

        // No region was found, so fall back to the default cursor.
        component.setCursor(Cursor.getDefaultCursor());

        currentRegion = null;
        return false;
    }

    private interface Wrapper {
        Object getItem(MouseEvent e);

        Rectangle getCellBounds(MouseEvent e);
    }

    private static class TableWrapper implements Wrapper {
        private final JTable table;

        public TableWrapper(JTable table) {
            this.table = table;
        }

        public Object getItem(MouseEvent e) {
            Point p = e.getPoint();
            int row = table.rowAtPoint(p);
            int column = table.columnAtPoint(p);
            return table.getValueAt(row, column);
        }

        public Rectangle getCellBounds(MouseEvent e) {
            Point p = e.getPoint();
            int row = table.rowAtPoint(p);
            int column = table.columnAtPoint(p);
            return table.getCellRect(row, column, false);
        }
    }

    private static class ListWrapper implements Wrapper {
        private final JList<?> list;

        public ListWrapper(JList<?> list) {
            this.list = list;
        }

        public Object getItem(MouseEvent e) {
            Point p = e.getPoint();
            int index = list.locationToIndex(p);
            return index == -1 ? null : list.getModel().getElementAt(index);
        }

        public Rectangle getCellBounds(MouseEvent e) {
            Point p = e.getPoint();
            int index = list.locationToIndex(p);
            // locationToIndex returns -1 past the model; getCellBounds may then give null, which
            // updateCellBounds stores as having no current cell.
            return list.getCellBounds(index, index);
        }
    }

    /**
     * Static helper method to install the CellRegionSupport. this requires the triad of JTable to listen to,
     * CellRegionRenderer to use for the regions within the cell, and the handler to deal with pressing the region
     * hotspots.
     *
     * @param table the component to handle
     * @param renderer the regions to track
     * @param handler the handler for this table
     */
    public static void install(JTable table, CellRegionRenderer renderer, CellRegionHandler handler) {
        // The instance is not kept; the listeners installed on the table hold it alive.
        new CellRegionSupport(table, renderer, handler);
    }

    /**
     * Static helper method to install the CellRegionSupport. this requires the triad of JList to listen to,
     * CellRegionRenderer to use for the regions within the cell, and the handler to deal with pressing the region
     * hotspots.
     *
     * @param list the component to handle
     * @param renderer the regions to track
     * @param handler the handler for this list
     */
    public static void install(JList<?> list, CellRegionRenderer renderer, CellRegionHandler handler) {
        new CellRegionSupport(list, renderer, handler);
    }

    /**
     * Static helper method to uninstall the CellRegionSupport. This removes the mouse listeners that were installed
     * on the given JTable.
     *
     * @param table  the component to handle
     */
    public static void uninstall(JTable table) {
        // Only the listeners stored in the client properties are removed, so a second install
        // replaces the stored pair and the earlier pair stays attached.
        MouseAdapter mouseListener = (MouseAdapter) table.getClientProperty(MOUSE_LISTENER_KEY);
        if (mouseListener != null) {
            table.removeMouseListener(mouseListener);
            table.putClientProperty(MOUSE_LISTENER_KEY, null);
        }

        MouseMotionAdapter mouseMotionListener = (MouseMotionAdapter) table.getClientProperty(MOUSE_MOTION_LISTENER_KEY);
        if (mouseMotionListener != null) {
            table.removeMouseMotionListener(mouseMotionListener);
            table.putClientProperty(MOUSE_MOTION_LISTENER_KEY, null);
        }
    }
}
