/*
 * A panel for editing a list of security zone and role pairs in a SecurityTable, with add, delete
 * and refresh buttons beside it. The noun passed in is inserted into the tooltip and the
 * description text. Callers load requirements with update and read them back with getPermissions.
 * Because update puts a new model on the table, the panel remembers each listener registered
 * through addTableModelListener and moves it to the new model. That way callers keep receiving
 * change events after every update.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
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
    private static final String DESCRIPTION_LABEL_KEY = "NamedQueryWorkspace.Security.SecurityZone.Desc";

    private SecurityTable securityTable;
    private JButton addButton;
    private JButton removeButton;
    private JButton refreshButton;
    private final String noun;
    /**
     * Every listener added through addTableModelListener, kept so that update can register each
     * one again on the replacement model.
     */
    private final List<TableModelListener> tableModelListeners = new LinkedList<>();

    public SecurityPanel(String noun) {
        super(new MigLayout("ins 0"));
        this.noun = noun;

        initComponents();
    }

    private void initComponents() {
        // The table starts from an empty list, so it has no rows until addEmptyRow gives it one
        // blank zone/role row to edit.
        securityTable = new SecurityTable(new LinkedList<>());
        securityTable.addEmptyRow();

        securityTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Delete is enabled only while at least one row is selected. It starts disabled
                // below because nothing is selected at first.
                removeButton.setEnabled(securityTable.getSelectedRowCount() > 0);
            }
        });

        addButton = new JideToolbarButton(
            new AbstractAction(BundleUtil.i18n("words.add"), JideToolbarButton.ADD_ICON) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    securityTable.addEmptyRow();
                }
            }
        );

        removeButton = new JideToolbarButton(
            new AbstractAction(BundleUtil.i18n("words.delete"), JideToolbarButton.DELETE_ICON) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    securityTable.removeSelectedRows();
                }
            }
        );
        removeButton.setEnabled(false);

        refreshButton = new JideToolbarButton(
            new AbstractAction(BundleUtil.i18n("words.refresh"), JideToolbarButton.REFRESH_ICON) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reloads the zone and role choices from the gateway, then ends any edit in
                    // progress so the open cell closes and keeps the value typed into it.
                    securityTable.refreshOptions();
                    if (securityTable.getCellEditor() != null) {
                        securityTable.getCellEditor().stopCellEditing();
                    }
                }
            }
        );

        JPanel buttonPanel = new JPanel(new MigLayout("ins 0"));
        buttonPanel.add(addButton, "wrap");
        buttonPanel.add(removeButton, "wrap");
        buttonPanel.add(refreshButton);

        securityTable.setToolTipText(BundleUtil.i18n(TOOL_TIP_KEY, noun));
        add(HeaderLabel.forKey(HEADER_LABEL_KEY), "wrap");
        // The description is laid out between 200 and 550 pixels wide, preferring 550.
        add(new JLabel(BundleUtil.i18n(DESCRIPTION_LABEL_KEY, noun)), "width 200:550:550, wrap");
        add(new JideScrollPane(securityTable), "grow, push");
        add(buttonPanel, "top");
    }

    public void update(List<ZoneRoleRequirement> requirements) {
        // The old model is captured before update replaces it; without this reference the
        // listeners could not be removed from it.
        TableModel oldModel = securityTable.getModel();
        securityTable.update(requirements);
        // update installs a new model, so the listeners move over to it.
        for (TableModelListener listener : tableModelListeners) {
            oldModel.removeTableModelListener(listener);
            securityTable.getModel().addTableModelListener(listener);
        }
    }

    public SecurityTable getTable() {
        return securityTable;
    }

    public List<ZoneRoleRequirement> getPermissions() {
        // Returns a new list built from the current table rows, with null cells turned into empty
        // strings.
        return securityTable.getPermissions();
    }

    /**
     * Listeners go on the current model and are moved to the new model on each update.
     */
    public void addTableModelListener(TableModelListener securitySelectionListener) {
        tableModelListeners.add(securitySelectionListener);
        securityTable.getModel().addTableModelListener(securitySelectionListener);
    }
}
