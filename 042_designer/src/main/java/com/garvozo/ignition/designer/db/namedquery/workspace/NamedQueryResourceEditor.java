/*
 * Builds the Designer editor for one named query: a header with the resource's sub-path, then a
 * strip of three custom tabs that swap the settings, authoring and testing panels into a shared
 * holder. All three panels edit the same NamedQuery instance. The strip commits and deactivates
 * the outgoing panel before it shows and activates the next one. A save asks every panel to commit
 * into that instance before it is serialized. Choosing a Tab fires a "selected" property change,
 * which the strip's listener turns into clearing the other tabs and swapping panels. The read-only
 * flag lives on the query itself; it blocks commit and disables all three panels.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class NamedQueryResourceEditor extends ResourceEditor<NamedQuery> {
    /**
     * Fired on the tab strip component, not on this editor, with the previous and new sub-editor
     * as old and new values; either may be null.
     */
    public static final String SELECTED_TAB_PROPERTY = "selectedTab";
    public static final String ACTIVE_PROPERTY = "active";
    public static final Font HEADER_LABEL_FONT = new Font(Font.DIALOG, Font.BOLD, 18);

    // The query being edited; this will be fresh from the backing store but not automatically committed.
    private NamedQuery query;

    private NamedQuerySettingsPanel settingsPanel;
    private NamedQueryAuthoringPanel authoringPanel;
    private NamedQueryTestingPanel testingPanel;

    /**
     * All three sub-editors in tab order. Commit and enable-state changes loop over this list, so
     * a new sub-editor must be added here as well as to the tab strip.
     */
    private List<NamedQuerySubEditor> editors;

    /**
     * Content area under the tab strip; showPanel keeps at most one sub-editor in it, at index 0.
     */
    private JPanel holder;

    private FancyQueryTabs tabs;

    /**
     * Fails at once when the base class finds no resource at the given path, so the rest of the
     * editor can assume one exists.
     */
    NamedQueryResourceEditor(TabbedResourceWorkspace workspace, ResourcePath resourceId) {
        super(workspace, resourceId);

        if (getResource() == null) {
            throw new IllegalStateException("Error initializing named query editor");
        }
    }

    @Override
    protected void init(NamedQuery query) {
        // init can run more than once for the same editor, so old children are dropped and every
        // panel is rebuilt around the new query object.
        removeAll();
        setLayout(new BorderLayout());

        this.query = query;
        // The panels must exist before FancyQueryTabs is built, because each Tab stores the panel
        // it shows.
        settingsPanel = new NamedQuerySettingsPanel(query);
        authoringPanel = new NamedQueryAuthoringPanel(workspace(), query, this);
        testingPanel = new NamedQueryTestingPanel(getResourcePath().getPath().toString(), query, context);
        editors = Arrays.asList(settingsPanel, authoringPanel, testingPanel);

        // holder must be created before tabs.setSelected below, which reaches showPanel and adds
        // the first panel to it.
        holder = new JPanel(new BorderLayout());

        String path = getPath();

        JLabel pathLabel = new JLabel(path);
        pathLabel.setFont(HEADER_LABEL_FONT);
        pathLabel.setBorder(new EmptyBorder(10, 5, 10, 0));
        add(pathLabel, BorderLayout.NORTH);

        tabs = new FancyQueryTabs();

        JPanel editorHolder = new JPanel(new BorderLayout());
        editorHolder.add(tabs, BorderLayout.NORTH);
        editorHolder.add(holder, BorderLayout.CENTER);

        // Selecting tab 0 fires that Tab's "selected" change, so the settings panel is placed in
        // holder and its onActivate runs during init.
        tabs.setSelected(0);

        add(editorHolder, BorderLayout.CENTER);

        revalidate();
        repaint();
    }

    /**
     * Stores the flag on the query, which commit checks, and enables the sub-editors only when the
     * query is not read-only.
     */
    public void setNamedQueryReadOnlyState(boolean isReadOnly) {
        query.setReadOnly(isReadOnly);
        updateSubEditorEnabledState(!isReadOnly);
    }


    /**
     * Each sub-editor is cast to JPanel so it can be toggled through the standard setEnabled; a
     * sub-editor that is not a JPanel would throw ClassCastException here.
     */
    protected void updateSubEditorEnabledState(boolean enabled) {
        editors.stream().map(JPanel.class::cast).forEach(p -> p.setEnabled(enabled));
    }

    @Override
    protected NamedQuery deserialize(Resource resource) throws Exception {
        return NamedQuery.fromResource(resource, context.createDeserializer());
    }

    @Override
    protected NamedQuery getObjectForSave() {
        // Each sub-editor writes its own fields into the shared query in tab order, including the
        // panels not currently shown, so the saved object reflects all three.
        for (NamedQuerySubEditor editor : editors) {
            editor.commitChanges(query);
        }

        return query;
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, NamedQuery object) throws Exception {
        NamedQuery.toResource(object).accept(builder);
    }

    private String getPath() {
        return ResourceUtil.subPath(
            context.getProject().getResource(resourcePath)
                .orElse(null));
    }

    private NamedQueryWorkspace workspace() {
        return (NamedQueryWorkspace) workspace;
    }


    /**
     * Scans the three tabs for the selected one. Returns null before init has built the strip, or
     * if no tab is selected.
     */
    public NamedQuerySubEditor getSelectedSubEditor() {
        if (tabs != null) {
            for (int i = 0; i < FancyQueryTabs.tabCount; i++) {
                FancyQueryTabs.Tab tab = tabs.getTabAt(i);
                if (tab.isSelected()) {
                    return ((NamedQuerySubEditor) tab.getEditor());
                }
            }
        }

        return null;
    }

    @Override
    public void commit() {
        // Read-only queries skip the base commit entirely, so edits made on them are not written
        // back.
        if (!query.isReadOnly()) {
            super.commit();
        }
    }


    /**
     * Contract between the tab strip and each panel. commitChanges copies UI state into the given
     * query. onActivate runs each time the panel's tab is chosen, including when the panel already
     * shown is chosen again. onDeactivate runs when another tab replaces the panel.
     */
    public interface NamedQuerySubEditor {
        void commitChanges(NamedQuery query);

        void onActivate();

        void onDeactivate();
    }

    private class FancyQueryTabs extends JPanel {
        /**
         * Fixed number of Tab components. The loops in this class index tabs 0 to 2 with it, so
         * adding a Tab means changing this count.
         */
        static final int tabCount = 3;

        final Color fgSelColor = IgnitionLookAndFeel.Colors.Primary;
        final Color fgUnselColor = IgnitionLookAndFeel.Colors.Base700;

        final Color bgSelColor = IgnitionLookAndFeel.Colors.Background;
        final Color bgUnselColor = IgnitionLookAndFeel.Colors.Base300;

        final Color lineColor = IgnitionLookAndFeel.Colors.Border;
        final Color lineEtchColor = Color.red;

        /**
         * Unselected tabs and fillers draw only a bottom line, which forms a continuous baseline
         * across the strip. The selected tab draws top and sides but no bottom, so it opens into
         * the content below.
         */
        final Border borderUnsel = IgnitionSwingUtilities.compoundBorder(
            new MatteBorder(0, 0, 1, 0, lineColor),
            new EmptyBorder(0, 15, 0, 15));

        final Border borderSel = IgnitionSwingUtilities.compoundBorder(
            new MatteBorder(1, 1, 0, 1, lineColor),
            new EmptyBorder(0, 15, 0, 15));

        FancyQueryTabs() {
            // Two pixels of top inset and no gaps, so tabs and fillers touch edge to edge.
            super(new MigLayout("ins 2 0 0 0, gap 0 0"));

            // A narrow filler before the first tab and a stretching filler after the last carry
            // the baseline border across the full width.
            add(new Filler(), "width 2px, growy");

            // The first tab fixes the row at 32 pixels, and the others grow to match that height.
            add(new Tab("NamedQueryWorkspace.Settings", "settings", settingsPanel), "height 32px, growy");
            add(new Tab("NamedQueryWorkspace.Authoring", "edit", authoringPanel), "growy");
            add(new Tab("NamedQueryWorkspace.Testing", "monitor", testingPanel), "growy");

            add(new Filler(), "pushx, grow");

            setOpaque(true);
            setBackground(bgUnselColor);
            // A 10-pixel bottom band in the selected-tab background separates the strip from the
            // content and matches the selected tab's fill.
            setBorder(new MatteBorder(0, 0, 10, 0, bgSelColor));
        }

        /**
         * Counts only Tab children and skips Fillers. With children [Filler, Tab, Tab, Tab,
         * Filler], index 1 returns child 2. Any index outside 0 to 2 throws.
         */
        private Tab getTabAt(int index) {
            int t = 0;
            for (int i = 0; i < getComponentCount(); i++) {
                if (getComponent(i) instanceof Tab) {
                    if (t == index) {
                        return (Tab) getComponent(i);
                    }
                    t++;
                }
            }
            throw new IllegalArgumentException("No tab: " + index);
        }

        public void setSelected(int index) {
            getTabAt(index).setSelected(true);
        }

        /**
         * The order of steps matters here. The outgoing panel commits its edits into the query and
         * is deactivated before it is removed; then the new panel is added and activated. Choosing
         * the panel already shown only re-activates it and fires no event.
         */
        private void showPanel(JPanel panel) {
            NamedQuerySubEditor oldTab = null;
            NamedQuerySubEditor newTab = null;

            if (holder.getComponentCount() > 0) {
                NamedQuerySubEditor component = ((NamedQuerySubEditor) holder.getComponent(0));
                oldTab = component;

                if (component == panel) {
                    component.onActivate();
                    return;
                }

                component.commitChanges(query);
                component.onDeactivate();
            }

            holder.removeAll();

            if (panel != null) {
                holder.add(panel, BorderLayout.CENTER);
                holder.revalidate();
                holder.repaint();

                ((NamedQuerySubEditor) panel).onActivate();
                newTab = (NamedQuerySubEditor) panel;
            }

            // Old value is null for the very first panel shown, because holder was empty.
            firePropertyChange(SELECTED_TAB_PROPERTY, oldTab, newTab);
        }

        /**
         * Reacts only when a tab becomes selected. Clearing the other tabs fires false events,
         * which this listener ignores, so it does not recurse.
         */
        private final PropertyChangeListener selectionListener = evt -> {
            if (Boolean.TRUE.equals(evt.getNewValue())) {
                for (int i = 0; i < tabCount; i++) {
                    if (evt.getSource() != getTabAt(i))
                        getTabAt(i).setSelected(false);
                }
                // The strip is repainted because separators depend on each neighbour's selection
                // state.
                repaint();
                showPanel(((Tab) evt.getSource()).getEditor());
            }
        };

        private class Filler extends JComponent {
            Filler() {
                setBorder(borderUnsel);
            }
        }

        private class Tab extends AntialiasLabel {
            private final JPanel editor;
            private final Icon selectedIcon;
            private final Icon unselectedIcon;

            /**
             * hover only changes text and icon colour; selected also changes background and
             * border.
             */
            boolean selected = false;
            boolean hover = false;


            Tab(String key, String icon, JPanel editor) {
                super(BundleUtil.i18n(key));
                this.editor = editor;

                setHorizontalAlignment(SwingConstants.CENTER);
                setFont(new Font(Font.DIALOG, Font.BOLD, 13));
                setIconTextGap(8);
                setOpaque(true);

                setBackground(bgUnselColor);
                setForeground(fgUnselColor);
                setBorder(borderUnsel);

                selectedIcon = VectorIcons.get(icon);
                unselectedIcon = VectorIcons.get(icon, IgnitionLookAndFeel.Colors.DisabledForeground);
                setIcon(unselectedIcon);

                addMouseListener(new CommonMouseAdapter() {
                    // Pressing an already selected tab has no effect, because setSelected returns
                    // early when the value is unchanged.
                    protected void onPress(MouseEvent event, Point point, int modifiers) {
                        setSelected(true);
                    }

                    @Override
                    public void mouseEntered(MouseEvent e) {
                        setHover(true);
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        setHover(false);
                    }
                });

                addPropertyChangeListener("selected", selectionListener);
            }

            public JPanel getEditor() {
                return editor;
            }

            /**
             * Position among the tabs, or -1 if not found; paintComponent uses it to find the
             * right-hand neighbour.
             */
            private int indexOf(Tab tab) {
                for (int i = 0; i < tabCount; i++) {
                    if (tab == getTabAt(i)) {
                        return i;
                    }
                }
                return -1;
            }

            private void updateStyle() {
                setBackground(selected ? bgSelColor : bgUnselColor);
                setForeground(selected || hover ? fgSelColor : fgUnselColor);
                setBorder(selected ? borderSel : borderUnsel);
                setIcon(selected || hover ? selectedIcon : unselectedIcon);
            }

            public void setHover(boolean hover) {
                this.hover = hover;
                updateStyle();
            }

            public void setSelected(boolean selected) {
                // The early return keeps the "selected" event from firing unless the value really
                // changes.
                if (this.selected == selected) {
                    return;
                }

                this.selected = selected;
                updateStyle();

                firePropertyChange("selected", !selected, selected);
            }

            public boolean isSelected() {
                return selected;
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                Graphics2D g = (Graphics2D) graphics;

                // Draw a separator between two adjacent unselected tabs
                if (!isSelected()) {
                    // The separator sits on this tab's right edge only when both this tab and the
                    // one to its right are unselected. The last tab, index 2, never draws one
                    // because index 3 is out of range.
                    int nextIndex = indexOf(this) + 1;
                    if (nextIndex < tabCount) {

                        Tab nextTab = getTabAt(nextIndex);

                        if (!nextTab.isSelected()) {
                            // Two one-pixel lines at width-2 and width-1, inset 7 pixels at top
                            // and bottom. On a 32-pixel tab they run from y=7 to y=25.
                            int x = getWidth() - 2;
                            int y1 = 7;
                            int y2 = getHeight() - 7;

                            g.setStroke(DrawingUtilities.THIN_LINE);

                            g.setColor(lineColor);
                            g.drawLine(x, y1, x, y2);

                            g.setColor(lineEtchColor);
                            g.drawLine(x + 1, y1, x + 1, y2);
                        }

                    }

                }
            }
        }
    }


}
