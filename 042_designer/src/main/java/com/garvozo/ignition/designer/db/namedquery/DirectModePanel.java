package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.db.namedquery.components.AbstractQueryPathPanel;
import com.garvozo.ignition.designer.db.namedquery.components.NamedQueryDescriptionPanel;
import com.garvozo.ignition.designer.db.namedquery.components.NamedQueryFallbackPanel;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQueryWorkspace;
import com.garvozo.ignition.designer.gui.ColorMappedSvgIcon;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.NamedQueryPathSelector;
import com.garvozo.ignition.designer.gui.ProjectResourcePathSelector;
import com.garvozo.ignition.designer.gui.ProjectResourcePathValidatedTextField;
import com.garvozo.ignition.designer.gui.UpdateNamedQueryTypeValidated;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Mode panel for selecting a specific named query directly by its path, showing the
 * query's description, parameters, SQL text and fallback settings.
 */
public class DirectModePanel extends AbstractModePanel {

    private final boolean updateQueriesOnly;

    // Query area sizing constants
    private static final int QUERY_LINE_HEIGHT = 20;
    private static final int QUERY_MIN_LINES = 3;
    private static final int QUERY_MAX_LINES = 12;
    private static final int QUERY_CHROME_HEIGHT = 10; // panel insets + header margins

    // UI Components
    private NamedQueryFallbackPanel fallbackPanel;
    private CodeEditor queryArea;
    private NamedQueryDescriptionPanel descriptionPanel;
    private JPanel queryPanel;
    private JPanel paramsPanel; // Store reference to params panel for layout updates

    /**
     * Creates a new DirectModePanel.
     *
     * @param ctx                the designer context
     * @param paramActionButtons optional additional action buttons for the button bar
     * @param updateQueriesOnly  whether only updateQuery resources should be selectable
     */
    public DirectModePanel(DesignerContext ctx, JComponent[] paramActionButtons, boolean updateQueriesOnly) {
        super(ctx, paramActionButtons);
        this.updateQueriesOnly = updateQueriesOnly;
        initComponents();
    }

    private void initComponents() {
        // Query path panel - with a convenient button to popup the query tree popup for selecting a query.
        pathPanel = new NamedQueryPathPanel(context, updateQueriesOnly);

        // Listen for changes to the query path in the query text field.
        pathPanel.addPropertyChangeListener("queryPath", evt -> updateDisplay(getPath()));

        // Description panel for showing query description
        descriptionPanel = new NamedQueryDescriptionPanel();

        paramsPanel = createParamPanel();
        fallbackPanel = new NamedQueryFallbackPanel();

        // Query panel holds the query area and the action buttons.
        queryPanel = createQueryPanel();

        add(pathPanel, "growx, wrap");
        // hidemode 3 lets hidden description and fallback panels take up no space.
        add(descriptionPanel, "hidemode 3, growx, wrap");

        // Parameters are added before the query panel; updateDisplay later replaces this
        // constraint string depending on whether parameters exist.
        add(paramsPanel, "push, grow, wrap");
        add(queryPanel, "growx, wrap");

        add(fallbackPanel, "hidemode 3, wrap, pushx, growx");
    }

    @Override
    protected ParameterChoiceTable createParameterTable() {
        return new ParameterChoiceTable();
    }

    private JPanel createQueryPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0"));
        queryArea = CodeEditorFactory.newSQLEditor();
        // Read-only: the SQL shown here is only a preview of the selected query.
        queryArea.setEditable(false);
        queryArea.setLineHighlight(false);
        queryArea.getPainter().setBackground(IgnitionLookAndFeel.Colors.Base400);
        // A scroll bar policy of 0 is passed straight to the editor; the panel height comes from
        // updateQueryPanelSize instead.
        queryArea.setVerticalScrollBarPolicy(0);
        queryArea.setHorizontalScrollBarPolicy(0);
        queryArea.setBorder(new CompoundBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500, 1),
            new LineBorder(IgnitionLookAndFeel.Colors.Base400, 2)));

        panel.add(HeaderLabel.forKey("NamedQuery.Query"), "wrap");

        // Using minimum height for 3 lines to ensure usable size
        panel.add(queryArea, "gapleft 2px, gapright 10px, hmin 60, push, grow, wrap");
        return panel;
    }

    /**
     * Updates the query panel height based on the query text line count.
     * Constrains to between MIN_LINES and MAX_LINES.
     */
    private void updateQueryPanelSize(String queryText) {
        // A null or empty query counts as one line, which the clamp below then raises to
        // QUERY_MIN_LINES.
        int lineCount = 1;
        if (queryText != null && !queryText.isEmpty()) {
            // Count newlines and add 1 for the first line
            lineCount = queryText.split("\n", -1).length;
        }

        // Constrain to min/max bounds
        int clampedLines = Math.max(QUERY_MIN_LINES, Math.min(QUERY_MAX_LINES, lineCount));
        // Worked example: a 5-line query gives 5 * 20 + 10 + 17 = 127 px, a 1-line query is raised
        // to 3 lines for 87 px, and 20 or more lines stop at 12 lines for 267 px.
        int panelHeight = (clampedLines * QUERY_LINE_HEIGHT) + QUERY_CHROME_HEIGHT + 17; // +17 for header

        // Safe - we're always working with MigLayout
        MigLayout layout = (MigLayout) getLayout();
        // Pass wrap explicitly since these constraints replace the original ones
        layout.setComponentConstraints(queryPanel, "growx, h " + panelHeight + "!, wrap");
    }

    @Override
    public void updateDisplay(String queryPath) {
        NamedQuery query = getQueryFromPath(queryPath);
        paramTable.update(queryPath, query);

        // Update the query area - only if changed to avoid unnecessary UI updates
        if (query == null || query.getQuery() == null || !query.getQuery().equals(queryArea.getText())) {
            // When the query exists but its text is null, setText gets null, unlike the "" used
            // for a missing query.
            queryArea.setText(query == null ? "" : query.getQuery());
            // Scroll to top after setting text
            queryArea.setCaretPosition(0);
        }

        // Update panels based on query properties
        fallbackPanel.updateDisplay(query);
        descriptionPanel.updateDisplay(query);

        // Update visibility of parameter components based on whether there are parameters.
        if (hasParameters()) {
            noParams.setVisible(false);
            paramScrollPane.setVisible(true);
            buttonBar.setVisible(true);
        } else {
            // With no path the message says no query is chosen; with a path but no rows it says
            // the query takes no parameters.
            if (hasQuery(queryPath)) {
                noParams.setText(BundleUtil.i18n("NamedQuery.Parameters.None"));
                noParams.setToolTipText(BundleUtil.i18n("NamedQuery.Parameters.None.Tooltip"));
            } else {
                noParams.setText(BundleUtil.i18n("NamedQuery.Query.None"));
                noParams.setToolTipText(BundleUtil.i18n("NamedQuery.Query.None.Tooltip"));
            }
            noParams.setVisible(true);
            paramScrollPane.setVisible(false);
            buttonBar.setVisible(false);
        }

        // Dynamically adjust layout to push parameters panel when no parameters are present
        MigLayout layout = (MigLayout) getLayout();
        // With parameters the table gets a fixed 200 px share and takes the spare space; without
        // them it only grows sideways so the query panel sits just under the message.
        if (hasParameters()) {
            layout.setComponentConstraints(paramsPanel, "h 200, push, grow, wrap");
        } else {
            layout.setComponentConstraints(paramsPanel, "pushx, growx, wrap");
        }

        // Update query panel size based on line count
        updateQueryPanelSize(query == null ? "" : query.getQuery());

        // Changed layout constraints take effect only after revalidate, so both calls are needed
        // after every update.
        revalidate();
        repaint();
    }

    private NamedQuery getQueryFromPath(String path) {
        if (!StringUtils.isEmpty(path)) {
            return resolveQueryByPath(path);
        }
        else {
            return null;
        }
    }

    /**
     * Gets a NamedQuery by its ProjectResourcePath
     *
     * @param path the resource path of the query to resolve
     * @return the resolved NamedQuery, or null if not found
     */
    private NamedQuery resolveQueryByPath(String path) {
        // An empty path or a missing project gives null, the same as no match.
        if (!StringUtils.isEmpty(path) && context.getProject() != null) {
            List<Resource> resources = context.getProject().getResourcesOfType(NamedQuery.RESOURCE_TYPE);
            if (!resources.isEmpty()) {

                for (Resource r : resources) {
                    String resourcePath = ResourceUtil.subPath(r);
                    // Paths match ignoring case, and the first match that deserializes wins.
                    if (StringUtils.equalsIgnoreCase(path, resourcePath)) {
                        try {
                            // A resource that fails to deserialize is skipped so a later one with
                            // the same path can still match; if none succeeds the result is null.
                            return NamedQuery.fromResource(r, context.createDeserializer());
                        } catch (Exception e) {
                            // Just check them all.
                            // there's a chance the query resource cannot be deserialized.
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    private boolean hasParameters() {
        return paramTable.getRowCount() > 0;
    }

    private boolean hasQuery(String path) {
        // True for any non-empty path, even one that resolves to no query.
        return paramTable != null && !StringUtils.isEmpty(path);
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        super.addChangeListener(l);
        // Listeners are also put on the fallback panel, so editing fallback settings raises a
        // change just like editing the table.
        fallbackPanel.addChangeListener(l);
    }

    /**
     * Panel for selecting a query path.
     */
    private static class NamedQueryPathPanel extends AbstractQueryPathPanel {

        private final ValidatedTextField pathField;
        private final ProjectResourcePathSelector pathButton;

        NamedQueryPathPanel(DesignerContext context, boolean updateQueriesOnly) {
            super(context);

            // Text field for path text to the named query.
            if (updateQueriesOnly) {
                pathField = new UpdateNamedQueryTypeValidated(this.context, new JTextField(30),
                    NamedQuery.RESOURCE_TYPE, "NamedQuery.Query.NotFound", "NamedQuery.Query.UpdateOnly");
            } else {
                pathField = new ProjectResourcePathValidatedTextField(this.context, new JTextField(30),
                    NamedQuery.RESOURCE_TYPE, "NamedQuery.Query.NotFound");
            }
            // Checks the starting field text once so the validation state is right before any
            // edits.
            pathField.reevaluate();

            pathField.getField().getDocument().addDocumentListener(new CatchAllListener() {
                @Override
                protected void onChange() {
                    // Every edit to the field fires "queryPath", which the owning panel uses to
                    // rebuild its display; the old value is null so the event is never dropped as
                    // unchanged.
                    firePropertyChange("queryPath", null, pathField.getField().getText());
                }
            });

            pathButton = new NamedQueryPathSelector(context, TextlikeComponent.of(pathField.getField()),
                    updateQueriesOnly);
            pathButton.setRenderer(new QueryResourceRenderer());

            add(pathField, "gapleft 2px, push, growx");
            add(pathButton);
        }

        @Override
        public String getPathText() {
            return pathField != null ? pathField.getField().getText() : "";
        }

        @Override
        public void setPathText(String pathText) {
            if (pathField != null) {
                pathField.getField().setText(pathText);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (pathField != null) {
                pathField.setEnabled(enabled);
            }
            if (pathButton != null) {
                pathButton.setEnabled(enabled);
            }
        }


        private static class QueryResourceRenderer extends DefaultTreeCellRenderer {
            private static final Icon rootIcon = IconUtil.getRootIconScaled(
                    NamedQueryWorkspace.class, "nav/named-query-root.png", 16);
            private static final Icon rootSelected = IconUtil.getRootIconScaled(
                    NamedQueryWorkspace.class, "nav/named-query-root-selected.png", 16);
            private static final Icon folderIcon = IconUtil.getRootIconScaled(
                    NamedQueryWorkspace.class, "nav/folder-closed.png", 16);
            private static final Icon folderSelected = IconUtil.getRootIconScaled(
                    NamedQueryWorkspace.class, "nav/folder-closed-selected.png", 16);
            private static final Icon queryIcon = IconUtil.getRootIconScaled(
                    NamedQueryWorkspace.class, "nav/named-query.png", 16);
            private static final Icon querySelected = IconUtil.getRootIconScaled(
                    NamedQueryWorkspace.class, "nav/named-query-selected.png", 16);
            private static final Icon disabledIcon = SvgIconUtil.getIcon("named-query-disabled");
            private static final Icon disabledIconSelected = ColorMappedSvgIcon.Creator.replacingAllWith(
                    "named-query-disabled", IgnitionLookAndFeel.Colors.Base100.getRGB());

            @Override
            public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel,
                                                          final boolean expanded, final boolean leaf, final int row,
                                                          final boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                final TreeNode node = (TreeNode) value;
                // The node with no parent is the tree root and gets a fixed label.
                if (node.getParent() == null) {
                    setIcon(sel ? rootSelected : rootIcon);
                    setText("Named Queries");
                } else if (node.isLeaf()) {
                    // If this particular query is disabled, replace icon with disabled icon.
                    if (((NamedQueryPathSelector.QueryPathNode)node).isEnabled) {
                        setIcon(sel ? querySelected : queryIcon);
                    } else {
                        setIcon(sel ? disabledIconSelected : disabledIcon);
                    }
                } else {
                    setIcon(sel ? folderSelected : folderIcon);
                }
                return this;
            }
        }

        public void setAutomationNames(String prop) {
            pathField.setName(prop + "-pathfield");
            pathField.getField().setName(prop + "-pathfield-textfield");
            pathButton.setName(prop + "-pathbutton");
        }
    }


    public void setAutomationNames(String prop) {

        setName(prop);
        pathPanel.setName(prop + "-pathpanel");

        // Only the direct-mode path panel has child components to name.
        if (pathPanel instanceof NamedQueryPathPanel) {
            ((NamedQueryPathPanel) pathPanel).setAutomationNames(prop + "-pathpanel");
        }
    }
}
