/*
 * A runnable window for exercising the designable workspace on its own. main configures logging,
 * the look and feel, secure random and the resource bundles, then builds the frame. The frame lays
 * out a toolbar, the workspace, a status bar and a grid settings panel, and afterwards, on the
 * event queue, attaches the zoom popup and opens a first panel. The toolbar buttons add labels or
 * sub-panels inside the single selected panel through the container's item delegate. Listeners
 * keep the zoom readout in step with the selected design panel and repaint the interaction layer
 * whenever a grid setting changes.
 */
package com.garvozo.ignition.designer.designable.standalone;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.IGridSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.BasicConfigurator;

public class StandaloneDesigner extends JFrame {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("imaginary-module", "imaginary-type");

    private JPanel statusPanel;

    private JLabel status;

    private JLabel zoomLabel;

    private StandaloneWorkspace workspace;

    private GridSettingsPanel gridSettings;

    public static void main(String[] args) {
        // Sends log4j output to the console through a basic root appender.
        BasicConfigurator.configure();
        IgnitionLookAndFeel.init();

        try {
            // If the secure random source cannot be set up, the stack trace is printed and main
            // returns before any window is built.
            SecureRandomProvider.initialize();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return;
        }

        // The bundles are registered before the frame is built, so any text lookups made while
        // building the UI can resolve.
        BundleUtil.get().addCommonBundle("common");
        BundleUtil.get().addCommonBundle("designer");

        new StandaloneDesigner();
    }

    public StandaloneDesigner() {
        super("Standalone Designer");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1024, 768);

        initComponents();

        setVisible(true);

        // This runs after the constructor has finished and the frame is visible, so workspace and
        // zoomLabel already exist.
        EventQueue.invokeLater(() -> {
            zoomLabel.setComponentPopupMenu(createZoomPopup());
            workspace.addNewPanel();
        });
    }

    private void initComponents() {
        JPanel contents = new JPanel(new BorderLayout());

        status = new JLabel("Test");
        status.setBorder(BorderFactory.createLoweredBevelBorder());

        zoomLabel = new JLabel("---");
        zoomLabel.setBorder(BorderFactory.createLoweredBevelBorder());

        statusPanel = new JPanel(new MigLayout("ins 0"));

        statusPanel.add(status, "grow,push");
        statusPanel.add(zoomLabel);

        gridSettings = new GridSettingsPanel();

        // The workspace writes messages to the status label and reads snapping and grid options
        // from the settings panel.
        workspace = new StandaloneWorkspace(status, gridSettings);
        // Lets the zoom label follow whichever design panel is selected.
        workspace.addDesignableWorkspaceListener(new ZoomListener());

        JPanel toolbar = new JPanel(new FlowLayout());
        toolbar.add(button("New Panel", e -> workspace.addNewPanel()));
        toolbar.add(button("New Object", new ActionListener() {
            // Each button keeps its own counter for naming new items ("Component 1", "Component
            // 2", …). The counter is never reset.
            int index = 1;

            public void actionPerformed(ActionEvent e) {
                DesignableContainer container = workspace.getSelectedContainer();
                JComponent parent = getDropParent();
                // Nothing is added unless a container is selected and exactly one JPanel is
                // selected inside it.
                if (container != null && parent != null) {
                    JLabel comp = new JLabel();
                    comp.setName("Component " + index++);
                    comp.setText("Hello");
                    comp.setHorizontalAlignment(SwingConstants.CENTER);
                    comp.setBackground(Color.WHITE);
                    comp.setOpaque(true);
                    comp.setBorder(BorderFactory.createLineBorder(Color.BLACK));

                    DesignableDelegate delegate = workspace.getItemDelegate(container);
                    // The new label is placed at the parent's origin with a size of 75 by 25. It
                    // goes through the delegate so that bounds, revalidation and repaint are
                    // handled in one place.
                    delegate.addObject(parent, comp, new Rectangle(0, 0, 75, 25));
                }
            }
        }));
        toolbar.add(button("New Container", new ActionListener() {
            int index = 1;

            public void actionPerformed(ActionEvent e) {
                DesignableContainer container = workspace.getSelectedContainer();
                JComponent parent = getDropParent();
                if (container != null && parent != null) {
                    // A null layout lets children keep the exact bounds the delegate gives them.
                    JPanel comp = new JPanel(null);
                    comp.setName("Panel " + index++);
                    comp.setBackground(Color.LIGHT_GRAY);
                    comp.setOpaque(true);
                    comp.setBorder(BorderFactory.createLoweredBevelBorder());

                    DesignableDelegate delegate = workspace.getItemDelegate(container);
                    // New containers start at the parent's origin with a size of 150 by 150.
                    delegate.addObject(parent, comp, new Rectangle(0, 0, 150, 150));
                }
            }
        }));

        contents.add(toolbar, BorderLayout.NORTH);
        contents.add(workspace, BorderLayout.CENTER);
        contents.add(statusPanel, BorderLayout.SOUTH);
        contents.add(gridSettings, BorderLayout.EAST);

        setContentPane(contents);
    }

    private JPopupMenu createZoomPopup() {
        JPopupMenu menu = new JPopupMenu();

        // Each menu entry carries a percentage that is applied to the selected design panel.
        // Choosing an entry does nothing when no panel is selected.
        class ZoomItem extends AbstractAction {
            private int zoomLevel;

            ZoomItem(int zoomLevel) {
                super(zoomLevel + "%");
                this.zoomLevel = zoomLevel;
            }

            public void actionPerformed(ActionEvent e) {
                DesignPanel dp = workspace.getSelectedDesignPanel();
                if (dp != null) {
                    dp.setZoom(zoomLevel);
                }
            }
        }

        menu.add(new ZoomItem(50));
        menu.add(new ZoomItem(75));
        menu.add(new ZoomItem(100));
        menu.add(new ZoomItem(125));
        menu.add(new ZoomItem(150));
        menu.add(new ZoomItem(175));
        menu.add(new ZoomItem(200));

        return menu;
    }

    /**
     * Watches container selection and moves its "zoom" property listener from the previously
     * selected design panel to the new one. This way only the selected panel's zoom changes drive
     * the label.
     */
    private class ZoomListener extends DesignableWorkspaceAdapter implements PropertyChangeListener {

        DesignPanel current;

        @Override
        public void containerSelected(DesignableContainer container) {
            DesignPanel dp = workspace.getSelectedDesignPanel();
            // It reacts only when the selected panel actually changes, so selecting the same panel
            // again does not register the listener a second time.
            if (dp != current) {
                if (current != null) {
                    current.removePropertyChangeListener("zoom", this);
                }
                if (dp != null) {
                    dp.addPropertyChangeListener("zoom", this);
                }

                current = dp;
                update();
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            update();
        }

        private void update() {
            if (current == null) {
                // "---" marks that no design panel is selected.
                zoomLabel.setText("---");
            } else {
                // For example, a zoom of 125 shows as "125%". The "%%" produces a literal percent
                // sign.
                zoomLabel.setText(String.format("%d%%", current.getZoom()));
            }
        }
    }

    /**
     * Returns the only selected item when it is a JPanel. With no selection, several selected
     * items or a non-panel item, it returns null and the add buttons do nothing.
     */
    private JComponent getDropParent() {
        DesignableContainer container = workspace.getSelectedContainer();
        if (container != null) {
            List<JComponent> items = workspace.getSelectedItems();
            if (items.size() == 1 && items.get(0) instanceof JPanel) {
                return items.get(0);
            }
        }

        return null;
    }

    private JButton button(String text, ActionListener action) {
        JButton button = new JButton(text);
        button.addActionListener(action);
        return button;
    }

    /**
     * Serves as the workspace's IGridSettings. The getters read the controls live, so no settings
     * are copied or cached here. Any checkbox or spinner change repaints the selected panel's
     * interaction layer so grids and guides redraw at once.
     */
    private class GridSettingsPanel extends JPanel implements IGridSettings,
            ChangeListener, ItemListener {

        JCheckBox gridVisible;
        JCheckBox guidesVisible;
        JCheckBox gridSnap;
        JCheckBox guidesSnap;
        JSpinner gridMajor;
        JSpinner gridMinor;
        JSpinner nudge;
        JSpinner altNudge;

        GridSettingsPanel() {
            // The first column is a fixed 2px indent, and "skip" moves each control past it so it
            // sits under its header.
            super(new MigLayout("", "[2px!][][]"));

            add(new HeaderLabel("Grid"), "spanx 3, wrap r");
            // By default the grid is hidden and does not snap, while guides are shown and do snap.
            add(gridVisible = checkbox("visible", false), "skip, spanx 2, wrap r");
            add(gridSnap = checkbox("snap", false), "skip, spanx 2, wrap r");
            add(new JLabel("major"), "skip");
            add(gridMajor = spinner(5), "wrap r");
            add(new JLabel("minor"), "skip");
            add(gridMinor = spinner(10), "wrap u");

            add(new HeaderLabel("Guides"), "spanx 3, wrap r");
            add(guidesVisible = checkbox("visible", true), "skip, spanx 2, wrap r");
            add(guidesSnap = checkbox("snap", true), "skip, spanx 2, wrap u");

            add(new HeaderLabel("Nudge"), "spanx 3, wrap r");
            add(new JLabel("normal"), "skip");
            add(nudge = spinner(1), "wrap r");
            add(new JLabel("alt"), "skip");
            add(altNudge = spinner(10));
        }

        public void stateChanged(ChangeEvent e) {
            update();
        }

        public void itemStateChanged(ItemEvent e) {
            update();
        }

        void update() {
            DesignPanel dp = workspace.getSelectedDesignPanel();
            if (dp != null) {
                dp.getInteractionLayer().repaint();
            }
        }

        private JCheckBox checkbox(String text, boolean init) {
            JCheckBox box = new JCheckBox(text, init);
            box.addItemListener(this);
            return box;
        }

        private JSpinner spinner(int value) {
            // Each spinner accepts whole numbers from 0 to 100 in steps of 1.
            JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, 0, 100, 1));
            // The listener is on the model, so both typed values and arrow clicks trigger a
            // repaint.
            spinner.getModel().addChangeListener(this);
            return spinner;
        }

        private int value(JSpinner spinner) {
            return ((Number) spinner.getValue()).intValue();
        }

        public boolean isGridVisible() {
            return gridVisible.isSelected();
        }

        public boolean isGuidesVisible() {
            return guidesVisible.isSelected();
        }

        /**
         * The grid and guide colors are fixed and cannot be changed from this panel.
         */
        public Color getGridMajorColor() {
            return Color.ORANGE;
        }

        public Color getGridMinorColor() {
            return Color.CYAN;
        }

        public Color getGuideColor() {
            return Color.BLUE;
        }

        public int getGridMajorSpacing() {
            return value(gridMajor);
        }

        public int getGridMinorSpacing() {
            return value(gridMinor);
        }

        public boolean isGridSnap() {
            return gridSnap.isSelected();
        }

        public boolean isGuideSnap() {
            return guidesSnap.isSelected();
        }

        public int getNudgeDist() {
            return value(nudge);
        }

        public int getAltNudgeDist() {
            return value(altNudge);
        }
    }
}
