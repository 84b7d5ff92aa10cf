/*
 * Provides the Designer editor for a named-query resource: a header showing the resource path
 * above a row of three tabs (settings, authoring, testing), with the selected tab's panel shown in
 * a holder underneath. All three sub-editors share one NamedQuery instance. Switching tabs commits
 * the outgoing panel's edits into it before the incoming panel is activated, and saving commits
 * every panel in turn. When the underlying resource changes, it is deserialized again into a new
 * NamedQuery that is pushed into every panel, and the header path is refreshed.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.designer.gui.IconUtil;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class NamedQueryResourceEditor extends ResourceEditor<NamedQuery> {
    public static final String SELECTED_TAB_PROPERTY = "selectedTab";
    public static final String ACTIVE_PROPERTY = "active";
    /**
     * Used only for the resource-path header label; the tab labels build their own 13-point font.
     */
    public static final Font HEADER_LABEL_FONT = new Font("Dialog", Font.BOLD, 18);

    /**
     * Shared model object that every sub-editor commits into. It is replaced wholesale whenever
     * updateEditorTabs deserializes a new copy.
     */
    private NamedQuery query;
    private NamedQuerySettingsPanel settingsPanel;
    private NamedQueryAuthoringPanel authoringPanel;
    private NamedQueryTestingPanel testingPanel;
    /**
     * List order (settings, authoring, testing) is the order in which getObjectForSave commits the
     * panels.
     */
    private List<NamedQuerySubEditor> editors;
    /**
     * Holds at most one sub-editor panel at a time. showPanel relies on index 0 being the
     * currently shown one.
     */
    private JPanel holder;
    private JLabel pathLabel;
    private FancyQueryTabs tabs;

    NamedQueryResourceEditor(TabbedResourceWorkspace workspace, ResourcePath resourceId) {
        super(workspace, resourceId);
    }

    @Override
    protected void init(NamedQuery query) {
        // Clears any previous children so a repeated init rebuilds the layout instead of stacking
        // a second header and tab row.
        removeAll();
        setLayout(new BorderLayout());

        this.query = query;

        settingsPanel = new NamedQuerySettingsPanel(workspace(), query);
        authoringPanel = new NamedQueryAuthoringPanel(workspace(), query, this);
        testingPanel = new NamedQueryTestingPanel(query);

        editors = new ArrayList<>();
        editors.addAll(Arrays.asList(settingsPanel, authoringPanel, testingPanel));

        // Must exist before tabs.setSelected(0) runs, because selecting a tab synchronously calls
        // showPanel, which adds the panel to this holder.
        holder = new JPanel(new BorderLayout());
        final String path = getPath();
        pathLabel = new JLabel(path);
        pathLabel.setFont(HEADER_LABEL_FONT);
        pathLabel.setBorder(new EmptyBorder(10, 5, 10, 0));
        add(pathLabel, BorderLayout.NORTH);

        tabs = new FancyQueryTabs();
        JPanel editorHolder = new JPanel(new BorderLayout());
        editorHolder.add(tabs, BorderLayout.NORTH);
        editorHolder.add(holder, BorderLayout.CENTER);

        // Selecting index 0 fires the tab's "selected" event; selectionListener then deselects the
        // others and shows the settings panel. The holder is empty at this point, so no commit
        // happens and the old value in the tab-change event is null.
        tabs.setSelected(0);

        add(editorHolder, BorderLayout.CENTER);

        revalidate();
        repaint();
    }

    @Override
    protected NamedQuery getObjectForSave() {
        // Each panel writes its own part into the same query object, so a later panel overwrites
        // any field an earlier one also sets.
        for (NamedQuerySubEditor editor : editors) {
            editor.commitChanges(query);
        }
        return query;
    }

    @Override
    public void updateResource(final ProjectResource resource) {
        // Runs the base update first, then reloads every sub-editor and relabels the header from
        // the new resource.
        super.updateResource(resource);
        updateEditorTabs(resource);
        updateQueryPath();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Internals
    // /////////////////////////////////////////////////////////////////////////

    void updateQueryPath() {
        // pathLabel is null until init has run, so calls made earlier are ignored.
        if (pathLabel != null) {
            pathLabel.setText(getPath());
        }
    }

    private String getPath() {
        // Looks up the current project's copy of the resource and passes null to subPath if it is
        // absent.
        return ResourceUtil.subPath(workspace.getContext().getProject().getResource(resourcePath).orElse(null));
    }

    // if the resource in the designerModel changed, we need to update all of our editor tabs, not just a single one.
    void updateEditorTabs(ProjectResource projectResource) {
        try {
            XMLDeserializer deserializer = workspace.getContext().createDeserializer();
            DeserializationContext projectData = deserializer.deserialize(projectResource.getData());
            // Takes the first root object of the deserialized data as the query. query is only
            // reassigned after deserialization succeeds, so on a SerializationException the panels
            // keep their previous state and only an error dialog is shown.
            query = (NamedQuery) projectData.getRootObjects().get(0);

            settingsPanel.updatePanel(query);
            authoringPanel.updatePanel(query);
            testingPanel.updatePanel(query);
        } catch (SerializationException ex) {
            ErrorUtil.showError(BundleUtil.i18n("NamedQueryWorkspace.SerializationException"), ex);
        }
    }

    private NamedQueryWorkspace workspace() {
        // Narrowing cast; this editor needs the named-query workspace for its settings and
        // authoring panels.
        return (NamedQueryWorkspace) workspace;
    }

    /**
     * Returns null before init has built the tabs, or if no tab is selected. The cast assumes each
     * tab's editor panel implements NamedQuerySubEditor.
     */
    public NamedQuerySubEditor getSelectedSubEditor() {
        if (tabs != null) {
            for (int i = 0; i < FancyQueryTabs.tabCount; i++) {
                FancyQueryTabs.Tab tab = tabs.getTabAt(i);
                if (tab.isSelected()) {
                    return (NamedQuerySubEditor) tab.getEditor();
                }
            }
        }
        return null;
    }

    /**
     * Contract for each tab's panel. commitChanges copies edits into the shared query, and
     * onActivate and onDeactivate bracket the time the panel is shown.
     */
    public interface NamedQuerySubEditor {
        void commitChanges(NamedQuery query);
        void onActivate();
        void onDeactivate();
    }

    private class FancyQueryTabs extends JPanel {
        /**
         * Must match the three Tab components added in the constructor. getTabAt throws for any
         * index at or above this.
         */
        final static int tabCount = 3;
        final Color fgSelColor = IgnitionLookAndFeel.Colors.Primary;
        final Color fgUnselColor = IgnitionLookAndFeel.Colors.Base700;
        final Color bgSelColor = IgnitionLookAndFeel.Colors.Background;
        final Color bgUnselColor = IgnitionLookAndFeel.Colors.Base300;
        final Color lineColor = IgnitionLookAndFeel.Colors.Border;
        final Color lineEtchColor = Color.red;
        /**
         * Unselected tabs and the fillers draw a one-pixel bottom line. The selected tab instead
         * draws top, left and right lines with no bottom, so it reads as open onto the panel
         * below.
         */
        final Border borderUnsel =
            IgnitionSwingUtilities.compoundBorder(new MatteBorder(0, 0, 1, 0, lineColor),
                new EmptyBorder(0, 15, 0, 15));
        final Border borderSel =
            IgnitionSwingUtilities.compoundBorder(new MatteBorder(1, 1, 0, 1, lineColor),
                new EmptyBorder(0, 15, 0, 15));

        FancyQueryTabs() {
            super(new MigLayout("ins 2 0 0 0, gap 0 0"));

            // The row's components are Filler, three Tabs, then Filler. Tab indices therefore
            // count only Tab components, not raw component positions.
            add(new Filler(), "width 2px, growy");
            add(new Tab("NamedQueryWorkspace.Settings", "settings.png", "settings-disabled.png", settingsPanel),
                "height 32px, growy");
            add(new Tab("NamedQueryWorkspace.Authoring", "authoring.png", "authoring-disabled.png", authoringPanel),
                "growy");
            add(new Tab("NamedQueryWorkspace.Testing", "testing.png", "testing-disabled.png", testingPanel), "growy");
            add(new Filler(), "pushx, grow");

            setOpaque(true);
            setBackground(bgUnselColor);
            // Adds a 10-pixel strip in the selected-tab background colour below the tab row.
            setBorder(new MatteBorder(0, 0, 10, 0, bgSelColor));
        }

        /**
         * Counts only Tab components. For example, index 1 skips the leading Filler at component
         * 0, passes the settings tab at component 1 (t becomes 1) and returns the authoring tab at
         * component 2.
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
         * Fires SELECTED_TAB_PROPERTY on this tab row, not on the enclosing editor.
         */
        private void showPanel(JPanel panel) {
            NamedQuerySubEditor oldTab = null;
            NamedQuerySubEditor newTab = null;
            if (holder.getComponentCount() > 0) {
                NamedQuerySubEditor component = (NamedQuerySubEditor) holder.getComponent(0);
                oldTab = component;

                // Re-showing the panel already in the holder only calls onActivate again: nothing
                // is committed and no tab-change event fires.
                if (component == panel) {
                    component.onActivate();
                    return;
                }

                // The outgoing panel's edits are committed before it is removed, so the shared
                // query already holds them when the new panel activates.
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

            firePropertyChange(SELECTED_TAB_PROPERTY, oldTab, newTab);
        }

        /**
         * Field initializers run before the constructor body, so this listener already exists when
         * each Tab registers it. Only a change to true is handled; the false events fired while
         * deselecting the other tabs pass through it without effect.
         */
        private PropertyChangeListener selectionListener = evt -> {
            if (Boolean.TRUE.equals(evt.getNewValue())) {
                for (int i = 0; i < tabCount; i++) {
                    // Deselecting the previously selected tab restyles it, making sure exactly one
                    // tab stays selected.
                    if (evt.getSource() != getTabAt(i)) {
                        getTabAt(i).setSelected(false);
                    }
                }

                repaint();
                showPanel(((Tab) evt.getSource()).getEditor());
            }
        };

        private class Tab extends AntialiasLabel {
            /**
             * selected drives both the styling and the selection event. hover only changes the
             * styling.
             */
            boolean selected = false;
            boolean hover = false;
            private final JPanel editor;
            private final Icon selectedIcon;
            private final Icon unselectedIcon;

            Tab(String key, String selectedIconPath, String dimmedIconPath, JPanel editor) {
                super(BundleUtil.i18n(key));

                this.editor = editor;
                setHorizontalAlignment(CENTER);
                setFont(new Font("Dialog", Font.BOLD, 13));
                setIconTextGap(8);
                setOpaque(true);
                setBackground(bgUnselColor);
                setForeground(fgUnselColor);
                setBorder(borderUnsel);
                selectedIcon = IconUtil.scaleIcon(IconUtil.getRootIcon(selectedIconPath), 16, 1.0f);
                unselectedIcon = IconUtil.scaleIcon(IconUtil.getRootIcon(dimmedIconPath), 16, 1.0f);
                setIcon(unselectedIcon);

                addMouseListener(new CommonMouseAdapter() {
                    @Override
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
                // Every tab shares the enclosing row's listener, which coordinates exclusive
                // selection across the three.
                addPropertyChangeListener("selected", selectionListener);
            }

            public JPanel getEditor() {
                return editor;
            }

            /**
             * Returns -1 if the tab is not among the first tabCount tabs.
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
                // Hover borrows the selected foreground colour and icon but keeps the unselected
                // background and border, so it highlights without looking selected.
                setForeground((selected || hover) ? fgSelColor : fgUnselColor);
                setBorder(selected ? borderSel : borderUnsel);
                setIcon((selected || hover) ? selectedIcon : unselectedIcon);
            }

            public void setHover(boolean hover) {
                this.hover = hover;
                updateStyle();
            }

            public void setSelected(boolean selected) {
                // Skips repeated selection, so pressing an already selected tab fires nothing and
                // does not re-show its panel.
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
                // A separator is drawn at the right edge only when this tab and the next are both
                // unselected, because the selected tab's own border already marks its sides. For
                // example, with settings selected, only authoring draws one (between authoring and
                // testing); with authoring selected, none are drawn.
                if (!isSelected()) {
                    int nextIndex = indexOf(this) + 1;
                    if (nextIndex < tabCount) {
                        Tab nextTab = getTabAt(nextIndex);
                        if (!nextTab.isSelected()) {
                            // The separator is two pixels in from the right edge and inset 7
                            // pixels top and bottom. A second line in lineEtchColor sits one pixel
                            // to its right.
                            int x = getWidth() - 2;
                            int y1 = 0 + 7;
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

        private class Filler extends JComponent {
            Filler() {
                // Carries the same bottom line as an unselected tab, so the underline runs the
                // full width of the row on both sides of the tabs.
                setBorder(borderUnsel);
            }
        }
    }
}
