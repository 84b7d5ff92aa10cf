/*
 * Shows a list of FlowCell objects as a centered row of render components, keeps one selected and
 * one mouse-over component, and notifies selection listeners. setCells hands the full list to the
 * render component manager, which assigns logical types and render info, and then adds only the
 * visible cells' components as children. The panel listens to every cell it shows. A visibility
 * change rebuilds the children and restores the selection, and a marker change refreshes render
 * info in place. Mouse presses and the left and right arrow keys drive selection, and only
 * create() attaches those input listeners.
 */
package com.garvozo.ignition.designer.gui.flowpane;

import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.designer.gui.flowpane.event.FlowPanelSelectionListener;
import com.garvozo.ignition.designer.gui.flowpane.event.FlowPanelSelectionListenerEventSupport;
import com.garvozo.ignition.designer.gui.flowpane.render.FlowCellRenderComponent;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FlowPanel<E> extends JPanel implements Disposable {
    /**
     * Created on first use by listenerSupport() and null until then, so read it through that
     * method.
     */
    private FlowPanelSelectionListenerEventSupport<E> listenerSupport;

    public static final class Markers {
        public static final String DIVIDER_MARKER = "divider";

        private Markers() {
            throw new UnsupportedOperationException("This class should not be instantiated");
        }
    }

    private List<FlowCell<E>> cellList = List.of();
    private FlowCellRenderComponent<E> selectedRenderComponent = null;
    private FlowCellRenderComponent<E> mouseOverCell = null;
    private final FlowCellRenderComponentManager<E> cellRenderComponentManager = new FlowCellRenderComponentManager<>();
    /**
     * setCells registers this one shared instance on each shown cell, and setCells and dispose
     * remove it, so removal matches what was added.
     */
    private final PropertyChangeListener propertyChangeListener = event -> {
        switch (event.getPropertyName()) {
            case FlowCell.PropertyName.DATA:
                // FlowCell.setData fires this property with FlowCellData old and new values, so
                // these casts match what it sends.
                FlowCellData oldValue = (FlowCellData) event.getOldValue();
                FlowCellData newValue = (FlowCellData) event.getNewValue();

                // Only a change of visibility alters which components are children, so other data
                // changes leave the layout alone here.
                if (oldValue.visible() != newValue.visible()) {
                    // if the visible state changes then everything needs to be re-laid out
                    FlowCell<E> selectedCell =
                            selectedRenderComponent != null ? selectedRenderComponent.getFlowCell() : null;

                    // Rebuilding with the same list unregisters and then re-registers this
                    // listener, so each cell still holds one registration. The rebuild also
                    // replaces the render components, so the selection is looked up again by cell.
                    setCells(cellList);
                    setSelectedCell(selectedCell);
                }

                break;

            case FlowCell.PropertyName.MARKERS:
                // Recomputes render info for every cell in the manager's current list and applies
                // it to the existing components without rebuilding the children.
                cellRenderComponentManager.updateRenderInfo();

                // markers that affect layout will need to include the revalidate and repaint
                // calls in the appropriate case section
                revalidate();
                repaint();

                break;
            // A type change does nothing here, and logical types are recomputed only on the next
            // setCells.
            case FlowCell.PropertyName.TYPE:
                break;
        }
    };

    protected FlowPanel() {
        // Zero gaps pack the cells side by side and center them. The panel is focusable so that
        // after a click requests focus, the key listener receives the arrow keys.
        setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        setFocusable(true);
        setOpaque(true);
    }

    private void initialize() {
        // Each listener registers itself on the panel in its own constructor, so nothing needs to
        // keep these instances.
        new MouseListener<>(this);
        new KeyListener<>(this);
    }

    /**
     * Use this instead of the constructor, because only this path attaches mouse and keyboard
     * handling.
     */
    public static <E> FlowPanel<E> create() {
        var panel = new FlowPanel<E>();
        panel.initialize();

        return panel;
    }

    /**
     * Set the cells to display.
     *
     * @param list list of cells to display.
     */
    public void setCells(List<FlowCell<E>> list) {
        // Children are removed first so that components from the previous list never stay on
        // screen next to the new ones.
        removeAll();

        unregisterListener(cellList);
        registerListener(list);

        // The manager clears its cache and builds a component for every cell, hidden ones
        // included, so createComponentForCell below returns those cached components.
        cellRenderComponentManager.process(list);

        for (var cell : list) {
            // Hidden cells are not added, so a child's index can be lower than its cell's list
            // index. For example, if the second cell is hidden, list index 2 is child index 1.
            if (cell.getData().visible()) {
                add(cellRenderComponentManager.createComponentForCell(cell));
            }
        }

        // Stored only after the listener swap above, which needs the previous list to unregister
        // from.
        this.cellList = list;

        revalidate();
        repaint();
    }

    private void registerListener(List<FlowCell<E>> list) {
        for (var cell : list) {
            cell.addPropertyChangeListener(propertyChangeListener);
        }
    }

    private void unregisterListener(List<FlowCell<E>> list) {
        for (var cell : list) {
            cell.removePropertyChangeListener(propertyChangeListener);
        }
    }


    /**
     * Returns the full list passed to setCells, hidden cells included.
     */
    public List<FlowCell<E>> getCells() {
        return cellList;
    }

    /**
     * Indexes the full cell list, not the child components, and throws IndexOutOfBoundsException
     * outside the range 0 to size minus 1.
     */
    public FlowCell<E> getCellAt(int i) {
        return cellRenderComponentManager.getCellAt(i);
    }

    /**
     * Set the selected cell.
     *
     * @param item cell to become selected.
     */
    public void setSelectedCell(FlowCell<E> item) {
        // A cell with no component, or null, gives a null lookup and so clears the selection.
        this.setSelectedRenderComponent(cellRenderComponentManager.getComponentForCell(item));
    }

    /**
     * Set the selected cell.
     *
     * @param renderComponent cell to become selected.
     */
    void setSelectedRenderComponent(FlowCellRenderComponent<E> renderComponent) {
        // The selected state moves from the old component to the new one. Listeners are notified
        // even when the same component is selected again.
        if (selectedRenderComponent != null) {
            selectedRenderComponent.setSelected(false);
        }

        selectedRenderComponent = renderComponent;

        if (selectedRenderComponent != null) {
            selectedRenderComponent.setSelected(true);

            listenerSupport().fireOnSelection(renderComponent.getFlowCell());
        } else {
            // Listeners receive null when the selection is cleared.
            listenerSupport().fireOnSelection(null);
        }

        repaint();
    }

    private FlowPanelSelectionListenerEventSupport<E> listenerSupport() {
        if (listenerSupport == null) {
            listenerSupport = new FlowPanelSelectionListenerEventSupport<>(this);
        }
        return listenerSupport;
    }

    public void addSelectionListener(FlowPanelSelectionListener<E> listener) {
        listenerSupport().addListener(listener);
    }

    public void removeSelectionListener(FlowPanelSelectionListener<E> listener) {
        listenerSupport().removeListener(listener);
    }

    /**
     * Set the {@link FlowCellRenderComponent} that should display the mouse over effect.
     *
     * @param cell the component to highlight, or {@code null} for none.
     */
    void setMouseOverCell(FlowCellRenderComponent<E> cell) {
        // At most one component shows the hover effect, because the old one is turned off before
        // the new one is turned on.
        if (this.mouseOverCell != null) {
            this.mouseOverCell.setMouseOver(false);
        }

        this.mouseOverCell = cell;

        if (this.mouseOverCell != null) {
            this.mouseOverCell.setMouseOver(true);
        }

        repaint();
    }

    public FlowCell<E> getSelectedCell() {
        return selectedRenderComponent.getFlowCell();
    }

    /**
     * Cell selection by keyboard (left and right arrow keys).
     */
    private static class KeyListener<E> extends KeyAdapter {
        private final FlowPanel<E> panel;

        public KeyListener(FlowPanel<E> panel) {
            this.panel = panel;
            this.panel.addKeyListener(this);
        }

        @Override
        public void keyPressed(KeyEvent e) {
            if (panel.selectedRenderComponent == null) {
                return;
            }

            // Works over the child components, which are only the visible cells. For example, with
            // four children and the selection at index 3, VK_RIGHT gives 4, which fails the range
            // check, so nothing changes. Any other key leaves the index unchanged, so the current
            // component is selected again and listeners are notified again.
            int currentIndex = panel.getIndexOf(panel.selectedRenderComponent);
            int nextIndex = currentIndex;

            if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                nextIndex = currentIndex + 1;
            } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                nextIndex = currentIndex - 1;
            }

            if (nextIndex >= 0 && nextIndex < panel.getComponentCount()) {
                // A child at that index that is not a render component is skipped, and the
                // selection stays as it was.
                if (panel.getComponent(nextIndex) instanceof FlowCellRenderComponent<?> renderComponent) {
                    @SuppressWarnings("unchecked") // if we get a FlowCellRenderComponent it is an instance of <E>
                    var r = (FlowCellRenderComponent<E>) renderComponent;
                    panel.setSelectedRenderComponent(r);
                }
            }
        }
    }

    /**
     * Mouse-over highlighting and cell selection by mouse.
     */
    private static class MouseListener<E> extends MouseAdapter {
        final FlowPanel<E> panel;

        public MouseListener(FlowPanel<E> panel) {
            this.panel = panel;

            this.panel.addMouseMotionListener(this);
            this.panel.addMouseListener(this);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Clears the highlight unless the exit point still falls inside a component's
            // mouse-over bounds.
            var cell = getRenderComponentAt(e.getPoint());

            if (cell == null) {
                clearMouseOverCell();
                return;
            }

            // The bounds are in the component's own coordinates, so the panel point is converted
            // first.
            var cellPoint = SwingUtilities.convertPoint(panel, e.getPoint(), cell);

            if (!cell.getMouseOverBounds().contains(cellPoint)) {
                clearMouseOverCell();
            }
        }

        private void clearMouseOverCell() {
            panel.setMouseOverCell(null);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            FlowCellRenderComponent<E> cell = getRenderComponentAt(e.getPoint());
            if (cell == null) {
                clearMouseOverCell();
                return;
            }

            var cellPoint = SwingUtilities.convertPoint(panel, e.getPoint(), cell);
            // A pointer over a component but outside its mouse-over bounds counts as no hover.
            if (!cell.getMouseOverBounds().contains(cellPoint)) {
                clearMouseOverCell();
                return;
            }

            panel.setMouseOverCell(cell);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            FlowCellRenderComponent<E> cell = getRenderComponentAt(e.getPoint());

            if (cell == null) {
                return;
            }

            var cellPoint = SwingUtilities.convertPoint(panel, e.getPoint(), cell);

            // we make sure the mouse press is on the selection bounds
            if (!cell.getSelectionBounds().contains(cellPoint)) {
                return;
            }

            // A press inside the selection bounds selects the component. It then requests focus so
            // that the arrow keys act on this panel.
            panel.setSelectedRenderComponent(cell);

            panel
                    .requestFocusInWindow();
        }

        private FlowCellRenderComponent<E> getRenderComponentAt(Point point) {
            // Where no child is hit, getComponentAt gives the panel itself or null, and either
            // case returns null here.
            var child = panel.getComponentAt(point);
            if (child instanceof FlowCellRenderComponent<?> cell) {
                // at this point as long as we are a FlowCellRenderComponent we satisfy our generic param <E>
                @SuppressWarnings("unchecked")
                var c = (FlowCellRenderComponent<E>) cell;

                return c;
            }

            return null;
        }
    }

    /**
     * Searches the current children by identity and returns -1 when the component is not a child.
     * In that case VK_RIGHT computes 0 and selects the first child.
     */
    private int getIndexOf(FlowCellRenderComponent<E> cell) {
        var components = getComponents();

        for (int i = 0; i < components.length; i++) {
            if (components[i] == cell) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void dispose() {
        // Drops the manager's cached components, removes this panel's listener from each cell of
        // the last list, and removes all children.
        cellRenderComponentManager.clear();

        for (var cell : cellList) {
            cell.removePropertyChangeListener(propertyChangeListener);
        }

        removeAll();
    }
}
