/*
 * Builds a Swing panel for editing zone-role requirements: a header, a description, a scrolling
 * SecurityTable, and a column of add, delete and refresh buttons that act on that table. Callers
 * load data with update, read it back with getPermissions, and register table model listeners
 * through this panel rather than on the table. The panel keeps its own list of those listeners so
 * that, if update leaves the table with a different model, each listener is moved from the old
 * model to the new one.
 */
package com.garvozo.ignition.designer.gui.tools;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.jidesoft.swing.JideScrollPane;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class SecurityPanel extends JPanel {

    private static final String TOOL_TIP_KEY = "NamedQueryWorkspace.Security.SecurityTooltip";
    private static final String HEADER_LABEL_KEY = "NamedQueryWorkspace.Security";
    private static final String DESCRIPTION_LABEL_KEY  = "NamedQueryWorkspace.Security.SecurityZone.Desc";

    private SecurityTable securityTable;

    private JButton addButton;
    private JButton removeButton;
    private JButton refreshButton;

    /**
     * Used only during construction, where it is substituted into the tooltip and description
     * texts.
     */
    private final String noun;

    /**
     * Holds every listener passed to addTableModelListener, because the table's model can be
     * replaced by update and listeners left on the old model would stop hearing changes.
     */
    private final List<TableModelListener> tableModelListeners = new LinkedList<TableModelListener>();

    public SecurityPanel(String noun) {
        // The "ins 0" constraint gives zero insets, so the panel adds no padding around its
        // contents.
        super(new MigLayout("ins 0"));
        this.noun = noun;
        initComponents();
    }

    private void initComponents() {
        // Starts with one empty row so the user has somewhere to enter a requirement right away.
        securityTable = new SecurityTable(new LinkedList<ZoneRoleRequirement>());
        securityTable.addEmptyRow();
        securityTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Delete is enabled only while at least one row is selected; it starts disabled
                // below.
                removeButton.setEnabled(securityTable.getSelectedRowCount() > 0);
            }
        });

        addButton = new JideToolbarButton(
                new AbstractAction(i18n("words.add"), JideToolbarButton.ADD_ICON) {
                    public void actionPerformed(ActionEvent e) {
                        securityTable.addEmptyRow();
                    }
                });

        removeButton = new JideToolbarButton(
                new AbstractAction(i18n("words.delete"), JideToolbarButton.DELETE_ICON) {
                    public void actionPerformed(ActionEvent e) {
                        securityTable.removeSelectedRows();
                    }
                });

        removeButton.setEnabled(false);

        refreshButton = new JideToolbarButton(
                new AbstractAction(i18n("words.refresh"), JideToolbarButton.REFRESH_ICON) {
                    public void actionPerformed(ActionEvent e) {
                        // Any in-progress cell edit is committed after options are refreshed so
                        // the edited value is not lost.
                        securityTable.refreshOptions();
                        // getCellEditor returns null when no cell is being edited, so this check
                        // skips stopCellEditing in that case.
                        if (securityTable.getCellEditor() != null) {
                            securityTable.getCellEditor().stopCellEditing();
                        }
                    }
                });

        JPanel buttonPanel = new JPanel(new MigLayout("ins 0"));
        // The "wrap" after each of the first two buttons stacks all three buttons in one vertical
        // column.
        buttonPanel.add(addButton, "wrap");
        buttonPanel.add(removeButton, "wrap");
        buttonPanel.add(refreshButton);

        // Tooltip and description take the noun as an argument, so one panel can serve different
        // item types.
        securityTable.setToolTipText(i18n(TOOL_TIP_KEY, noun));

        add(HeaderLabel.forKey(HEADER_LABEL_KEY), "wrap");
        // The width is at least 200 pixels, prefers 550 and never exceeds 550, so a long
        // description wraps to that width instead of widening the panel.
        add(new JLabel(i18n(DESCRIPTION_LABEL_KEY, noun)), "width 200:550:550, wrap");
        // The scroll pane is capped at 150 pixels tall and takes the spare horizontal space,
        // leaving the button column at its right edge, aligned to the top.
        add(new JideScrollPane(securityTable), "hmax 150px, growx, pushx");
        add(buttonPanel, "top");
    }

    /**
     * Compares model identity before and after the table update; listeners are moved only when the
     * model object actually changed, so a reused model never receives a listener twice.
     */
    public void update(List<ZoneRoleRequirement> requirements) {
        TableModel oldModel = securityTable.getModel();
        securityTable.update(requirements);
        TableModel newModel = securityTable.getModel();
        if (newModel != oldModel) {
            for (TableModelListener listener : tableModelListeners) {
                oldModel.removeTableModelListener(listener);
                newModel.addTableModelListener(listener);
            }
        }
    }

    public SecurityTable getTable() {
        return securityTable;
    }

    public List<ZoneRoleRequirement> getPermissions() {
        return securityTable.getPermissions();
    }

    /**
     * The listener goes on the table model, so it hears cell edits as well as added and removed
     * rows.
     */
    public void addTableModelListener(TableModelListener securitySelectionListener) {
        tableModelListeners.add(securitySelectionListener);
        securityTable.getModel().addTableModelListener(securitySelectionListener);
    }

}
