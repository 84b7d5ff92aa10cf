// Stand-in for com.jidesoft.grid.PropertyPane (JIDE Grids, commercial, no registry serves it): a property table with a tool bar and a description area.
package com.jidesoft.grid;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import com.jidesoft.swing.JideButton;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link PropertyTable} in a scroll pane, with a tool bar above it (show by category, sort by
 * name, show the description, expand all, collapse all; more buttons may be added) and, below it,
 * the name and description of the selected property. The tool bar's actions are named
 * "CATEGORIED", "ALPHEBETIC", "DESCRIPTION", "EXPAND" and "COLLAPSE".
 */
public class PropertyPane extends JPanel {

    /** the name of the action that shows or hides the description */
    public static final String ACTION_TOGGLE_DESCRIPTION = "DESCRIPTION";

    private final PropertyTable table;
    private final JScrollPane scrollPane;
    private final JToolBar toolBar = new JToolBar();
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private JComponent descriptionPanel;
    private JLabel descriptionTitle;
    private JTextArea descriptionText;
    private boolean showDescription = true;
    private boolean showToolBar = true;

    public PropertyPane(PropertyTable table) {
        super(new BorderLayout());
        this.table = table;
        scrollPane = new JScrollPane(table);
        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        actions.put("CATEGORIED", action("Categorized", () -> setOrder(PropertyTableModel.CATEGORIZED)));
        actions.put("ALPHEBETIC", action("Sort", () -> setOrder(PropertyTableModel.SORTED)));
        actions.put(ACTION_TOGGLE_DESCRIPTION, action("Description", () -> setShowDescription(!isShowDescription())));
        actions.put("EXPAND", action("Expand All", table::expandAll));
        actions.put("COLLAPSE", action("Collapse All", table::collapseAll));
        for (Action a : actions.values()) {
            toolBar.add(createButton(a));
        }

        descriptionPanel = createDescriptionPanel();
        add(toolBar, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(descriptionPanel, BorderLayout.SOUTH);

        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateDescription();
            }
        });
        updateDescription();
    }

    private static Action action(String tip, Runnable body) {
        Action a = new AbstractAction(tip) {
            @Override
            public void actionPerformed(ActionEvent e) {
                body.run();
            }
        };
        a.putValue(Action.SHORT_DESCRIPTION, tip);
        return a;
    }

    private void setOrder(int order) {
        PropertyTableModel<?> model = table.getPropertyTableModel();
        if (model != null) {
            model.setOrder(order);
            table.expandAll();
        }
    }

    /**
     * @return the tool bar button of an action: an icon-only button (the action's name shows as
     * text while it has no icon)
     */
    protected JideButton createButton(Action action) {
        JideButton button = new JideButton(action);
        button.setFocusable(false);
        button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        action.addPropertyChangeListener(e -> {
            if (Action.SMALL_ICON.equals(e.getPropertyName())) {
                button.setHideActionText(e.getNewValue() != null);
            }
        });
        return button;
    }

    public PropertyTable getTable() {
        return table;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * @return the tool bar, to which more buttons may be added
     */
    public JToolBar getToolBar() {
        return toolBar;
    }

    /**
     * @return the tool bar action of that name, or null
     */
    public Action getAction(String name) {
        return actions.get(name);
    }

    public boolean isShowDescription() {
        return showDescription;
    }

    public void setShowDescription(boolean show) {
        this.showDescription = show;
        descriptionPanel.setVisible(show);
        revalidate();
    }

    public boolean isShowToolBar() {
        return showToolBar;
    }

    public void setShowToolBar(boolean show) {
        this.showToolBar = show;
        toolBar.setVisible(show);
        revalidate();
    }

    /**
     * @return the panel that shows the selected property's name and description
     */
    protected JComponent createDescriptionPanel() {
        descriptionTitle = new JLabel(" ");
        descriptionTitle.setFont(descriptionTitle.getFont().deriveFont(Font.BOLD));
        descriptionText = new JTextArea(3, 20);
        descriptionText.setEditable(false);
        descriptionText.setLineWrap(true);
        descriptionText.setWrapStyleWord(true);
        descriptionText.setOpaque(false);
        JPanel panel = new JPanel(new BorderLayout(0, 2));
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        panel.add(descriptionTitle, BorderLayout.NORTH);
        panel.add(descriptionText, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Shows the name and description of the selected property, or nothing when none is selected.
     */
    public void updateDescription() {
        PropertyTableModel<?> model = table.getPropertyTableModel();
        int row = table.getSelectedRow();
        Property p = model == null || row < 0 ? null : model.getPropertyAt(table.getActualRowAt(row));
        if (p != null) {
            updateDescription(p.getDisplayName(), p.getDescription());
        } else {
            resetDescription();
        }
    }

    protected void updateDescription(String name, String description) {
        if (descriptionTitle != null) {
            descriptionTitle.setText(name == null ? " " : name);
            descriptionText.setText(description == null ? "" : description);
        }
    }

    protected void resetDescription() {
        updateDescription(null, null);
    }
}
