/*
 * Lists each logger the logback context knows, one row per logger, with its name and its own
 * level. The table shows the filter field's display model wrapped around LoggersModel, so
 * filtering sits between the table and the data. Editing a Level cell calls setLevel on that
 * logger at once. There is no undo, and refresh must be called to pick up loggers created later.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import com.jidesoft.grid.QuickTableFilterField;
import org.slf4j.LoggerFactory;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.List;

/**
 * The loggers of this process with their levels: the Level column can be edited to change a
 * logger's level at run time (an empty choice makes it inherit its parent's). The rows shown are
 * those the filter field lets through.
 */
public class LoggingLevelsTable extends PrettyTable {

    /**
     * Shown for loggers without a level of their own. Choosing it in the editor clears the level,
     * because it is not a Level.
     */
    private static final Object INHERITED = "";
    private static final Object[] CHOICES = {
        INHERITED, Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.OFF
    };

    private final LoggersModel model = new LoggersModel();

    public LoggingLevelsTable(QuickTableFilterField filterField) {
        // The filter field must wrap the model before the table takes its display model, or the
        // table would show the raw model unfiltered.
        filterField.setTableModel(model);
        setModel(filterField.getDisplayTableModel());
        // Column 1 is Level; its combo box offers the empty choice and the six levels.
        getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(CHOICES)));
        getTableHeader().setReorderingAllowed(false);
        refresh();
    }

    /**
     * Reads the loggers and their levels again.
     */
    public void refresh() {
        model.reload();
    }

    private static final class LoggersModel extends AbstractTableModel {
        private List<Logger> loggers = new ArrayList<>();

        void reload() {
            // If slf4j is not bound to logback, the factory is not a LoggerContext and the table
            // is left empty.
            Object factory = LoggerFactory.getILoggerFactory();
            loggers = factory instanceof LoggerContext
                ? new ArrayList<>(((LoggerContext) factory).getLoggerList())
                : new ArrayList<>();
            // Every row may have changed, so the whole table and filter re-read.
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return loggers.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Logger" : "Level";
        }

        @Override
        public Object getValueAt(int row, int column) {
            Logger logger = loggers.get(row);
            if (column == 0) {
                return logger.getName();
            }
            // A null level means the logger inherits one, shown as the empty choice.
            return logger.getLevel() == null ? INHERITED : logger.getLevel();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 1;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column != 1) {
                return;
            }
            Logger logger = loggers.get(row);
            // Anything but a Level, such as the empty choice, becomes null, which clears the
            // logger's own level.
            Level level = value instanceof Level ? (Level) value : null;
            // the root logger must keep a level
            if (level == null && Logger.ROOT_LOGGER_NAME.equals(logger.getName())) {
                return;
            }
            logger.setLevel(level);
            // Only the edited row is redrawn. Children that inherit the new level still show the
            // empty choice.
            fireTableRowsUpdated(row, row);
        }
    }
}
