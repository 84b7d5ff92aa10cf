/*
 * Shows a read-only preview table of the instances the wizard will create, with one row per
 * generated instance name and a count label below it. Instance names fill the first column, and
 * the parameter columns follow in alphanumeric order of parameter name. setData regenerates the
 * names and the per-parameter value lists from the configuration and puts in a fresh table model
 * each time. It then resizes the columns and updates the count.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.TagInstanceConfiguration;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel presenting a preview table for the UDT instances that will be created.
 */
class PreviewPanel extends JPanel {
    private final JideTable previewTable;
    private final InstanceCounterLabel instanceCountLabel;

    public PreviewPanel() {
        super(new MigLayout("insets 0, fill, wrap"));

        previewTable = createPreviewTable();
        instanceCountLabel = new InstanceCounterLabel();
        // Starts at zero so the label has text before any data arrives.
        instanceCountLabel.setCount(0);

        add(HeaderLabel.forKey("UDTInstanceWizard.Labels.Preview"));
        add(new JScrollPane(previewTable), "grow, push");
        add(instanceCountLabel);
    }

    private static JideTable createPreviewTable() {
        JideTable table = new JideTable();
        table.setRowHeight(24);
        table.setBorder(BorderFactory.createEmptyBorder());
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(256);
        table.setFillsBottom(false);
        // Row selection is off because the table is only a preview.
        table.setRowSelectionAllowed(false);

        return table;
    }

    void setData(TagInstanceConfiguration configuration) {
        List<String> instanceNames = configuration.generateInstanceNames();
        // Each parameter's list is generated for the number of instance names, so list positions
        // line up with table rows.
        Map<String, List<?>> parameters = configuration.generateParameterMap(instanceNames.size());

        // Replacing the whole model, rather than updating it, lets the set of columns change when
        // parameters are added or removed.
        previewTable.setModel(new InstanceWizardTableModel(instanceNames, parameters));
        TableUtils.autoResizeAllColumns(previewTable);
        instanceCountLabel.setCount(instanceNames.size());
    }

    private static class InstanceCounterLabel extends StyledLabel {
        public void setCount(int count) {
            StyledLabelBuilder.setStyledText(
                this,
                BundleUtil.i18n("UDTInstanceWizard.Labels.InstanceCount", count)
            );
        }
    }

    private static class InstanceWizardTableModel extends AbstractTableModel {
        private final List<String> instanceNames;
        private final Map<String, List<?>> paramValues;
        private final List<String> parameterNames;

        public InstanceWizardTableModel(List<String> instanceNames, Map<String, List<?>> paramValues) {
            this.instanceNames = instanceNames;
            this.paramValues = paramValues;


            // Column order is fixed once here by sorting the map keys, so table column n+1 always
            // shows parameterNames entry n.
            this.parameterNames = paramValues.keySet().stream().sorted(Comparators.alphaNumeric()).toList();
        }


        @Override
        public int getRowCount() {
            return instanceNames.size();
        }

        @Override
        public int getColumnCount() {
            // One column holds the instance name, plus one column per parameter.
            return paramValues.size() + 1;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return BundleUtil.i18n("UDTInstanceWizard.Labels.Table.InstanceName");
            }
            return getParameterName(column - 1);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return instanceNames.get(rowIndex);
            }
            String paramName = getParameterName(columnIndex - 1);
            List<?> values = paramValues.get(paramName);
            // An empty value list leaves that column blank in every row. Otherwise the row index
            // picks that instance's value, so row 2 reads element 2.
            if (values.isEmpty()) {
                return null;
            } else {
                return values.get(rowIndex);
            }
        }

        private String getParameterName(int columnIndex) {
            return parameterNames.get(columnIndex);
        }
    }
}
