/*
 * Swing panel for picking a named query by path and previewing it: its fallback, description,
 * parameter table with per-row action buttons, and read-only SQL. Each "queryPath" change from the
 * path panel runs updateDisplay, which resolves the path against the project's named-query
 * resources and refreshes every child, then resizes the parameter area. Changes from the table,
 * the fallback panel and any path-panel property are re-fired to this panel's own ChangeListeners.
 * The action buttons are enabled only while a table row is selected.
 */
package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.db.namedquery.components.NamedQueryDescriptionPanel;
import com.garvozo.ignition.designer.db.namedquery.components.NamedQueryFallbackPanel;
import com.garvozo.ignition.designer.db.namedquery.components.NamedQueryPathPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * A panel that stacks vertically:
 *
 * [query path][fallback][optional extra component]
 * [description]
 * [param table      ][ action buttons ]
 * [SQL]
 *
 */
public class NamedQueryChoicePanel extends JPanel {
    private final DesignerContext context;

    /**
     * May be null, in which case no buttons are shown; the two-argument constructor passes an
     * empty array instead, so the button bar is still created and laid out.
     */
    private JButton[] paramActionButtons;
    private NamedQueryPathPanel pathPanel;

    private ParameterChoiceTable paramTable;
    private NamedQueryFallbackPanel fallbackPanel;
    private CodeEditor queryArea;
    private JLabel noParams;
    private JScrollPane paramScrollPane;
    private NamedQueryDescriptionPanel descriptionPanel;
    private JPanel paramsPanel;
    private JPanel buttonBar;
    private JideSplitPane splitPanel;

    public NamedQueryChoicePanel(DesignerContext designerContext, boolean updateQueriesOnly) {
        this(designerContext, new JButton[0], updateQueriesOnly);
    }

    public NamedQueryChoicePanel(DesignerContext designerContext, JButton[] buttons, boolean updateQueriesOnly) {
        super(new MigLayout("ins 0"));
        this.context = designerContext;
        // Must be assigned before initComponents, because createParamPanel reads it to fill the
        // button bar.
        this.paramActionButtons = buttons;

        initComponents(updateQueriesOnly);
    }

    public void setButtons(JButton[] buttons) {
        this.paramActionButtons = buttons;

        // Replacement buttons start disabled and are only re-enabled by the next change in table
        // selection, even if a row is already selected.
        buttonBar.removeAll();
        if (paramActionButtons != null) {
            for (JButton actionButton : paramActionButtons) {
                buttonBar.add(actionButton, "wrap");
                actionButton.setEnabled(false);
            }
        }
    }

    /**
     * Build order matters: updateDisplay, called near the end, needs the table, label, scroll
     * pane, button bar and split pane to exist. The overridable factory methods run here from the
     * constructor, before any subclass fields are initialised.
     */
    private void initComponents(boolean updateQueriesOnly) {
        descriptionPanel = new NamedQueryDescriptionPanel();
        paramsPanel = createParamPanel();
        pathPanel = new NamedQueryPathPanel(context, updateQueriesOnly);
        fallbackPanel = new NamedQueryFallbackPanel();

        // This listener is what keeps the SQL, table, fallback and description in step with the
        // typed or chosen path.
        pathPanel.addPropertyChangeListener("queryPath", evt -> updateDisplay());

        splitPanel = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        splitPanel.add(paramsPanel, "flexible");
        splitPanel.add(createQueryPanel(), "fixhmin 50");
        splitPanel.setShowGripper(false);
        splitPanel.setOneTouchExpandable(false);

        // Add in a 3rd column in the top row if a subclass provides one
        Optional<JComponent> extra = createExtraTopRowComponent();
        // MigLayout's "split N" puts N components into one cell, so the extra component joins path
        // and fallback on the first row.
        int cols = extra.isPresent() ? 3 : 2;

        // Path and Fallback share row 1
        add(pathPanel, "split " + cols);
        add(fallbackPanel);

        extra.ifPresent(this::add);

        // Description is optional.
        add(descriptionPanel, "newline, hidemode 3, growx");

        add(splitPanel, "newline, push, grow");
        updateDisplay();

        initListeners();
    }

    protected Optional<JComponent> createExtraTopRowComponent() {
        return Optional.empty();
    }

    private void initListeners() {
        // One shared listener turns every child change into a ChangeEvent with this panel as its
        // source.
        ChangeListener changeListener = e -> fireStateChanged();
        paramTable.addChangeListener(changeListener);
        fallbackPanel.addChangeListener(changeListener);
        pathPanel.addPropertyChangeListener(evt -> fireStateChanged());
    }

    private JPanel createParamPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0, fillx"));

        paramTable = createParameterTable();
        paramTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With single selection, the buttons are enabled exactly when a row is selected, and
        // disabled again when the selection clears.
        paramTable.getSelectionModel().addListSelectionListener(e -> {
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();

            if (paramActionButtons != null) {
                for (JButton actionButton : paramActionButtons) {
                    actionButton.setEnabled(!lsm.isSelectionEmpty());
                }
            }
        });

        // Adds 5 pixels to whatever row height the table reports.
        paramTable.setRowHeight(paramTable.getRowHeight() + 5);
        paramScrollPane = new JideScrollPane(paramTable);
        noParams = new JLabel(BundleUtil.i18n("NamedQuery.Query.None"));
        noParams.setToolTipText(BundleUtil.i18n("NamedQuery.Query.None.Tooltip"));
        HeaderLabel headerLabel = HeaderLabel.forKey("NamedQuery.Parameters");

        panel.add(headerLabel, "wrap");
        // "hidemode 3" lets the hidden one of the label and scroll pane take no space, since
        // updateDisplay shows exactly one of them.
        panel.add(noParams, "gapleft 2px, top, hmin 15px, hidemode 3");
        panel.add(paramScrollPane, "gapleft 2px, hmin 80px, top, push, grow, gp 150, hidemode 3");
        buttonBar = new JPanel(new MigLayout("ins 0, wrap 1"));

        if (paramActionButtons != null) {
            for (JButton actionButton : paramActionButtons) {
                buttonBar.add(actionButton);
                actionButton.setEnabled(false);
            }

            // The bar is added to the layout only when the array given at construction is
            // non-null.
            panel.add(buttonBar, "growy, top");
        }

        return panel;
    }

    /**
     * Subclasses may return a specialised table; this is called from the constructor.
     */
    protected ParameterChoiceTable createParameterTable() {
        return new ParameterChoiceTable();
    }

    private JPanel createQueryPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0"));

        queryArea = CodeEditorFactory.newSQLEditor();
        queryArea.setEditable(false);
        queryArea.setLineHighlight(false);
        queryArea.getPainter().setBackground(IgnitionLookAndFeel.Colors.Base400);
        queryArea.setVerticalScrollBarPolicy(0);
        queryArea.setHorizontalScrollBarPolicy(0);
        queryArea.setBorder(new CompoundBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500, 1),
                new LineBorder(IgnitionLookAndFeel.Colors.Base400, 2)));

        panel.add(HeaderLabel.forKey("NamedQuery.Query"), "wrap");
        panel.add(queryArea, "gapleft 2px, gapright 10px, hmin 60, push, grow, wrap");
        return panel;
    }

    public void setComponentsEnabled(boolean enabled) {
        pathPanel.setEnabled(enabled);
        paramTable.setEnabled(enabled);
    }

    /**
     * Update the components and layout to reflect the currently selected query.
     */
    private void updateDisplay() {
        final int maxParamRows = 5;
        String queryPath = pathPanel.getPathText();

        NamedQuery query = getQueryFromPath(queryPath);
        paramTable.update(query);

        // The text is replaced only when it differs, so the caret and scroll position are reset to
        // the top only for a new query; a null query always clears the editor.
        if (query == null || query.getQuery() == null || !query.getQuery().equals(queryArea.getText())) {
            queryArea.setText(query == null ? "" : query.getQuery());
            queryArea.setCaretPosition(0);
        }

        fallbackPanel.updateDisplay(query);
        descriptionPanel.updateDisplay(query);

        // hasParameters needs both a non-empty path and at least one table row.
        if (hasParameters()) {
            noParams.setVisible(false);
            paramScrollPane.setVisible(true);
            buttonBar.setVisible(true);
        } else {
            // Non-empty path text counts as a query even when no resource matched it, so a
            // mistyped path shows the "no parameters" message rather than "no query".
            if (hasQuery()) {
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

        if (paramScrollPane.isVisible()) {
            int prefWidth = Math.max(paramTable.getPreferredSize().width, paramTable.getSize().width);
            // The height is sized for at most 5 rows; more rows scroll inside the pane.
            int rows = Math.min(maxParamRows, paramTable.getRowCount());

            int headerHeight = 17;
            // One extra row height plus a 17 px header: with a row height of 21 and 3 rows, 21 ×
            // (1 + 3) + 17 = 101.
            int prefHeight = paramTable.getRowHeight() * (1 + rows) + headerHeight;
            // Small results are raised to 65: a row height of 20 with 1 row gives 20 × 2 + 17 =
            // 57, which becomes 65.
            prefHeight = prefHeight < 60 ? 65 : prefHeight;
            paramScrollPane.setPreferredSize(new Dimension(prefWidth, prefHeight));
            // Putting the divider at the computed height gives the parameter area exactly that
            // much room above the SQL editor.
            splitPanel.setDividerLocation(0, prefHeight);
            splitPanel.setPreferredSize(new Dimension(prefWidth, prefHeight));
            setPreferredSize(getPreferredSize());
        } else {
            paramsPanel.setPreferredSize(noParams.getPreferredSize());
            splitPanel.setPreferredSize(
                    new Dimension(paramsPanel.getPreferredSize().width, noParams.getPreferredSize().height));
            // getHeight is the label's laid-out height, which is 0 before the panel has been laid
            // out.
            splitPanel.setDividerLocation(0, noParams.getHeight());
        }
    }

    /**
     * The match is case-insensitive against each resource's sub-path. A matching resource that
     * fails to deserialise is skipped and the search goes on. An empty path or no usable match
     * returns null.
     */
    private NamedQuery getQueryFromPath(String path) {
        if (!StringUtils.isEmpty(path)) {
            List<Resource> resources = context.getProject().getResourcesOfType(NamedQuery.RESOURCE_TYPE);

            if (!resources.isEmpty()) {
                for (Resource r : resources) {
                    String resourcePath = ResourceUtil.subPath(r);

                    if (StringUtils.equalsIgnoreCase(path, resourcePath)) {
                        try {
                            return NamedQuery.fromResource(r, context.createDeserializer());
                        } catch (Exception ignored) {}
                    }
                }
            }
        }

        return null;
    }

    public ParameterChoiceTable getTable() {
        return paramTable;
    }

    public int getTableValueColumn() {
        // Fixed column index exposed to callers of getTable.
        return 3;
    }

    /**
     * Utility method to set a query path and config simultaneously.
     *
     * @param path the desired query path.
     * @param args the desired args for the query.
     */
    public void setConfig(final String path, final Map<String, Object> args) {
        // Parameters go in before the path, so the table already holds them when a path change
        // reaches updateDisplay and paramTable.update.
        paramTable.setParams(args);
        setPath(path);
    }

    /**
     * Sets the query path to the provided path.
     *
     * @param path source path.
     */
    public void setPath(String path) {
        pathPanel.setPathText(path);
    }

    /**
     * @return the configured path, as typed or selected by the user.
     */
    public String getPath() {
        return pathPanel.getPathText();
    }

    /**
     * @return the parameters currently defined.
     */
    public Map<String, Object> getParams() {
        return paramTable.getParams();
    }

    private boolean hasParameters() {
        // Zero rows, or an empty path, both count as no parameters.
        return hasQuery() && (paramTable.getRowCount() > 0);
    }

    private boolean hasQuery() {
        // The null check guards calls that arrive before createParamPanel has built the table.
        return paramTable != null && !StringUtils.isEmpty(pathPanel.getPathText());
    }

    public void addChangeListener(ChangeListener listener) {
        // listenerList is the EventListenerList inherited from JComponent.
        listenerList.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    /**
     * A single event object is shared by all listeners, which are called in the order the list
     * returns them.
     */
    protected void fireStateChanged() {
        ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);

        if (listeners != null && listeners.length > 0) {
            ChangeEvent evt = new ChangeEvent(this);

            for (ChangeListener listener : listeners) {
                listener.stateChanged(evt);
            }
        }
    }


}
