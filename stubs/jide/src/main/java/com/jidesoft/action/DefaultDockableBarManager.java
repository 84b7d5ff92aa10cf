// Stand-in for com.jidesoft.action.DefaultDockableBarManager (JIDE Action Framework, commercial, no registry serves it): lays tool bars out in rows on the sides of a window.
package com.jidesoft.action;

import com.jidesoft.action.event.DockableBarEvent;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The bar manager of a window. Shown, available bars stand on the side of the window their context
 * names (top, bottom, left, right of the bar area), in rows by their index and within a row by
 * their subindex. Bars are laid out once a layout is loaded or reset; bars added after that take
 * their initial place at once.
 */
public class DefaultDockableBarManager implements DockableBarManager {

    private final RootPaneContainer rootPaneContainer;
    private final Container barArea;
    private final Map<String, DockableBar> bars = new LinkedHashMap<>();
    private final Map<Integer, JPanel> sidePanels = new HashMap<>();
    private boolean layoutLoaded;

    /**
     * @param barArea the container (with a border layout) on whose sides the bars stand; its
     *                center is left to the caller
     */
    public DefaultDockableBarManager(RootPaneContainer rootPaneContainer, Container barArea) {
        this.rootPaneContainer = rootPaneContainer;
        this.barArea = barArea;
        sidePanels.put(SwingConstants.TOP, sidePanel(BoxLayout.Y_AXIS));
        sidePanels.put(SwingConstants.BOTTOM, sidePanel(BoxLayout.Y_AXIS));
        sidePanels.put(SwingConstants.LEFT, sidePanel(BoxLayout.X_AXIS));
        sidePanels.put(SwingConstants.RIGHT, sidePanel(BoxLayout.X_AXIS));
        barArea.add(sidePanels.get(SwingConstants.TOP), BorderLayout.NORTH);
        barArea.add(sidePanels.get(SwingConstants.BOTTOM), BorderLayout.SOUTH);
        barArea.add(sidePanels.get(SwingConstants.LEFT), BorderLayout.WEST);
        barArea.add(sidePanels.get(SwingConstants.RIGHT), BorderLayout.EAST);
    }

    private static JPanel sidePanel(int axis) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, axis));
        panel.setOpaque(false);
        return panel;
    }

    public RootPaneContainer getRootPaneContainer() {
        return rootPaneContainer;
    }

    @Override
    public void addDockableBar(DockableBar bar) {
        if (bars.containsKey(bar.getKey())) {
            removeDockableBar(bar.getKey());
        }
        bars.put(bar.getKey(), bar);
        bar.setDockableBarManager(this);
        if (layoutLoaded) {
            bar.setHidden(bar.getContext().getInitMode() == DockableBarContext.STATE_HIDDEN);
        }
        bar.fireDockableBarEvent(DockableBarEvent.DOCKABLE_BAR_ADDED);
        doLayout();
        if (!bar.isHidden()) {
            bar.fireDockableBarEvent(DockableBarEvent.DOCKABLE_BAR_SHOWN);
        }
    }

    @Override
    public void removeDockableBar(String key) {
        DockableBar bar = bars.remove(key);
        if (bar != null) {
            if (bar.getParent() != null) {
                bar.getParent().remove(bar);
            }
            bar.setDockableBarManager(null);
            doLayout();
            bar.fireDockableBarEvent(DockableBarEvent.DOCKABLE_BAR_REMOVED);
        }
    }

    @Override
    public DockableBar getDockableBar(String key) {
        return bars.get(key);
    }

    @Override
    public List<String> getAllDockableBarNames() {
        return new ArrayList<>(bars.keySet());
    }

    @Override
    public List<DockableBar> getAllDockableBars() {
        return new ArrayList<>(bars.values());
    }

    @Override
    public void showDockableBar(String key) {
        DockableBar bar = bars.get(key);
        if (bar != null && bar.isAvailable() && bar.isHidden()) {
            bar.setHidden(false);
            doLayout();
            bar.fireDockableBarEvent(DockableBarEvent.DOCKABLE_BAR_SHOWN);
        }
    }

    @Override
    public void hideDockableBar(String key) {
        DockableBar bar = bars.get(key);
        if (bar != null && !bar.isHidden()) {
            bar.setHidden(true);
            doLayout();
            bar.fireDockableBarEvent(DockableBarEvent.DOCKABLE_BAR_HIDDEN);
        }
    }

    @Override
    public void setDockableBarUnavailable(String key) {
        DockableBar bar = bars.get(key);
        if (bar != null) {
            bar.setAvailable(false);
        }
    }

    @Override
    public void setDockableBarAvailable(String key) {
        DockableBar bar = bars.get(key);
        if (bar != null) {
            bar.setAvailable(true);
        }
    }

    /**
     * This stub only docks shown bars in rows on the four sides and never lets them float or be
     * dragged elsewhere, unlike JIDE, whose command bars the user can drag between rows and sides
     * or float in windows of their own.
     */
    @Override
    public void doLayout() {
        sidePanels.values().forEach(Container::removeAll);
        Map<Integer, TreeMap<Integer, List<DockableBar>>> rows = new HashMap<>();
        for (DockableBar bar : bars.values()) {
            if (bar.getParent() != null) {
                bar.getParent().remove(bar);
            }
            if (!bar.isHidden() && bar.isAvailable()) {
                DockableBarContext c = bar.getContext();
                int side = sidePanels.containsKey(c.getInitSide()) ? c.getInitSide() : SwingConstants.TOP;
                rows.computeIfAbsent(side, s -> new TreeMap<>())
                    .computeIfAbsent(c.getInitIndex(), i -> new ArrayList<>()).add(bar);
            }
        }
        rows.forEach((side, sideRows) -> {
            boolean horizontal = side == SwingConstants.TOP || side == SwingConstants.BOTTOM;
            JPanel sidePanel = sidePanels.get(side);
            for (List<DockableBar> rowBars : sideRows.values()) {
                rowBars.sort(Comparator.comparingInt(b -> b.getContext().getInitSubindex()));
                JPanel row = new JPanel();
                row.setOpaque(false);
                if (horizontal) {
                    row.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
                } else {
                    row.setLayout(new BoxLayout(row, BoxLayout.Y_AXIS));
                }
                for (DockableBar bar : rowBars) {
                    bar.setOrientation(horizontal ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL);
                    row.add(bar);
                }
                sidePanel.add(row);
            }
        });
        barArea.revalidate();
        barArea.repaint();
    }

    /**
     * Shows every bar that starts shown, hides the others and makes all available.
     */
    @Override
    public void resetToDefault() {
        Map<DockableBar, Boolean> wasHidden = hiddenStates();
        for (DockableBar bar : bars.values()) {
            bar.setHidden(bar.getContext().getInitMode() == DockableBarContext.STATE_HIDDEN);
            bar.setAvailable(true);
        }
        layoutLoaded = true;
        doLayout();
        fireVisibilityChanges(wasHidden);
    }

    /**
     * Writes the hidden and available state of every bar as properties.
     */
    @Override
    public void saveLayoutTo(OutputStream out) throws IOException {
        // This stub saves only each bar's hidden and available flags as properties, unlike JIDE,
        // whose saved layout also records where each bar is docked or floating.
        Properties p = new Properties();
        for (DockableBar bar : bars.values()) {
            p.setProperty("bar." + bar.getKey() + ".hidden", Boolean.toString(bar.isHidden()));
            p.setProperty("bar." + bar.getKey() + ".available", Boolean.toString(bar.isAvailable()));
        }
        p.store(out, "bar layout");
    }

    /**
     * Reads bar states written by {@link #saveLayoutTo(OutputStream)}; bars not in the layout take
     * their initial state.
     */
    @Override
    public void loadLayoutFrom(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        Map<DockableBar, Boolean> wasHidden = hiddenStates();
        for (DockableBar bar : bars.values()) {
            String hidden = p.getProperty("bar." + bar.getKey() + ".hidden");
            if (hidden == null) {
                bar.setHidden(bar.getContext().getInitMode() == DockableBarContext.STATE_HIDDEN);
                bar.setAvailable(true);
            } else {
                bar.setHidden(Boolean.parseBoolean(hidden));
                bar.setAvailable(Boolean.parseBoolean(p.getProperty("bar." + bar.getKey() + ".available", "true")));
            }
        }
        layoutLoaded = true;
        doLayout();
        fireVisibilityChanges(wasHidden);
    }

    private Map<DockableBar, Boolean> hiddenStates() {
        Map<DockableBar, Boolean> hidden = new HashMap<>();
        bars.values().forEach(b -> hidden.put(b, b.isHidden()));
        return hidden;
    }

    private void fireVisibilityChanges(Map<DockableBar, Boolean> wasHidden) {
        for (DockableBar bar : new ArrayList<>(bars.values())) {
            Boolean before = wasHidden.get(bar);
            if (before != null && before != bar.isHidden()) {
                bar.fireDockableBarEvent(bar.isHidden() ? DockableBarEvent.DOCKABLE_BAR_HIDDEN : DockableBarEvent.DOCKABLE_BAR_SHOWN);
            }
        }
    }
}
