/*
 * Swing panel that edits a named query's settings: the enabled flag, a permissions table, a
 * description and caching options. The constructor stacks four sub-panels in a scroll pane, and
 * each builder assigns component fields that commitChanges, onActivate and updatePanel later read,
 * so those calls rely on construction having finished. Most controls write each change straight
 * back to the query given at construction through listeners. commitChanges copies every control's
 * value into a given query, and onDeactivate does this for the held query, which is the only path
 * by which the description is saved; updatePanel loads another query's values into the existing
 * controls.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.gui.tools.SecurityTable;
import com.jidesoft.swing.JideScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;

public class NamedQuerySettingsPanel extends JPanel implements NamedQueryResourceEditor.NamedQuerySubEditor {
    private final static Color BACKGROUND_COLOR = TypeUtilities.toColor("#eeece8");

    /**
     * The query that the live listeners, onActivate and onDeactivate all act on; updatePanel reads
     * a different query but never replaces this one.
     */
    private NamedQuery namedQuery;

    private JCheckBox enabledChkbx;
    private JTextArea descriptionTextArea;
    private JCheckBox cache;

    /**
     * The spinner arrows step by 1 between 1 and Integer.MAX_VALUE, starting at 1 until the
     * query's amount is loaded.
     */
    private final SpinnerModel spinnerModel = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);
    private JSpinner cacheLimitSpinner = new JSpinner(spinnerModel);
    /**
     * Starts empty; the three time units are added in createAdvancedOptions.
     */
    private final JComboBox cacheRateCombobox = new JComboBox(new DefaultComboBoxModel());

    /**
     * Kept as a field so updatePanel can detach it while reloading the table and then reattach it.
     */
    private TableModelListener securitySelectionListener;
    private SecurityTable securityTable;
    private JButton addButton;
    private JButton removeButton;
    private JButton refreshButton;


    public NamedQuerySettingsPanel(final NamedQueryWorkspace workspace, final NamedQuery namedQuery) {
        super(new BorderLayout());
        this.namedQuery = namedQuery;

        // "fillx" lets each stacked section stretch to the panel's width.
        JPanel settingsPanel = new JPanel(new MigLayout("fillx"));
        settingsPanel.add(createHeaderPanel(namedQuery), "grow, wrap");
        settingsPanel.add(createSecurityPanel(namedQuery), "grow, wrap");
        settingsPanel.add(createDescriptionPanel(namedQuery), "grow, wrap");
        settingsPanel.add(createAdvancedOptions(namedQuery), "grow");

        JScrollPane scrollPane = new JScrollPane(settingsPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    public void commitChanges(NamedQuery namedQuery) {
        // The description has no live listener, so it reaches a query only here.
        namedQuery.setDescription(descriptionTextArea.getText());

        try {
            // Parses text typed but not yet committed; if it doesn't parse, the exception is
            // dropped and getValue still returns the last valid number.
            cacheLimitSpinner.commitEdit();
        } catch (ParseException ignored) {
        }
        namedQuery.setCacheAmount((Integer)cacheLimitSpinner.getValue());
        namedQuery.setCacheUnit((TimeUnits) cacheRateCombobox.getSelectedItem());
        namedQuery.setCachingEnabled(cache.isSelected());
        namedQuery.setPermissions(securityTable.getPermissions());
        namedQuery.setEnabled(enabledChkbx.isSelected());
    }

    @Override
    public void onActivate() {
        // Update queries get all caching controls disabled with an explanatory tooltip; for other
        // types the amount and unit controls follow the query's caching flag.
        if (namedQuery.getType().equals(NamedQuery.Type.UpdateQuery)) {
            cache.setEnabled(false);
            cache.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Cache.Disabled.Tooltip"));
            cacheLimitSpinner.setEnabled(false);
            cacheRateCombobox.setEnabled(false);
        } else {
            cache.setEnabled(true);
            cache.setToolTipText("");
            cacheLimitSpinner.setEnabled(namedQuery.isCachingEnabled());
            cacheRateCombobox.setEnabled(namedQuery.isCachingEnabled());
        }
    }

    @Override
    public void onDeactivate() {
        // Flushes every control, including the description, into the held query when the panel
        // loses focus.
        commitChanges(namedQuery);
    }

    private JPanel createHeaderPanel(final NamedQuery query) {
        JPanel panel = new JPanel(new MigLayout("ins 0, fillx, wrap"));

        JLabel queryDetailsDesc = new JLabel();
        queryDetailsDesc.setText(BundleUtil.i18n("NamedQueryWorkspace.Settings.QueryDetails.Desc"));
        queryDetailsDesc.setBackground(BACKGROUND_COLOR);

        enabledChkbx = new JCheckBox(BundleUtil.i18n("NamedQueryWorkspace.Panel.Enabled"));
        enabledChkbx.setSelected(query.isEnabled());
        enabledChkbx.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Panel.Enabled.Desc"));
        // ActionListener fires only on user clicks, not on setSelected, so updatePanel's change to
        // the box does not reach the query here.
        enabledChkbx.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                query.setEnabled(enabledChkbx.isSelected());
            }
        });

        panel.add(queryDetailsDesc, "width 20:550, growx, pushx");
        panel.add(enabledChkbx);

        return panel;
    }

    private JPanel createSecurityPanel(final NamedQuery query) {
        // Setup security table

        securityTable = new SecurityTable(query.getPermissions());
        // Any model change, whether a cell edit, an added row or a removed row, pushes the whole
        // permissions list back to the query.
        securitySelectionListener = new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                query.setPermissions(securityTable.getPermissions());
            }
        };
        securityTable.getModel().addTableModelListener(securitySelectionListener);
        securityTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Delete is only usable while at least one row is selected; it starts disabled
                // below.
                removeButton.setEnabled(securityTable.getSelectedRowCount() > 0);
            }
        });

        // CREATE THE BUTTONS
        addButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("words.add"),
                JideToolbarButton.ADD_ICON) {
            public void actionPerformed(ActionEvent e) {
                securityTable.addEmptyRow();
            }
        });

        removeButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("words.delete"),
                JideToolbarButton.DELETE_ICON) {
            public void actionPerformed(ActionEvent e) {
                securityTable.removeSelectedRows();
            }
        });
        removeButton.setEnabled(false);

        refreshButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("words.refresh"),
                JideToolbarButton.REFRESH_ICON) {
            public void actionPerformed(ActionEvent e) {
                securityTable.refreshOptions();
                // After the options are refreshed, any cell edit in progress is stopped so its
                // value goes into the model.
                if (securityTable.getCellEditor() != null) securityTable.getCellEditor().stopCellEditing();
            }
        });

        JPanel buttonPanel = new JPanel(new MigLayout("ins 0"));
        buttonPanel.add(addButton, "wrap");
        buttonPanel.add(removeButton, "wrap");
        buttonPanel.add(refreshButton);

        securityTable.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Security.SecurityTooltip"));

        JPanel panel = new JPanel(new MigLayout("ins 0, fill"));
        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Security"), "wrap");
        panel.add(new JLabel(BundleUtil.i18n("NamedQueryWorkspace.Security.SecurityZone.Desc")),
                "width 20:550, growx, pushx, wrap");
        // "hmax 150px" caps the table's height; longer permission lists scroll.
        panel.add(new JideScrollPane(securityTable), "hmax 150px, growx, pushx");
        panel.add(buttonPanel, "top");

        return panel;
    }

    private JPanel createDescriptionPanel(NamedQuery query) {
        JPanel panel = new JPanel(new MigLayout("ins 0, wrap"));
        JLabel descriptionLabel = HeaderLabel.forKey("NamedQueryWorkspace.Panel.Description");
        descriptionTextArea = new JTextArea();
        descriptionTextArea.setText(query.getDescription());
        descriptionTextArea.setEditable(true);
        descriptionTextArea.setWrapStyleWord(true);
        descriptionTextArea.setLineWrap(true);

        // Two pixels of padding sit inside the gray line border so text doesn't touch it.
        int borderInset = 2;
        descriptionTextArea.setBorder(
            IgnitionSwingUtilities.compoundBorder(
                    new LineBorder(Color.GRAY),
                    new EmptyBorder(borderInset, borderInset, borderInset, borderInset)
            )
        );

        panel.add(descriptionLabel);
        // "h 100!" fixes the height at 100 pixels; width ranges from 20 to a preferred 550.
        panel.add(new JideScrollPane(descriptionTextArea), "width 20:550, h 100!, growx, pushx");
        return panel;
    }

    private JPanel createAdvancedOptions(final NamedQuery query) {
        JPanel panel = new JPanel(new MigLayout("ins 0"));

        // Create Checkbox and set default values
        cache= new JCheckBox(BundleUtil.i18n("NamedQueryWorkspace.Cache.Enable"));
        cache.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Cache.Tooltip"));
        cache.setSelected(query.isCachingEnabled());
        // Initial enabled state follows the checkbox; onActivate may override it for update
        // queries.
        cacheLimitSpinner.setEnabled(cache.isSelected());
        cacheRateCombobox.setEnabled(cache.isSelected());
        cacheRateCombobox.setRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                TimeUnits unit = (TimeUnits) value;
                // The label comes from a bundle key built from the unit's string form, so each
                // unit needs a matching "enums.TimeUnitsVerbose." entry.
                return new JLabel(BundleUtil.i18n("enums.TimeUnitsVerbose." + unit));
            }
        });

        // Add Listeners
        cache.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Toggling caching writes the flag to the query and enables or disables the amount
                // and unit controls to match.
                query.setCachingEnabled(cache.isSelected());
                cacheLimitSpinner.setEnabled(cache.isSelected());
                cacheRateCombobox.setEnabled(cache.isSelected());
                }
        });

        // Pattern "#,##0" shows whole numbers with grouping, so 1500 displays as "1,500"; three
        // columns set the field's width.
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(cacheLimitSpinner, "#,##0");
        editor.getTextField().setColumns(3);
        cacheLimitSpinner.setEditor(editor);
        // The value is set before the change listener is added, so loading the initial amount
        // doesn't write back to the query.
        cacheLimitSpinner.setValue(query.getCacheAmount());
        cacheLimitSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                query.setCacheAmount((Integer) cacheLimitSpinner.getValue());
            }
        });

        // Add all cache units
        cacheRateCombobox.addItem(TimeUnits.MS);
        cacheRateCombobox.addItem(TimeUnits.SEC);
        cacheRateCombobox.addItem(TimeUnits.MIN);
        cacheRateCombobox.setSelectedItem(query.getCacheUnit());
        cacheRateCombobox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                query.setCacheUnit((TimeUnits)cacheRateCombobox.getSelectedItem());
            }
        });

        // Set components in panel
        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Cache"), "wrap");
        panel.add(cache);
        panel.add(cacheLimitSpinner);
        panel.add(cacheRateCombobox, "wrap");

        return panel;
    }


    public JCheckBox getEnabledChkbx() {
        return enabledChkbx;
    }

    public JTextArea getDescriptionTextArea() {
        return descriptionTextArea;
    }

    /**
     * Loads nq's values into the existing controls; the held query stays the one the listeners
     * write to.
     */
    public void updatePanel(@Nonnull NamedQuery nq)
    {
        // setSelected fires no ActionListener, so this changes only the checkbox, not the held
        // query's enabled flag.
        enabledChkbx.setSelected(nq.isEnabled());

        // remove the listener so that we don't fire multiple times
        securityTable.getDefaultEditor(String.class).cancelCellEditing();
        // With the listener detached, loading nq's permissions does not push them into the held
        // query.
        securityTable.getModel().removeTableModelListener(securitySelectionListener);
        securityTable.update(nq.getPermissions());
        securityTable.getModel().addTableModelListener(securitySelectionListener);

        descriptionTextArea.setText(nq.getDescription());
        // Unlike the checkbox above, these setters fire the item and change listeners, so nq's
        // caching flag, amount and unit are also written into the held query.
        cache.setSelected(nq.isCachingEnabled());
        cacheLimitSpinner.setValue(nq.getCacheAmount());
        cacheRateCombobox.setSelectedItem(nq.getCacheUnit());
    }
}
