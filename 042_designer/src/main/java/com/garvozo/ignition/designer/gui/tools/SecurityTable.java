/*
 * A table of security zone and role pairs, one pair per row, backed by a two-column
 * DefaultTableModel built from the current permissions list. Each column is edited through an
 * editable combo box whose choices come from the gateway's security zones or system roles, sorted,
 * with a blank entry first. Blank or null values, both in cells and in the combo lists, are shown
 * as the localized "any" word in italics. update replaces the list, rebuilds the model and reloads
 * the editors. getPermissions reads the rows back into new requirement objects.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jidesoft.grid.JideTable;
import com.jidesoft.swing.JideComboBox;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class SecurityTable extends JideTable {

    /**
     * The source for the next model that is built, read by toRows when SecurityTableModel is
     * constructed. A null list yields a single row with no zone or role.
     */
    private List<ZoneRoleRequirement> permissions;

    public SecurityTable(@Nullable List<ZoneRoleRequirement> permissions) {
        this.permissions = permissions;

        setModel(new SecurityTableModel());
        getTableHeader().setReorderingAllowed(false);
        setRowHeight(getRowHeight() + 5);

        JideComboBox zoneBox;
        try {
            // If the gateway call fails, the exception is dropped and the column is left without
            // the combo editor, so the table is still built.
            zoneBox = initBox(PlatformRpcInstances.GATEWAY_INFO_RPC.getSecurityZones());
            getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(zoneBox));
        } catch (Exception ignored) {}

        JideComboBox roleBox;
        try {
            roleBox = initBox(PlatformRpcInstances.GATEWAY_INFO_RPC.getSystemRoles());
            getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(roleBox));
        } catch (Exception ignored) {}

        // One renderer for every column, so blank cells read as "any" in the table just as they do
        // in the drop-down.
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column
            ) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                return renderEmptyOption(this, (String) value);
            }
        });
    }

    private Component renderEmptyOption(JLabel component, String value) {
        // Null, empty and whitespace-only values all count as the empty option. For example, "  "
        // shows as the italic "any" word, while "Admin" shows as it is in the normal font.
        if (value == null || StringUtils.isBlank(String.valueOf(value))) {
            component.setText(ANY_OPTION);
            component.setFont(FONT_ITALIC);
        } else {
            component.setText(String.valueOf(value));
            component.setFont(FONT_NORMAL);
        }
        return component;
    }

    private JideComboBox initBox(List<String> choiceList) {
        // Copies the list before sorting so the caller's list is not reordered, sorts it
        // alphanumerically, then inserts "" at index 0 as the "any" choice. Given [b, a], the box
        // lists "", a, b.
        choiceList = new ArrayList<>(choiceList);
        choiceList.sort(Comparators.alphaNumeric());
        choiceList.add(0, "");
        JideComboBox box = new JideComboBox(choiceList.toArray());
        // Editable so a user can type a zone or role that is not in the list.
        box.setEditable(true);
        box.setRenderer(new ComboListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus
            ) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                return renderEmptyOption(this, (String) value);
            }
        });
        return box;
    }

    private Object[][] toRows(@Nullable List<ZoneRoleRequirement> requirements) {
        if (requirements == null) {
            // A null list becomes one row with a null zone and role, which renders as any/any. An
            // empty list gives zero rows.
            requirements = new ArrayList<>(1);
            requirements.add(new ZoneRoleRequirement(null, null));
        }
        Object[][] rows = new Object[requirements.size()][2];
        for (int i = 0; i < requirements.size(); i++) {
            ZoneRoleRequirement req = requirements.get(i);
            rows[i][0] = req.getZone();
            rows[i][1] = req.getRole();
        }
        return rows;
    }

    public void addEmptyRow() {
        ((SecurityTableModel) getModel()).addRow(new Object[]{"", ""});
    }

    /**
     * Walks the rows from last to first so that removing a row never shifts an index still waiting
     * to be removed. For a selection of {1, 3}, row 3 is removed before row 1.
     */
    public void removeSelectedRows() {
        int[] rows = getSelectedRows();
        for (int i = getRowCount() - 1; i >= 0; i--) {
            for (int row : rows) {
                if (row == i) {
                    ((SecurityTableModel) getModel()).removeRow(i);
                }
            }
        }
    }

    public void refreshOptions() {
        try {
            JideComboBox zoneBox = initBox(PlatformRpcInstances.GATEWAY_INFO_RPC.getSecurityZones());
            getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(zoneBox));
        } catch (Exception ignored) {}
        try {
            JideComboBox roleBox = initBox(PlatformRpcInstances.GATEWAY_INFO_RPC.getSystemRoles());
            getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(roleBox));
        } catch (Exception ignored) {}
    }

    /**
     * The field must be set before setModel, because the new model's constructor reads it through
     * toRows. Replacing the model recreates the columns, which drops their editors, so
     * refreshOptions installs both combo editors again.
     */
    public void update(@Nullable List<ZoneRoleRequirement> permissions) {
        this.permissions = permissions;
        setModel(new SecurityTableModel());
        refreshOptions();
    }

    /**
     * Builds a fresh list on each call from the model's cells rather than from the permissions
     * field, so user edits are included. Null cells become empty strings.
     */
    public List<ZoneRoleRequirement> getPermissions() {
        List<ZoneRoleRequirement> permissions = Lists.newArrayList();
        SecurityTableModel model = (SecurityTableModel) getModel();
        for (int r = 0; r < model.getRowCount(); r++) {
            String zone = (String) model.getValueAt(r, 0);
            String role = (String) model.getValueAt(r, 1);
            permissions.add(new ZoneRoleRequirement(StringUtils.defaultString(zone), StringUtils.defaultString(role)));
        }
        return permissions;
    }

    /**
     * The column headers are the localized zone and role words. The rows come from the enclosing
     * table's permissions field at the moment the model is constructed.
     */
    private class SecurityTableModel extends DefaultTableModel {
        SecurityTableModel() {
            super(
                toRows(permissions),
                new Object[]{
                    BundleUtil.i18n("NamedQueryWorkspace.Security.SecurityZone"),
                    BundleUtil.i18n("NamedQueryWorkspace.Security.Role")
                }
            );
        }
    }

    /**
     * Both fonts come from the look-and-feel's combo box font as it stands when the class loads;
     * the italic one marks the "any" option.
     */
    private static final Font FONT_NORMAL = UIManager.getFont("ComboBox.font");
    private static final Font FONT_ITALIC = UIManager.getFont("ComboBox.font").deriveFont(Font.ITALIC);

    private static final String ANY_OPTION = BundleUtil.i18n("words.any");
}
