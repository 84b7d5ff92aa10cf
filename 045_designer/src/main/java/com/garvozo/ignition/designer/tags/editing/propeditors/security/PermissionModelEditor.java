/*
 * Edits a tag's permission property as a table of role and zone pairs, each mapped to a read-write
 * or read-only flag. RoleTableModel keeps a working copy of the access map plus a sorted row list,
 * and PermissionModelEditorPanel wraps it in a JTable with a delete toolbar. The outer editor adds
 * the role/zone entry fields and an Add button. initialize loads the current value and clears the
 * changed flag; table edits set it. commit pushes any open cell edit, then writes the rebuilt
 * model only when something changed.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.security;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.BalloonTipLabel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel.ZoneRole;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom editor to handle tag security permissions configuration.
 */
@Deprecated
public class PermissionModelEditor extends CustomPropertyEditor<TagEditController> {

    /**
     * Shared by setModel and addRole so rows stay in the same role-then-zone order however they
     * were added.
     */
    private final Comparator<ZoneRole> zrComp = new ZoneRoleComparator();

    PermissionModelEditorPanel editor;
    JTextField roles, zones;
    JButton addButton;
    /**
     * Set to true only by table-model edits, cleared by initialize, and read by commit to decide
     * whether to write the property.
     */
    boolean changed = false;

    public PermissionModelEditor() {
        super();

        initComponents();
    }

    protected void initComponents() {

        roles = new JTextField();
        zones = new JTextField();
        addButton = new JButton(BundleUtil.get().getStringLenient("words.add"));
        // The lambda reads the editor field at click time, so creating the panel a few lines later
        // is fine.
        addButton.addActionListener(e -> editor.doAdd());

        setName("TagEditor-PermissionsProperties");

        editor = new PermissionModelEditorPanel();
        editor.setName("sqltags-permissions-modeleditor");

        JPanel addPanel = new JPanel(new MigLayout("ins 2"));
        addPanel.add(new LocalizedLabel("TagEditor.Permissions.Editor.Role"));
        addPanel.add(roles, "pushx, growx, wrap");
        addPanel.add(new LocalizedLabel("TagEditor.Permissions.Editor.Zone"));
        addPanel.add(zones, "pushx, growx, wrap");
        addPanel.add(addButton, "span 2, ax 50%");
        addPanel.setBorder(new CategorySectionBorder("TagEditor.Permissions.Roles.AddRole"));

        JPanel panel = new JPanel(new MigLayout("wrap 1,fillx,hidemode 3"));
        panel.add(new BalloonTipLabel(BundleUtil.get().getStringLenient("TagEditor.Permissions.CustomTip"), 0), "alignx center");
        panel.add(editor, "grow,push");
        panel.add(addPanel, "growx,pushx");

        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
    }

    public void initialize(TagEditController controller, Property property) {
        // A property with no value gets an empty BasicTagPermissions, so the table starts empty
        // instead of failing on null.
        editor.setModel((TagPermissionsModel) controller.getTarget().getOrElse(property, new BasicTagPermissions()));
        changed = false;
    }

    public String getDisplayValue(TagEditController controller, Property property) {
        TagPermissionsModel m = (TagPermissionsModel) controller.getTarget().getOrDefault(property);
        // For example, an access map with three entries shows "3 rule(s)"; a null model or an
        // empty map shows "No Rules".
        return m != null && !m.getAccessMap().isEmpty() ? String.format("%d rule(s)", m.getAccessMap().size()) : "No Rules";
    }

    public boolean commit(TagEditController controller, Property property) throws Exception {

        // An edit still open in a cell has not reached setValueAt yet; stopping it here applies
        // the edit and sets changed before the check below.
        if (editor.table.isEditing())
            editor.table.getCellEditor().stopCellEditing();

        if (changed) {
            // When every row was deleted, getModel returns null, so null is what gets written.
            controller.getTarget().set(new PropertyValue(property, editor.getModel()));
        }

        return changed;
    }

    protected void setChanged(boolean changed) {
        this.changed = changed;
    }

    private class RoleTableModel extends AbstractTableModel {

        /**
         * Working copy of the access map; edits stay here until commit. The roles list holds the
         * same keys in display order, and table row i is roles.get(i).
         */
        Map<ZoneRole, Boolean> accessMap;
        // Just cache this here to sort in to avoid external calls later
        List<ZoneRole> roles = Collections.emptyList();

        public void setModel(TagPermissionsModel model) {
            if (model != null && model.getAccessMap() != null) {
                // Copied into a new HashMap so table edits change this map, not the model's own
                // map.
                accessMap = new HashMap<>(model.getAccessMap());
            } else {
                accessMap = new HashMap<>();
            }

            roles = new ArrayList<>(accessMap.size());
            for (ZoneRole zr : accessMap.keySet()) {
                roles.add(zr);
            }

            Collections.sort(roles, zrComp);
            // Redraws the whole table because every row may have moved after the sort.
            fireTableDataChanged();
        }

        public TagPermissionsModel createModel() {
            // An empty table yields null instead of a permissions object with no rules.
            if (roles.isEmpty())
                return null;

            return new BasicTagPermissions(accessMap);
        }

        public void addRole(String role, String zone) {
            ZoneRole zr = new ZoneRole(role, zone);

            // A role and zone pair that is already listed only triggers a warning, and the table
            // stays unchanged.
            if (accessMap.containsKey(zr))
                ErrorUtil.showWarning(BundleUtil.get().getStringLenient("TagEditor.Permissions.Messages.RoleAlreadyConfigured", role, StringUtils.defaultString(zone)));
            else {
                // A new entry starts as false, which the renderer shows as read-only.
                accessMap.put(zr, false);
                roles.add(zr);
                // The list is re-sorted so the new row appears in comparator order, not at the
                // end.
                Collections.sort(roles, zrComp);

                setChanged(true);
                fireTableDataChanged();
            }
        }

        public void removeRoles(int[] rows) {
            // This sorts the caller's array in place, which the descending loop below depends on.
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                // Remove from the highest index down so earlier indices stay valid.
                ZoneRole val = roles.remove(rows[i]);
                accessMap.remove(val);
            }

            // The flag is set even when rows is empty; the panel only calls this with at least one
            // selected row.
            setChanged(true);
            fireTableDataChanged();
        }

        public int getColumnCount() {
            return 3;
        }

        public int getRowCount() {
            return roles.size();
        }

        public Object getValueAt(int row, int col) {
            if (col == 0)
                return roles.get(row).getRole();
            else if (col == 1)
                return roles.get(row).getZone();
            else if (col == 2)
                return accessMap.get(roles.get(row));

            return null;
        }

        public Class<?> getColumnClass(int col) {
            // Columns 0 and 1 report String and column 2 reports Boolean, which selects the
            // renderer and editors registered for those classes in the panel.
            return col < 2 ? String.class : Boolean.class;
        }

        @Override
        public String getColumnName(int col) {
            String key;
            switch (col) {
                case 0:
                    key = "TagEditor.Permissions.Roles.Columns.Role";
                    break;
                case 1:
                    key = "TagEditor.Permissions.Roles.Columns.Zone";
                    break;
                case 2:
                    key = "TagEditor.Permissions.Roles.Columns.Access";
                    break;
                default:
                    key = null;
                    break;
            }

            return key == null ? "" : BundleUtil.get().getStringLenient(key);
        }

        public boolean isCellEditable(int row, int col) {
            // The role column is read-only, so the String editor is only ever used for the zone
            // column.
            return col > 0;
        }

        public void setValueAt(Object value, int row, int col) {
            if (row < roles.size()) {
                if (col == 1) {
                    // new and old so that you know the OLD zone to remove later
                    ZoneRole cur = roles.get(row);
                    ZoneRole newR = new ZoneRole(cur.getRole(), (String) value);

                    Boolean curVal = accessMap.get(cur);

                    for (int i = 0; i < roles.size(); i++) {
                        // A match on the row being edited is allowed. For example, with rows
                        // (admin, null) and (admin, "east"), changing row 0's zone to "east" hits
                        // row 1, shows the warning and returns with nothing changed.
                        if (roles.get(i).equals(newR) && i != row) {
                            ErrorUtil.showWarning(BundleUtil.i18n("TagEditor.Permissions.Messages.RoleAlreadyConfigured", newR.getRole(), newR.getZone()));
                            return;
                        }
                    }

                    // The entry is re-keyed because the zone is part of the map key. The access
                    // flag moves to the new key unchanged.
                    accessMap.remove(cur);
                    accessMap.put(newR, curVal);

                    roles.remove(row);
                    // The renamed entry keeps its row position and is not re-sorted until the next
                    // add or load.
                    roles.add(row, newR);

                    setChanged(true);
                } else if (col == 2) {
                    // work off the list to make sure you target something real.
                    ZoneRole role = roles.get(row);
                    // The value comes from the combo box editor, so it is Boolean.TRUE or
                    // Boolean.FALSE.
                    accessMap.put(role, (Boolean) value);
                    setChanged(true);
                }

                // Fire so that changes to zones, etc propagate correctly
                fireTableDataChanged();
            }
        }
    }

    private static class AccessLevelRenderer extends DefaultTableCellRenderer {
        public static String getStrFor(boolean val) {
            // true maps to Read_Write; false maps to Read_Only.
            return TypeUtilities.toString(val ? AccessRightsType.Read_Write : AccessRightsType.Read_Only);
        }

        @Override
        protected void setValue(Object obj) {
            Boolean value = (Boolean) obj;
            // A missing value is shown as read-only, matching the false default given to new rows.
            if (value == null)
                value = Boolean.FALSE;

            setText(getStrFor(value));
        }

    }

    protected class PermissionModelEditorPanel extends JPanel {

        JTable table;
        RoleTableModel tableModel;
        JToolBar tbar;

        public PermissionModelEditorPanel() {
            super(new BorderLayout());
            setName("sqltags-tageditors-permissions");
            initComponents();
        }

        protected void initComponents() {

            // Access Level Editor component
            JComboBox cBox = new JComboBox(new Object[]{Boolean.FALSE, Boolean.TRUE});
            // The combo holds the raw Boolean values the table model stores; this renderer only
            // changes how they are labelled.
            cBox.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean cellHasFocus) {

                    super.getListCellRendererComponent(list, obj, index, isSelected, cellHasFocus);

                    Boolean value = (Boolean) obj;
                    if (value == null)
                        value = Boolean.FALSE;

                    // Set text on the default label renderer, not the object value or icons appear
                    setText(AccessLevelRenderer.getStrFor(value));
                    return this;
                }
            });
            cBox.setEditable(false);

            JTextField zoneField = new JTextField();

            // Table
            tableModel = new RoleTableModel();
            table = new JTable(tableModel);

            table.setDefaultRenderer(Boolean.class, new AccessLevelRenderer());
            // Boolean cells (access) are edited with the read-only/read-write combo, and String
            // cells (zone) with a plain text field.
            table.setDefaultEditor(Boolean.class, new DefaultCellEditor(cBox));
            table.setDefaultEditor(String.class, new DefaultCellEditor(zoneField));
            // Multiple rows can be selected so one delete can remove several entries.
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            table.setRowHeight(20);
            table.setPreferredScrollableViewportSize(new Dimension(200, 150));

            tbar = new JToolBar(SwingConstants.VERTICAL);
            tbar.setFloatable(false);

            Action deleteAction = new BaseAction("words.delete", IconUtil.getIcon("delete2", IconUtil.S_16)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    doDelete();
                }
            };

            deleteAction.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("TagEditor.Permissions.Roles.DelRoleDesc"));

            tbar.add(CommonUI.createAccessoryButton(deleteAction));
            add(new JScrollPane(table), BorderLayout.CENTER);
            add(tbar, BorderLayout.EAST);
        }

        public void setModel(TagPermissionsModel model) {
            tableModel.setModel(model);
        }

        public TagPermissionsModel getModel() {
            return tableModel.createModel();
        }

        public void setEnabled(boolean enabled) {
            // This also toggles the outer editor's Add button and role field, so enabling the
            // table panel enables adding as well.
            super.setEnabled(enabled);

            addButton.setEnabled(enabled);
            roles.setEnabled(enabled);
            table.setEnabled(enabled);
            tbar.setEnabled(enabled);

            // The toolbar's own enabled state does not reach its buttons, so each one is set
            // directly.
            for (Component c : tbar.getComponents()) {
                c.setEnabled(enabled);
            }
        }

        private void doAdd() {
            String r = roles.getText();
            String z = zones.getText();

            // Adding needs a role; the zone text is passed through as typed, even when empty.
            if (r == null || r.length() <= 0)
                ErrorUtil.showWarning(BundleUtil.get().getStringLenient("TagEditor.Permissions.Messages.SelectRole"));
            else
                tableModel.addRole(r, z);
        }

        private void doDelete() {
            // An open editor is closed first so it cannot write back into a row that is about to
            // be removed or shift position. If stopping fails, the edit is cancelled.
            if (table.isEditing() && !table.getCellEditor().stopCellEditing())
                table.getCellEditor().cancelCellEditing();

            int[] selRows = table.getSelectedRows();
            // With no selection, only a warning is shown.
            if (selRows.length > 0)
                tableModel.removeRoles(selRows);
            else
                ErrorUtil.showWarning(BundleUtil.get().getStringLenient("TagEditor.Permissions.Messages.SelectRole"));
        }
    }

    protected class ZoneRoleComparator implements Comparator<ZoneRole> {

        AlphanumComparator c;

        public ZoneRoleComparator() {
            c = new AlphanumComparator();
        }

        public int compare(ZoneRole o1, ZoneRole o2) {
            // role
            int a = c.compare(o1.getRole(), o2.getRole());
            if (a != 0)
                return a;

            // Handle null values
            String z1 = o1.getZone(), z2 = o2.getZone();
            // When roles match, a null zone sorts before a non-null zone.
            if (z1 == null && z2 != null) return -1;
            else if (z2 == null) return 1;

            return c.compare(z1, z2);
        }
    }
}
