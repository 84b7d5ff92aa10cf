/*
 * Hosts designable containers as tabs, each open container mapped to its own DesignPanel in an
 * insertion-ordered map that open, close and removeTab keep in step with the tabs and with the
 * registered listeners. A change listener on the tab selection moves the current tool onto the
 * newly selected panel, tells listeners which container is now selected, and resets the item
 * selection to that container. Item selection lives in a shared list; every change fires
 * itemSelectionChanged, and a listener added in the constructor answers by rebuilding the
 * selection control from the current tool and refreshing the status text. Subclasses supply the
 * status message sink, tab tooltips, grid settings and item delegates, and may override the many
 * hooks that default to doing nothing.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.designable.tools.SelectionTool;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeListener;

/**
 * An abstract "workspace", ie a tabbed pane that can edit one or more {@link DesignableContainer}s. The
 * actual implementation of each variety of designer will be provided by a subclass.
 */
public abstract class AbstractDesignableWorkspace extends JideTabbedPane {
    /**
     * Client property key that open() reads from each container and casts to Icon for the tab
     * icon.
     */
    public static final String DESIGNABLE_CONTAINER_ICON_KEY = "dc.icon";
    /**
     * Property name fired by setDesignTime with the old and new flag values.
     */
    public static final String DESIGNTIME_PROPNAME = "designTime";

    /**
     * Maps each open container to its panel; insertion order is open order, which Close Others,
     * Close All and findDesignableContainer walk through.
     */
    protected transient Map<DesignableContainer, DesignPanel> openContainers;
    /**
     * Built by the overridable newSelectionTool in the constructor and installed there as the
     * first current tool.
     */
    protected transient IDesignTool selectionTool;
    protected transient IDesignTool currentTool;
    /**
     * Null when no design panel is selected, nothing is selected, or the tool supplies no control;
     * replaced on every updateSelectionControl call.
     */
    protected transient ISelectionControl selectionControl = null;
    /**
     * Copy-on-write, so a listener can add or remove listeners while a fire loop is iterating
     * without a ConcurrentModificationException.
     */
    protected transient List<DesignableWorkspaceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * setSelectedItems keeps this free of nulls and duplicates; the list is mutated in place,
     * never replaced.
     */
    protected transient List<JComponent> selectedItems = new LinkedList<>();
    /**
     * Lets the tab change listener react only when the selected container really changes, not on
     * every change event.
     */
    private transient DesignableContainer lastSelectedContainer = null;
    protected transient LoggerEx log;

    /**
     * Starts true; setDesignTime fires a property change only when the value actually flips.
     */
    private boolean designTime = true;

    protected AbstractDesignableWorkspace() {
        super(BOTTOM, SCROLL_TAB_LAYOUT);
        // Created first because setSelectedItems, reached from the tab change listener, writes
        // trace output through it.
        log = newLogger();
        openContainers = new LinkedHashMap<>();

        // JTabbedPane customizations
        setShowCloseButton(true);
        setShowCloseButtonOnTab(true);
        setShowCloseButtonOnSelectedTab(true);
        setBoldActiveTab(true);

        // Tabs holding a DesignPanel are closed through close() so the onBeforeClose veto, onClose
        // and listener events all run; any other tab, such as a home or arbitrary tab, is simply
        // removed.
        setCloseAction(new AbstractAction(
            BundleUtil.get().getString("words.close")) {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() instanceof DesignPanel) {
                    DesignPanel panel = (DesignPanel) e.getSource();
                    AbstractDesignableWorkspace.this.close(panel.getDesignable());
                } else {
                    int index = indexOfComponent((Component) e.getSource());
                    if (index != -1) {
                        removeTabAt(index);
                    }
                }
            }
        });

        // Do some setup.
        selectionTool = newSelectionTool();
        // No panel exists yet, so this only attaches the handles listener, clears the selection
        // control and updates the status text.
        setCurrentTool(selectionTool);

        // Uninstalls the tool and reinstalls it on the new panel, which may be null for a
        // non-design tab. The cast makes the varargs call pass a one-element array, so a null
        // container gives [null], which is cleared and filtered to an empty selection.
        ChangeListener changeListener = e -> {
            DesignPanel panel = getSelectedDesignPanel();
            DesignableContainer container = (panel == null) ? null : panel.getDesignable();
            if (container != lastSelectedContainer) {
                getCurrentTool().uninstall();
                getCurrentTool().install(panel);

                for (DesignableWorkspaceListener listener : listeners) {
                    listener.containerSelected(container);
                }
                setSelectedItems((JComponent) container);
            }
            lastSelectedContainer = container;
        };

        // Registered on both the model and the pane; when both report one switch, the second call
        // finds container equal to lastSelectedContainer and does nothing.
        getModel().addChangeListener(changeListener);
        addChangeListener(changeListener);

        // Every item selection change rebuilds the selection control for the current tool and
        // refreshes the status bar with no mouse location.
        addDesignableWorkspaceListener(new DesignableWorkspaceAdapter() {
            @Override
            public void itemSelectionChanged(List<JComponent> newSelection) {
                updateSelectionControl();
                updateStatusBarText(null, 0);
            }
        });

        addMouseListener(new CommonMouseAdapter() {
            @Override
            protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
                // Only a DesignPanel tab under the click gets a popup; clicks on other tabs or
                // empty space, or a null menu from a subclass, show nothing.
                int selectedIndex = getTabAtLocation(point.x, point.y);
                DesignableContainer container = null;
                if (selectedIndex > -1) {
                    Component tabComponent = getComponentAt(selectedIndex);
                    if (tabComponent instanceof DesignPanel) {
                        container = ((DesignPanel) tabComponent).getDesignable();
                    }
                }

                if (container != null) {
                    JPopupMenu tabPopupMenu = getTabPopupMenu(container);
                    if (tabPopupMenu != null) {
                        tabPopupMenu.show(AbstractDesignableWorkspace.this, point.x, point.y);
                    }
                }
            }
        });
    }

    /**
     * Marks index 0 as unclosable, so this must run while no other tab exists or a different tab
     * would lose its close button.
     */
    protected void setupWorkspaceHomeTab(Icon icon, JComponent welcomePanel) {
        addTab("", icon, welcomePanel);
        setTabClosableAt(0, false);
    }

    protected Optional<JComponent> createWorkspaceHomeTab() {
        return Optional.empty();
    }

    /**
     * The component is not put in openContainers, so isOpen and findDesignableContainer never see
     * it, and its close button goes through the non-DesignPanel branch of the close action.
     */
    public void openArbitraryTab(JComponent component, Icon icon, String tabText, String toolTipText) {
        addTab(tabText, icon, component, toolTipText);
    }

    protected IDesignTool newSelectionTool() {
        return new SelectionTool();
    }

    /**
     * The selected panel's own text wins; only when it gives null, or no panel is selected, does
     * the current tool supply text for the current selection.
     */
    public void updateStatusBarText(Point location, int inputMask) {
        String text = null;
        DesignPanel dp = getSelectedDesignPanel();
        if (dp != null) {
            text = dp.getStatusBarText(location, inputMask);
        }

        if (text == null) {
            text = getCurrentTool().getStatusBarText(getSelectedItems(), location, inputMask);
        }
        setStatusMessage(text);
    }

    protected abstract void setStatusMessage(String text);


    protected LoggerEx newLogger() {
        // Named after the runtime class, so a subclass FooWorkspace logs under
        // "designer.FooWorkspace".
        return LoggerEx.newBuilder().build("designer." + getClass().getSimpleName());
    }

    public IDesignTool getSelectionTool() {
        return selectionTool;
    }

    /**
     * Only switches to a container that is already open; it never opens one and throws otherwise.
     */
    public void setSelectedContainer(DesignableContainer container) {
        DesignPanel editor = openContainers.get(container);
        if (editor != null) {
            super.setSelectedComponent(editor);
        } else {
            throw new IllegalArgumentException("Container " + container + " is not open.");
        }
    }

    public DesignableContainer getSelectedContainer() {
        DesignPanel panel = getSelectedDesignPanel();
        return (panel == null) ? null : panel.getDesignable();
    }

    @Nullable
    public DesignPanel getSelectedDesignPanel() {
        // Null when the selected tab is a home or arbitrary tab, or no tab is selected.
        return (getSelectedComponent() instanceof DesignPanel) ?
            (DesignPanel) getSelectedComponent() :
            null;
    }

    public List<JComponent> getSelectedItems() {
        // Returns a copy, so callers cannot change the selection without going through the setters
        // that fire events.
        return new ArrayList<>(selectedItems);
    }

    public int getSelectedItemsCount() {
        return selectedItems.size();
    }

    public void setSelectedItems(JComponent... newSelection) {
        setSelectedItems(Arrays.asList(newSelection));
    }

    /**
     * The shortcut compares order as well as content, so the same items in a new order still
     * rebuild and fire. Example: current [a, b], new [a, null, a, c] gives [a, c].
     */
    public void setSelectedItems(List<JComponent> newSelection) {
        if (selectedItems.equals(newSelection)) {
            return;
        }

        selectedItems.clear();
        for (JComponent o : newSelection) {
            if (o != null && !selectedItems.contains(o)) {
                selectedItems.add(o);
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("Selection changed: " + selectedItems);
        }

        fireSelectedItemsChanged();
    }

    /**
     * Each item is removed if present and added otherwise, without null or duplicate filtering;
     * listeners are notified even when the array is empty.
     */
    public void toggleItemSelection(JComponent... newSelection) {
        for (JComponent o : newSelection) {
            if (selectedItems.contains(o)) {
                selectedItems.remove(o);
            } else {
                selectedItems.add(o);
            }
        }
        fireSelectedItemsChanged();
    }

    private void fireSelectedItemsChanged() {
        // A read-only view of the live list rather than a snapshot, so a listener that changes the
        // selection mid-loop leaves later listeners seeing the new contents.
        List<JComponent> protectedList = Collections.unmodifiableList(selectedItems);
        for (DesignableWorkspaceListener listener : listeners) {
            listener.itemSelectionChanged(protectedList);
        }
    }

    public boolean isOpen(DesignableContainer container) {
        return openContainers.containsKey(container);
    }

    public boolean isOpen(ResourcePath resourcePath) {
        return findDesignableContainer(resourcePath) != null;
    }

    public int getOpenContainerCount() {
        return openContainers.size();
    }

    public boolean isDesignTime() {
        return designTime;
    }

    public boolean isZoomingEnabled() {
        return true;
    }

    public void setDesignTime(boolean designing) {
        if (designTime != designing) {
            designTime = designing;
            // The old value is simply the opposite of the new one, since this line runs only on a
            // real change.
            firePropertyChange(DESIGNTIME_PROPNAME, !designing, designing);
        }
    }

    /**
     * Linear scan in open order returning the first match; Objects.equals also lets a null path
     * match a container whose path is null.
     */
    public DesignableContainer findDesignableContainer(ResourcePath resourcePath) {
        //noinspection ForLoopReplaceableByForEach
        for (Iterator<DesignableContainer> it = openContainers.keySet().iterator(); it.hasNext(); ) {
            DesignableContainer c = it.next();
            if (Objects.equals(c.getResourcePath(), resourcePath)) {
                return c;
            }
        }

        return null;
    }

    @Nullable
    protected abstract String getTabToolTip(@Nonnull DesignableContainer container);

    @Nullable
    protected JPopupMenu getTabPopupMenu(@Nonnull DesignableContainer container) {
        JPopupMenu menu = new JPopupMenu();

        // Close
        menu.add(new AbstractAction(BundleUtil.i18n("words.close")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractDesignableWorkspace.this.close(container);
            }
        });

        // Close Others
        AbstractAction closeOthers = new AbstractAction(BundleUtil.i18n("words.closeothers")) {
            public void actionPerformed(ActionEvent e) {
                List<DesignableContainer> toClose = new ArrayList<>(openContainers.keySet());
                toClose.remove(container);
                toClose.forEach(editor -> AbstractDesignableWorkspace.this.close(editor));
            }
        };
        closeOthers.setEnabled(openContainers.size() > 1);
        menu.add(closeOthers);

        // Close All
        menu.add(new AbstractAction(BundleUtil.i18n("words.closeall")) {
            public void actionPerformed(ActionEvent e) {
                List<DesignableContainer> toClose = new ArrayList<>(openContainers.keySet());
                toClose.forEach(editor -> AbstractDesignableWorkspace.this.close(editor));
            }
        });

        return menu;
    }

    /**
     * Reuses the existing panel when the container is already open; either way the call ends by
     * selecting its tab.
     */
    protected void open(DesignableContainer container) {
        DesignPanel editor = openContainers.get(container);
        if (editor == null) {
            editor = newDesignPanel(container);
            openContainers.put(container, editor);

            // Read before addTab, so it is the index the new tab receives at the end.
            int newIndex = getTabCount();
            Icon icon = (Icon) container.getClientProperty(DESIGNABLE_CONTAINER_ICON_KEY);
            addTab(container.getName(), icon, editor);
            setToolTipTextAt(newIndex, getTabToolTip(container));

            // Listen to when the container is renamed.
            container.addPropertyChangeListener("name", evt -> {
                DesignableContainer source = (DesignableContainer) evt.getSource();
                DesignPanel panel = openContainers.get(source);
                if (panel != null) {
                    // ALL this to just change a tab title...
                    int tabIndex = indexOfComponent(panel);
                    if (tabIndex != -1) {
                        setTitleAt(tabIndex, (String) evt.getNewValue());
                        setToolTipTextAt(tabIndex, getTabToolTip(source));
                    }
                }
            });

            for (DesignableWorkspaceListener listener : listeners) {
                listener.containerOpened(editor.getDesignable());
            }
        }

        // Selecting the tab triggers the tab change listener, which installs the current tool and
        // resets the item selection to this container.
        setSelectedComponent(editor);
    }

    protected DesignPanel newDesignPanel(DesignableContainer container) {
        return new DesignPanel(this, container);
    }

    /**
     * The container leaves the map before its tab is removed, so the selection change caused by
     * removing the tab already sees it as closed. Then onClose runs, and after it the listeners.
     */
    protected void close(DesignableContainer container) {
        boolean reallyClose = onBeforeClose(container);
        if (reallyClose) {
            DesignPanel editor = openContainers.remove(container);
            if (editor != null) {
                int index = indexOfComponent(editor);
                if (index != -1) {
                    removeTabAt(index);
                }
                onClose(container);

                // fire the event to anything interested
                for (DesignableWorkspaceListener listener : listeners) {
                    listener.containerClosed(editor.getDesignable());
                }
            }
        }
    }

    /**
     * Unlike close, this skips both the onBeforeClose veto and the onClose hook but still tells
     * listeners the container closed.
     */
    protected void removeTab(DesignableContainer container) {
        DesignPanel editor = openContainers.remove(container);
        if (editor != null) {
            int index = indexOfComponent(editor);
            if (index != -1) {
                removeTabAt(index);
            }

            for (DesignableWorkspaceListener listener : listeners) {
                listener.containerClosed(editor.getDesignable());
            }
        }
    }

    public IDesignTool getCurrentTool() {
        return currentTool;
    }

    /**
     * Setting the tool already in use does nothing. Otherwise the old tool loses its handles
     * listener and is uninstalled, and the new one gets the listener and is installed on the
     * selected panel if there is one.
     */
    public void setCurrentTool(IDesignTool newTool) {
        if (currentTool != newTool) {
            if (currentTool != null) {
                currentTool.removePropertyChangeListener("handles", toolListener);
                currentTool.uninstall();
            }

            IDesignTool oldTool = currentTool;
            currentTool = newTool;
            newTool.addPropertyChangeListener("handles", toolListener);
            DesignPanel panel = getSelectedDesignPanel();
            if (panel != null) {
                newTool.install(panel);
            }
            updateSelectionControl();
            updateStatusBarText(null, 0);
            onCurrentToolChanged(oldTool, newTool);
        }
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor calls setCurrentTool.
     */
    private final transient PropertyChangeListener toolListener = evt -> updateSelectionControl();

    protected void onCurrentToolChanged(IDesignTool oldTool, IDesignTool newTool) { /* no-op */ }

    /**
     * The old control is always uninstalled first, whether or not a new one is built.
     */
    public void updateSelectionControl() {
        if (selectionControl != null) {
            selectionControl.uninstall();
        }

        DesignPanel panel = getSelectedDesignPanel();
        // A new control is built only when a design panel is selected and at least one item is
        // selected; the tool may still return null.
        if (panel != null && getSelectedItemsCount() > 0) {
            ISelectionControl newControl = currentTool.newSelectionControl();
            if (newControl != null) {
                List<JComponent> items = new ArrayList<>(selectedItems.size());
                items.addAll(selectedItems);
                newControl.initialize(getSelectedDesignPanel(),
                                      panel.getDesignable(),
                                      getItemDelegate(panel.getDesignable()),
                                      items);
            }
            selectionControl = newControl;
            // Repaints so the panel draws the new control's state, or drops the old one when the
            // tool returned null.
            panel.repaint();
        } else {
            selectionControl = null;
        }
    }

    public ISelectionControl getSelectionControl() {
        return selectionControl;
    }

    /**
     * Returning false leaves the container open and its tab in place.
     */
    protected boolean onBeforeClose(DesignableContainer container) {
        return true;
    }

    protected void onClose(DesignableContainer container) { /* no-op */ }

    public void onEditorPaint(DesignPanel panel, Graphics g) { /* no-op */ }

    public Color getEditorBackground() {
        return IgnitionLookAndFeel.Colors.WorkspaceBackground;
    }

    public abstract IGridSettings getGridSettings();

    public JPopupMenu getSelectionPopupMenu(List<JComponent> component) {
        return null;
    }

    /**
     * Hook for a moving mouse in the Designer. Any desired 'hover' behavior can be implemented here.
     *
     * @param x the x position of the mouse in component coordinates
     * @param y the y position of the mouse, in component coordinates
     */
    public void updateMouseLocation(int x, int y) { /* no-op */ }

    public abstract DesignableDelegate getItemDelegate(DesignableContainer container);

    /**
     * @return true if only movement within the parent object is allowed; false otherwise
     */
    public boolean restrictMovementToParentBounds() {
        return true;
    }

    /**
     * Zero accepts no drop action, matching DnDConstants.ACTION_NONE.
     */
    public int getAcceptableDropActions(DropTargetDragEvent event) {
        return 0;
    }

    /**
     * Finds a <i>JComponent</i> suitable for dropping the current selection on.
     *
     * @param itemsUnderDrop The list of items at the drag point in z-order. The topmost item is first.
     * @param event          the DropTargetDragEvent that caused this method to be called
     * @return a suitable drop target or null
     */
    public JComponent findDropTarget(List<JComponent> itemsUnderDrop, DropTargetDragEvent event) {
        return null;
    }

    /**
     * Handles a drop of the object(s) currently under drag at the position and over the given object.
     *
     * @param droppedOn The object the drag was released over, or null if it was released not over any object. <b>WARNING:</b>
     *                  This object may be the same object as the one being dragged.
     * @param event     The DropTargetDropEvent for this drop operation.
     * @return true if the items were logically dropped somewhere in the container; false if they were dropped outside the container.
     */
    public boolean handleDrop(Object droppedOn, DropTargetDropEvent event) {
        return false;
    }

    public void handleDoubleClick(Point p) {
        /* no op, may be filled in by sub-classes */
    }

    public void handleEditClick(Point p) {
        /* no op, may be filled in by sub-classes */
    }

    public void addDesignableWorkspaceListener(DesignableWorkspaceListener listener) {
        // No duplicate check, so a listener added twice receives every event twice.
        listeners.add(listener);
    }

    public void removeDesignableWorkspaceListener(DesignableWorkspaceListener listener) {
        listeners.remove(listener);
    }

    public void paintInteractionLayerLow(Graphics2D g, DesignableContainer c) { /* no-op */ }

    public void paintInteractionLayerHigh(Graphics2D g, DesignableContainer c) { /* no-op */ }
}
