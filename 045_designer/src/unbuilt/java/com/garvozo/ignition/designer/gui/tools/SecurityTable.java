/*
 * A two-column table for editing pairs of zone and role requirements. The table model is built
 * from the current list (null becomes one blank row), the columns get editable combo boxes filled
 * from the gateway's zone and role lists with an empty first choice, and blank values show as an
 * italic localized "any" in both the cells and the dropdowns. getPermissions reads the rows back
 * into new requirement objects.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jidesoft.grid.JideTable;
import com.jidesoft.swing.JideComboBox;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.StringUtils;

public class SecurityTable extends JideTable {

    /**
     * Read by the model's constructor through toRows, so it must be set before each setModel call.
     */
    private List<ZoneRoleRequirement> permissions;

    public SecurityTable(@Nullable List<ZoneRoleRequirement> permissions) {
        this.permissions = permissions;

        setModel(new SecurityTableModel());
        getTableHeader().setReorderingAllowed(false);
        setRowHeight(getRowHeight() + 5);

        // If the zone list can't be fetched, column 0 keeps the table's default editor; roles are
        // handled the same way for column 1.
        try {
            JideComboBox zoneBox = initBox(DTGatewayInterface.getInstance().getZones(this));
            getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(zoneBox));
        } catch (Exception ignored) {}

        try {
            JideComboBox roleBox = initBox(DTGatewayInterface.getInstance().getRoles(this));
            getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(roleBox));
        } catch (Exception ignored) {}

        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {

                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                return renderEmptyOption(this, (String) value);
            }
        });
    }

    /**
     * Shared by the cell renderer and the combo list renderer: null or blank shows ANY_OPTION in
     * italics, anything else its text in the normal font.
     */
    private Component renderEmptyOption(JLabel component, String value) {
        if (value == null || StringUtils.isBlank(String.valueOf(value))) {
            component.setText(ANY_OPTION);
            component.setFont(FONT_ITALIC);
        } else {
            component.setText(String.valueOf(value));
            component.setFont(FONT_NORMAL);
        }

        return component;
    }

    private JideComboBox initBox(String[] choices) {
        List<String> choiceList = Lists.newArrayList(choices);

        // Choices {A, B} become {"", A, B}, so the first entry stands for "any".
        choiceList.add(0, ""); // empty choice, rendered as the "any" option
        JideComboBox box = new JideComboBox(choiceList.toArray());
        // Editable, so values that aren't in the fetched list can be typed.
        box.setEditable(true);

        box.setRenderer(new ComboListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                return renderEmptyOption(this, (String) value);
            }
        });

        return box;
    }

    /**
     * A null list gives one row of nulls, shown as "any" in both columns; an empty list gives no
     * rows.
     */
    private Object[][] toRows(@Nullable List<ZoneRoleRequirement> requirements) {
        if (requirements == null) {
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

    /**
     * Adds blank strings, so the new row shows "any" in both columns.
     */
    public void addEmptyRow() {
        ((SecurityTableModel) getModel()).addRow(new Object[]{"", ""});
    }

    public void removeSelectedRows() {
        int[] rows = getSelectedRows();

        // Walks from the last row down so removing a row never shifts the index of a selected row
        // still to be removed; selected {1, 3} removes 3, then 1.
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
            JideComboBox zoneBox = initBox(DTGatewayInterface.getInstance().getZones(this));
            getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(zoneBox));
        } catch (Exception ignored) {}

        try {
            JideComboBox roleBox = initBox(DTGatewayInterface.getInstance().getRoles(this));
            getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(roleBox));
        } catch (Exception ignored) {}
    }

    public void update(@Nullable List<ZoneRoleRequirement> permissions) {
        this.permissions = permissions;

        // Replacing the model rebuilds the table's columns, which drops the combo editors, so
        // refreshOptions puts them back.
        setModel(new SecurityTableModel());
        refreshOptions();
    }

    public List<ZoneRoleRequirement> getPermissions() {
        List<ZoneRoleRequirement> permissions = Lists.newArrayList();
        SecurityTableModel model = (SecurityTableModel) getModel();

        for (int r = 0; r < model.getRowCount(); r++) {
            String zone = (String) model.getValueAt(r, 0);
            String role = (String) model.getValueAt(r, 1);

            // Null cells, as from a null list, come back as empty strings; blank rows are kept,
            // not dropped.
            permissions.add(new ZoneRoleRequirement(StringUtils.defaultString(zone), StringUtils.defaultString(role)));
        }

        return permissions;
    }

    /**
     * Inner class so its constructor can read the outer permissions field; the headers come from
     * the localized bundle.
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

    private static final Font FONT_NORMAL = UIManager.getFont("ComboBox.font");
    /**
     * Italic copy of the combo box font, used for the "any" placeholder.
     */
    private static final Font FONT_ITALIC = UIManager.getFont("ComboBox.font").deriveFont(Font.ITALIC);
    private static final String ANY_OPTION = BundleUtil.i18n("words.any");
}
