/*
 * Settings tab of the named query editor: an enabled checkbox, a permissions table with add,
 * delete and refresh buttons, and caching controls for on/off, an amount and a time unit. Each
 * control writes straight into the NamedQuery passed to the constructor while the user edits it.
 * commitChanges copies all of them again as a final sync when the tab strip switches away or the
 * editor saves. onActivate re-applies read-only state and locks caching for update queries,
 * remembering the prior checkbox state so it can be restored. updatePanel reloads the controls
 * from another query object.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.gui.tools.SecurityTable;
import com.jidesoft.swing.JideScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;

public class NamedQuerySettingsPanel extends JPanel implements NamedQueryResourceEditor.NamedQuerySubEditor {
    /**
     * Background colour applied to the query-details description label.
     */
    private static final Color BACKGROUND_COLOR = TypeUtilities.toColor("#eeece8");
    private final NamedQuery namedQuery;


    private JCheckBox enabledChkbx;
    private JCheckBox cache;
    /**
     * Cache amount ranges from 1 to Integer.MAX_VALUE in steps of 1, and starts at 1 until the
     * query's amount is loaded.
     */
    private final SpinnerModel spinnerModel = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);
    private final JSpinner cacheLimitSpinner = new JSpinner(spinnerModel);
    /**
     * Filled with three time units in createAdvancedOptions.
     */
    private final JComboBox<TimeUnits> cacheRateCombobox = new JComboBox<>(new DefaultComboBoxModel<>());

    private TableModelListener securitySelectionListener;
    private SecurityTable securityTable;
    private JButton addButton;
    private JButton removeButton;
    private JButton refreshButton;

    public NamedQuerySettingsPanel(NamedQuery namedQuery) {
        super(new BorderLayout());

        this.namedQuery = namedQuery;
        final JPanel settingsPanel = new JPanel(new MigLayout("fillx"));

        settingsPanel.add(createHeaderPanel(namedQuery), "grow, wrap");
        settingsPanel.add(createSecurityPanel(namedQuery), "grow, wrap");
        settingsPanel.add(createAdvancedOptions(namedQuery), "grow");

        final JScrollPane scrollPane = new JScrollPane(settingsPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * The create methods register their controls here, and setEnabled passes the flag to this
     * object before updating the panel itself.
     */
    private final transient ComponentEnabledPropertySupport enabledPropertySupport = new ComponentEnabledPropertySupport();

    @Override
    public void setEnabled(boolean isEnabled) {
        enabledPropertySupport.setEnabled(isEnabled);
        super.setEnabled(isEnabled);
    }

    @Override
    public void commitChanges(NamedQuery namedQuery) {
        // Parses any text still being typed in the spinner field so getValue sees it. If the text
        // does not parse, the spinner keeps its previous value.
        try {
            cacheLimitSpinner.commitEdit();
        } catch (ParseException ignored) {
            // Ignored
        }
        // Writes into the argument, which shadows the field; the resource editor passes its shared
        // query, the same object held in the field.
        namedQuery.setCacheAmount((Integer) cacheLimitSpinner.getValue());
        namedQuery.setCacheUnit((TimeUnits) cacheRateCombobox.getSelectedItem());
        namedQuery.setCachingEnabled(cache.isSelected());
        namedQuery.setPermissions(securityTable.getPermissions());
        namedQuery.setEnabled(enabledChkbx.isSelected());
    }

    /**
     * Caching checkbox state saved while the query is an update query, or null when nothing is
     * saved. Restoring it when the query returns to another type clears it.
     */
    private Boolean nonUpdateQueryState = null;

    @Override
    public void onActivate() {
        // Read-only queries disable the panel and skip all the cache adjustments below.
        setEnabled(!namedQuery.isReadOnly());
        if (isEnabled()) {
            if (namedQuery.getType().equals(NamedQuery.Type.UpdateQuery)) {
                // Saved only once, so repeated activations as an update query don't overwrite the
                // remembered value with the forced false. Example: caching on, type changed to
                // update gives saved true and box cleared; activating again keeps true; changing
                // the type back rechecks the box and resets the memo to null.
                if (nonUpdateQueryState == null) {
                    nonUpdateQueryState = cache.isSelected();
                }
                // Unchecking fires the item listener, which also turns caching off on the query.
                cache.setSelected(false);
                cache.setEnabled(false);
                cache.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Cache.Disabled.Tooltip"));
                cacheLimitSpinner.setEnabled(false);
                cacheRateCombobox.setEnabled(false);
            } else {
                if (nonUpdateQueryState != null) {
                    cache.setSelected(nonUpdateQueryState);
                    nonUpdateQueryState = null;
                }

                cache.setEnabled(true);
                cache.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Cache.Tooltip"));
                // After a restore, the item listener has already synced isCachingEnabled with the
                // checkbox, so the spinner and combo follow it.
                cacheLimitSpinner.setEnabled(namedQuery.isCachingEnabled());
                cacheRateCombobox.setEnabled(namedQuery.isCachingEnabled());
            }
        }
    }

    @Override
    public void onDeactivate() {
        // Finishes any cell edit in progress so its value reaches the table model before the
        // permissions are read.
        final TableCellEditor editor = securityTable.getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }

        commitChanges(namedQuery);
    }

    private JPanel createHeaderPanel(NamedQuery query) {
        final JPanel panel = new JPanel(new MigLayout("ins 0, fillx, wrap"));

        final JLabel queryDetailsDesc = new JLabel();
        queryDetailsDesc.setText(BundleUtil.i18n("NamedQueryWorkspace.Settings.QueryDetails.Desc"));
        queryDetailsDesc.setBackground(BACKGROUND_COLOR);


        enabledChkbx = new JCheckBox(BundleUtil.i18n("NamedQueryWorkspace.Panel.Enabled"));
        enabledChkbx.setSelected(query.isEnabled());
        enabledChkbx.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Panel.Enabled.Desc"));
        // This is an action listener, so programmatic setSelected calls, as in updatePanel, don't
        // write to the query.
        enabledChkbx.addActionListener($ -> query.setEnabled(enabledChkbx.isSelected()));

        panel.add(queryDetailsDesc, "width 20:550, growx, pushx");
        panel.add(enabledChkbx);

        enabledPropertySupport.add(enabledChkbx);
        return panel;
    }

    private JPanel createSecurityPanel(NamedQuery query) {
        securityTable = new SecurityTable(query.getPermissions());

        // Every table model change copies the full permission list into the query.
        securitySelectionListener = e -> query.setPermissions(securityTable.getPermissions());
        securityTable.getModel().addTableModelListener(securitySelectionListener);
        securityTable.getSelectionModel()
                .addListSelectionListener(e -> removeButton.setEnabled(securityTable.getSelectedRowCount() > 0));

        addButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("words.add"), JideToolbarButton.ADD_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                securityTable.addEmptyRow();
            }
        });

        removeButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("words.delete"), JideToolbarButton.DELETE_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                securityTable.removeSelectedRows();
            }
        });
        removeButton.setEnabled(false);

        refreshButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("words.refresh"), JideToolbarButton.REFRESH_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reloads the table's options, then ends any open cell edit.
                securityTable.refreshOptions();
                if (securityTable.getCellEditor() != null) {
                    securityTable.getCellEditor().stopCellEditing();
                }
            }
        });

        final JPanel buttonPanel = new JPanel(new MigLayout("ins 0"));

        buttonPanel.add(addButton, "wrap");
        buttonPanel.add(removeButton, "wrap");
        buttonPanel.add(refreshButton);

        securityTable.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Security.SecurityTooltip"));

        final JPanel panel = new JPanel(new MigLayout("ins 0, fill"));
        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Security"), "wrap");
        panel.add(new JLabel(BundleUtil.i18n("NamedQueryWorkspace.Security.SecurityZone.Desc")), "width 20:550, growx, pushx, wrap");
        panel.add(new JideScrollPane(securityTable), "hmax 150px, growx, pushx");
        panel.add(buttonPanel, "top");

        enabledPropertySupport.add(addButton, refreshButton, refreshButton, securityTable);

        return panel;
    }

    private JPanel createAdvancedOptions(NamedQuery query) {
        final JPanel panel = new JPanel(new MigLayout("ins 0"));

        cache = new JCheckBox(BundleUtil.i18n("NamedQueryWorkspace.Cache.Enable"));
        cache.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Cache.Tooltip"));
        cache.setSelected(query.isCachingEnabled());
        cacheLimitSpinner.setEnabled(cache.isSelected());
        cacheRateCombobox.setEnabled(cache.isSelected());
        // Labels each unit through the resource bundle, using the unit's string form appended to a
        // fixed key prefix.
        cacheRateCombobox.setRenderer((ListCellRenderer<TimeUnits>) (list, value, index, isSelected,
                cellHasFocus) -> new JLabel(BundleUtil.i18n("enums.TimeUnitsVerbose." + value)));

        // Keeps the query and the dependent controls in step with the checkbox, whether the user
        // or onActivate changes it.
        cache.addItemListener(e -> {
            query.setCachingEnabled(cache.isSelected());
            cacheLimitSpinner.setEnabled(cache.isSelected());
            cacheRateCombobox.setEnabled(cache.isSelected());
        });

        // Whole numbers with grouping, three columns wide; for example, 1500 shows as 1,500 in an
        // English locale.
        final JSpinner.NumberEditor editor = new JSpinner.NumberEditor(cacheLimitSpinner, "#,##0");
        editor.getTextField().setColumns(3);

        cacheLimitSpinner.setEditor(editor);
        // The change listener is added after this initial load, so loading the value does not
        // trigger it.
        cacheLimitSpinner.setValue(query.getCacheAmount());
        cacheLimitSpinner.addChangeListener(e -> query.setCacheAmount((Integer) cacheLimitSpinner.getValue()));

        // Only milliseconds, seconds and minutes are offered. Because the combo is not editable, a
        // stored unit outside these three leaves the first item, MS, selected.
        cacheRateCombobox.addItem(TimeUnits.MS);
        cacheRateCombobox.addItem(TimeUnits.SEC);
        cacheRateCombobox.addItem(TimeUnits.MIN);
        cacheRateCombobox.setSelectedItem(query.getCacheUnit());
        cacheRateCombobox.addItemListener(e -> query.setCacheUnit((TimeUnits) cacheRateCombobox.getSelectedItem()));

        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Cache"), "wrap");
        panel.add(cache);
        panel.add(cacheLimitSpinner);
        panel.add(cacheRateCombobox, "wrap");


        enabledPropertySupport.add(cache, cacheLimitSpinner, cacheRateCombobox);

        return panel;
    }

    public JCheckBox getEnabledChkbx() {
        return enabledChkbx;
    }


    /**
     * Loads another query's values into the controls. Any pending String cell edit is cancelled,
     * and the table listener is detached during update so that reloading the rows doesn't copy
     * them into this panel's query. The cache checkbox, spinner and combo keep their listeners, so
     * those three values also reach the query given to the constructor.
     */
    public void updatePanel(@NonNull NamedQuery nq) {
        enabledChkbx.setSelected(nq.isEnabled());

        securityTable.getDefaultEditor(String.class).cancelCellEditing();
        securityTable.getModel().removeTableModelListener(securitySelectionListener);
        securityTable.update(nq.getPermissions());
        securityTable.getModel().addTableModelListener(securitySelectionListener);

        cache.setSelected(nq.isCachingEnabled());
        cacheLimitSpinner.setValue(nq.getCacheAmount());
        cacheRateCombobox.setSelectedItem(nq.getCacheUnit());
    }
}
