/*
 * Lists the scripts that ScriptManager reports as running and lets the user refresh the list or
 * interrupt selected scripts. getMainPanel builds the table, the fixed column widths, the duration
 * renderer and two icon buttons. notifyOpened and both buttons go through ScriptTable.refresh.
 * That call rebuilds the model rows from ScriptManager.executingScripts and repaints. Rows are a
 * snapshot: elapsed times are computed when refresh runs and do not advance until the next
 * refresh.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.ScriptManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ScriptsTab extends AbstractTabOption {

    private static final String NAME = BundleUtil.get().getString("Diagnostics.Scripts.Title");
    private static final String DESC = BundleUtil.get().getString("Diagnostics.Scripts.Subtitle");

    public static final VectorIcon smallIcon = VectorIcons.get("script");
    public static final VectorIcon largeIcon = VectorIcons.get("script").getScaledInstance(24);

    /**
     * Created only in getMainPanel. notifyOpened and both button actions dereference it, so
     * getMainPanel must run before the tab is opened.
     */
    private ScriptTable scriptTable;

    public ScriptsTab() {
        super(NAME, DESC, smallIcon, largeIcon);
    }

    @Override
    public JPanel getMainPanel() {
        JPanel mainPanel = new JPanel(new MigLayout());

        scriptTable = new ScriptTable();
        JScrollPane scrollPane = new JScrollPane(scriptTable);

        // fixed-width thread id column
        TableColumn column = scriptTable.getColumnModel().getColumn(0);
        column.setMinWidth(80);
        column.setPreferredWidth(80);
        column.setMaxWidth(80);

        // Column 2 holds elapsed milliseconds as a Long. It is pinned to 150 px and shown through
        // the duration renderer below.
        column = scriptTable.getColumnModel().getColumn(2);
        column.setMinWidth(150);
        column.setPreferredWidth(150);
        column.setMaxWidth(150);

        column.setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(
                    JTable table, Object value,
                    boolean isSelected, boolean hasFocus,
                    int row, int column) {

                // Turns millis into a compact text. For 90061000 ms, the ISO form "PT25H1M1S"
                // loses its "PT" prefix and gets a space after each unit except the last, giving
                // "25h 1m 1s". For 1500 ms the result is "1.5s", and 0 ms gives "0s".
                String duration = Duration.ofMillis((Long) value).toString()
                        .substring(2)
                        .replaceAll("(\\d[HMS])(?!$)", "$1 ")
                        .toLowerCase();
                setText(duration);
                return this;
            }
        });

        // Several rows can be selected, so one terminate press can interrupt several scripts.
        scriptTable.setRowSelectionAllowed(true);

        JPanel buttonPanel = new JPanel();

        JButton refreshButton = new JButton(new AbstractAction(null, VectorIcons.get("refresh")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                scriptTable.refresh();
            }
        });
        refreshButton.setToolTipText(BundleUtil.i18n("words.refresh"));
        buttonPanel.add(refreshButton);

        JButton terminateButton = new JButton(new AbstractAction(null, VectorIcons.get("delete")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // For each selected row index, the thread id is read from model column 0 and
                // passed to ScriptManager.interrupt.
                Arrays.stream(scriptTable.getSelectedRows())
                        .forEach((r) -> {
                            Long id = TypeUtilities.toLong(scriptTable.getModel().getValueAt(r, 0));
                            ScriptManager.interrupt(id);
                        });

                // The refresh is queued to run after this handler returns, so clearSelection takes
                // effect first and the rebuilt list is read a little later than the interrupts.
                SwingUtilities.invokeLater(scriptTable::refresh);
                scriptTable.clearSelection();
            }
        });
        terminateButton.setToolTipText(BundleUtil.i18n("Diagnostics.Scripts.Terminate"));
        buttonPanel.add(terminateButton);

        mainPanel.add(buttonPanel, "wrap");
        mainPanel.add(scrollPane, "push, grow");

        return mainPanel;
    }

    @Override
    public String getTip() {
        return null;
    }

    @Override
    public void notifyClosed() {

    }

    @Override
    public void notifyOpened() {
        scriptTable.refresh();
    }

    private static class ScriptTableModel extends AbstractTableModel {

        /**
         * Order matches the per-row lists built in refresh: thread id, description, elapsed
         * millis.
         */
        private List<String> columnNames = List.of(
                BundleUtil.get().getStringLenient("Diagnostics.ThreadView.ThreadColumnTitle"),
                BundleUtil.get().getStringLenient("Diagnostics.Scripts.DescriptionColumn"),
                BundleUtil.get().getStringLenient("Diagnostics.Scripts.ElapsedTimeColumn"));

        /**
         * Each inner list is one row of exactly three values. refresh replaces the whole list
         * rather than editing it.
         */
        private List<List> rowData = new ArrayList<>();

        /**
         * Fills rows at construction, so the table shows data before the first explicit refresh.
         */
        ScriptTableModel() {
            refresh();
        }

        @Override
        public int getColumnCount() {
            return columnNames.size();
        }

        @Override
        public int getRowCount() {
            return rowData.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return rowData.get(rowIndex).get(columnIndex);
        }

        @Override
        public String getColumnName(int col) {
            return columnNames.get(col);
        }

        public void refresh() {

            // One timestamp is shared by every row, so all elapsed values are measured against the
            // same instant.
            long currentTime = System.currentTimeMillis();
            // A null description becomes an empty string. Rows are sorted by elapsed time, longest
            // first: scripts started 5000 ms and 2000 ms ago appear in that order.
            rowData = (List) ScriptManager.executingScripts().stream()
                    .map(info -> List.<Object>of(
                            info.threadId,
                            StringUtils.defaultString(info.description),
                            currentTime - info.startTime))
                    .sorted(Comparator.comparing(r -> (Long) r.get(2), Comparator.reverseOrder()))
                    .collect(Collectors.toList());
        }
    }

    private static class ScriptTable extends PrettyTable {
        private final ScriptTableModel model;

        ScriptTable() {
            model = new ScriptTableModel();
            setModel(model);
            // Disabling header dragging keeps the column order that the width and renderer setup
            // in getMainPanel assumed.
            getTableHeader().setReorderingAllowed(false);
        }

        /**
         * Only swaps the model's rows and repaints; no table-model change event is fired here.
         */
        void refresh() {
            model.refresh();
            repaint();
        }
    }
}
