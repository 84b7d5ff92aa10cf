// Stand-in for com.jidesoft.docking.DockableFrame (JIDE Docking Framework, commercial, no registry serves it): a panel that a DockingManager docks, floats or hides.
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * A titled panel with its own root pane (so it has a content pane and a default button, like an
 * internal frame), identified by its key in a {@link DockingManager}. Components added to the
 * frame itself go to its content pane. Its title bar shows the title, an optional component and a
 * button that hides the frame.
 */
public class DockableFrame extends JPanel implements RootPaneContainer {

    /** Escape in the frame gives the focus back to the workspace */
    public static final int ESCAPE_ACTION_TO_WORKSPACE = 0;
    /** Escape in the frame is left to the frame's components */
    public static final int ESCAPE_ACTION_DO_NOTHING = 1;
    /** Escape in the frame hides it */
    public static final int ESCAPE_ACTION_CLOSE = 2;

    private final DockContext context = new DockContext();
    private final JRootPane rootPane = new JRootPane();
    private final JPanel titleBar = new JPanel(new BorderLayout());
    private final JLabel titleLabel = new JLabel();
    private final JPanel titleBarHolder = new JPanel(new BorderLayout());
    private boolean rootPaneCheckingEnabled;

    private String key;
    private String title;
    private String tabTitle;
    private String sideTitle;
    private Icon frameIcon;
    private JComponent titleBarComponent;
    private DockingManager dockingManager;
    private boolean active;
    private boolean available = true;
    private boolean dockable = true;
    private boolean floatable = true;
    private boolean hidable = true;
    private boolean rearrangable = true;
    private int autohideWidth = 200;
    private int autohideHeight = 200;
    private int defaultEscapeAction = ESCAPE_ACTION_TO_WORKSPACE;

    public DockableFrame() {
        this("", null);
    }

    public DockableFrame(String key) {
        this(key, null);
    }

    public DockableFrame(Icon frameIcon) {
        this("", frameIcon);
    }

    public DockableFrame(String key, Icon frameIcon) {
        super(new BorderLayout());
        this.key = key;
        this.title = key;
        this.frameIcon = frameIcon;

        titleLabel.setText(key);
        titleLabel.setIcon(frameIcon);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        JButton hide = new JButton("\u00d7");
        hide.setMargin(new Insets(0, 4, 0, 4));
        hide.setFocusable(false);
        hide.setBorderPainted(false);
        hide.setContentAreaFilled(false);
        hide.addActionListener(e -> {
            if (dockingManager != null && hidable) {
                dockingManager.hideFrame(getKey());
            }
        });
        titleBarHolder.setOpaque(false);
        titleBar.add(titleLabel, BorderLayout.WEST);
        titleBar.add(titleBarHolder, BorderLayout.CENTER);
        titleBar.add(hide, BorderLayout.EAST);
        titleBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        updateTitleBarColors();

        rootPane.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "dockableFrame.escape");
        rootPane.getActionMap().put("dockableFrame.escape", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                escape();
            }

            @Override
            public boolean isEnabled() {
                return defaultEscapeAction != ESCAPE_ACTION_DO_NOTHING && dockingManager != null;
            }
        });
        super.addImpl(titleBar, BorderLayout.NORTH, -1);
        super.addImpl(rootPane, BorderLayout.CENTER, -1);
        rootPaneCheckingEnabled = true;
    }

    // ---- root pane container: components added to the frame go to its content pane ----

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        if (rootPaneCheckingEnabled) {
            getContentPane().add(comp, constraints, index);
        } else {
            super.addImpl(comp, constraints, index);
        }
    }

    @Override
    public void setLayout(LayoutManager manager) {
        if (rootPaneCheckingEnabled) {
            getContentPane().setLayout(manager);
        } else {
            super.setLayout(manager);
        }
    }

    @Override
    public void remove(Component comp) {
        if (rootPaneCheckingEnabled && comp != rootPane && comp != titleBar) {
            getContentPane().remove(comp);
        } else {
            super.remove(comp);
        }
    }

    @Override
    public JRootPane getRootPane() {
        return rootPane;
    }

    @Override
    public Container getContentPane() {
        return rootPane.getContentPane();
    }

    @Override
    public void setContentPane(Container contentPane) {
        rootPane.setContentPane(contentPane);
        revalidate();
        repaint();
    }

    @Override
    public JLayeredPane getLayeredPane() {
        return rootPane.getLayeredPane();
    }

    @Override
    public void setLayeredPane(JLayeredPane layeredPane) {
        rootPane.setLayeredPane(layeredPane);
    }

    @Override
    public Component getGlassPane() {
        return rootPane.getGlassPane();
    }

    @Override
    public void setGlassPane(Component glassPane) {
        rootPane.setGlassPane(glassPane);
    }

    // ---- identity and titles ----

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        titleLabel.setText(title);
        firePropertyChange("title", old, title);
        if (dockingManager instanceof DefaultDockingManager m) {
            m.frameTitleChanged(this);
        }
    }

    /**
     * @return the title on the frame's tab when it shares a place with other frames; the title
     * when none was set
     */
    public String getTabTitle() {
        return tabTitle == null ? getTitle() : tabTitle;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
        if (dockingManager instanceof DefaultDockingManager m) {
            m.frameTitleChanged(this);
        }
    }

    /**
     * @return the title on the frame's side button; the tab title when none was set
     */
    public String getSideTitle() {
        return sideTitle == null ? getTabTitle() : sideTitle;
    }

    public void setSideTitle(String sideTitle) {
        this.sideTitle = sideTitle;
    }

    public Icon getFrameIcon() {
        return frameIcon;
    }

    public void setFrameIcon(Icon frameIcon) {
        this.frameIcon = frameIcon;
        titleLabel.setIcon(frameIcon);
    }

    /**
     * Puts a component (for instance a tool bar) in the frame's title bar.
     */
    public void setTitleBarComponent(JComponent component) {
        if (titleBarComponent != null) {
            titleBarHolder.remove(titleBarComponent);
        }
        titleBarComponent = component;
        if (component != null) {
            titleBarHolder.add(component, BorderLayout.CENTER);
        }
        titleBar.revalidate();
        titleBar.repaint();
    }

    public JComponent getTitleBarComponent() {
        return titleBarComponent;
    }

    // ---- docking state ----

    public DockContext getContext() {
        return context;
    }

    public DockingManager getDockingManager() {
        return dockingManager;
    }

    public void setDockingManager(DockingManager dockingManager) {
        this.dockingManager = dockingManager;
    }

    public int getInitMode() {
        return context.getInitMode();
    }

    public void setInitMode(int initMode) {
        context.setInitMode(initMode);
    }

    public int getInitSide() {
        return context.getInitSide();
    }

    public void setInitSide(int initSide) {
        context.setInitSide(initSide);
    }

    public int getInitIndex() {
        return context.getInitIndex();
    }

    public void setInitIndex(int initIndex) {
        context.setInitIndex(initIndex);
    }

    public int getDockedWidth() {
        return context.getDockedWidth();
    }

    public void setDockedWidth(int dockedWidth) {
        context.setDockedWidth(dockedWidth);
    }

    public int getDockedHeight() {
        return context.getDockedHeight();
    }

    public void setDockedHeight(int dockedHeight) {
        context.setDockedHeight(dockedHeight);
    }

    public int getAutohideWidth() {
        return autohideWidth;
    }

    public void setAutohideWidth(int autohideWidth) {
        this.autohideWidth = autohideWidth;
    }

    public int getAutohideHeight() {
        return autohideHeight;
    }

    public void setAutohideHeight(int autohideHeight) {
        this.autohideHeight = autohideHeight;
    }

    /**
     * @return the bounds (on the screen) of the frame's window when it floats, or null if none
     * were set
     */
    public Rectangle getUndockedBounds() {
        return context.getUndockedBounds();
    }

    public void setUndockedBounds(Rectangle bounds) {
        context.setUndockedBounds(bounds);
        if (dockingManager instanceof DefaultDockingManager m) {
            m.undockedBoundsChanged(this);
        }
    }

    public boolean isHidden() {
        return context.isHidden();
    }

    public boolean isFloated() {
        return context.isFloated();
    }

    public boolean isDocked() {
        return context.isDocked();
    }

    public boolean isAutohide() {
        return context.isAutohide();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Marks the frame active or not; the docking manager calls it, and the title bar shows it.
     */
    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            updateTitleBarColors();
            firePropertyChange("active", !active, active);
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * @return whether the frame may be docked; one that may not only floats
     */
    public boolean isDockable() {
        return dockable;
    }

    public void setDockable(boolean dockable) {
        this.dockable = dockable;
    }

    public boolean isFloatable() {
        return floatable;
    }

    public void setFloatable(boolean floatable) {
        this.floatable = floatable;
    }

    public boolean isHidable() {
        return hidable;
    }

    public void setHidable(boolean hidable) {
        this.hidable = hidable;
    }

    public boolean isRearrangable() {
        return rearrangable;
    }

    public void setRearrangable(boolean rearrangable) {
        this.rearrangable = rearrangable;
    }

    public int getDefaultEscapeAction() {
        return defaultEscapeAction;
    }

    /**
     * @param action what Escape does in the frame: {@link #ESCAPE_ACTION_TO_WORKSPACE},
     *               {@link #ESCAPE_ACTION_DO_NOTHING} or {@link #ESCAPE_ACTION_CLOSE}
     */
    public void setDefaultEscapeAction(int action) {
        this.defaultEscapeAction = action;
    }

    private void escape() {
        if (defaultEscapeAction == ESCAPE_ACTION_CLOSE && hidable) {
            dockingManager.hideFrame(getKey());
        } else if (defaultEscapeAction == ESCAPE_ACTION_TO_WORKSPACE) {
            Workspace workspace = dockingManager.getWorkspace();
            Component target = workspace == null ? null : DefaultDockingManager.firstFocusable(workspace);
            if (target != null) {
                target.requestFocusInWindow();
            }
        }
    }

    /**
     * Commits the edit in progress in the frame: stops the editing of its tables and takes over the
     * text of its formatted fields. The docking manager calls it before the frame is hidden or
     * loses activation.
     */
    public void commitEdit() {
        commitEdits(getContentPane());
    }

    private static void commitEdits(Component c) {
        if (c instanceof javax.swing.JTable table && table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        } else if (c instanceof javax.swing.JFormattedTextField field && field.isEditValid()) {
            try {
                field.commitEdit();
            } catch (java.text.ParseException ignored) {
                // the field keeps its last valid value
            }
        }
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                commitEdits(child);
            }
        }
    }

    // ---- listeners ----

    public void addDockableFrameListener(DockableFrameListener l) {
        listenerList.add(DockableFrameListener.class, l);
    }

    public void removeDockableFrameListener(DockableFrameListener l) {
        listenerList.remove(DockableFrameListener.class, l);
    }

    public DockableFrameListener[] getDockableFrameListeners() {
        return listenerList.getListeners(DockableFrameListener.class);
    }

    /**
     * Tells the frame's listeners of a change, given by one of the ids of {@link DockableFrameEvent}.
     */
    public void fireDockableFrameEvent(int id) {
        DockableFrameEvent e = new DockableFrameEvent(this, id);
        for (DockableFrameListener l : getDockableFrameListeners()) {
            e.dispatchTo(l);
        }
    }

    private void updateTitleBarColors() {
        Color bg = active ? UIManager.getColor("List.selectionBackground") : UIManager.getColor("Panel.background");
        Color fg = active ? UIManager.getColor("List.selectionForeground") : UIManager.getColor("Label.foreground");
        titleBar.setBackground(bg);
        titleLabel.setForeground(fg);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + key + "]";
    }
}
