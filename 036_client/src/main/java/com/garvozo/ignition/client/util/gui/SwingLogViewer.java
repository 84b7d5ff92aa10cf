/*
 * Swing panel for browsing logback events stored in a RAFCircularBuffer file: a checkbox list of
 * logger names, a sortable event table with message search, a details pane, and display settings
 * at the bottom. A FindAllLoggers worker scans the buffer once, counts events per logger and fills
 * the checkbox list. Ticking loggers fires a selectedLoggers property change, which posts a table
 * reload; a message search also triggers a reload. Each reload runs an Updater worker that walks
 * the buffer backward through an EventFilter built from the current selection and search filter,
 * then swaps the result into LoggingTableModel on the EDT. DisplaySettings fires nameVerbosity and
 * dateFormat changes that make the table and the logger list render again, and main expands a
 * .bin.gz log into a temporary file before showing the panel.
 */
package com.garvozo.ignition.client.util.gui;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEventVO;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.util.RAFCircularBuffer;
import com.jidesoft.comparator.AlphanumComparator;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.DefaultCaret;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class SwingLogViewer extends JPanel {
    /**
     * Shared by the FindAllLoggers scan and every Updater reload, both of which iterate it in
     * background workers.
     */
    private final RAFCircularBuffer<LoggingEventVO> buffer;
    private JTable table;
    private LoggingTableModel model;
    private LoadingLabel loadingLabel;
    private LoggerList loggers;
    private DisplaySettings settings;

    public SwingLogViewer(File file) throws IOException {
        super(new MigLayout());

        // open up the buffer
        buffer = new RAFCircularBuffer<LoggingEventVO>(file, 20 * 1024, false);

        // Must exist before the table model and renderers below, because LoggingTableModel
        // registers listeners on it in its constructor and the renderers call settings.format and
        // settings.renderLogger.
        settings = new DisplaySettings();

        // instantiate + construct our ui pieces
        loggers = new LoggerList();
        // Created before SearchPanel and SelectedEventDisplay, whose constructors reach model and
        // table through the outer instance; moving these lines after them would leave those fields
        // null.
        model = new LoggingTableModel(buffer);
        table = new JTable(model);
        // With sorting on, view row indexes differ from model indexes, so SelectedEventDisplay
        // converts them before reading model.list.
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // getColumnClass declares column 0 as Date, so the row sorter orders by timestamp while
        // this renderer shows the text from the user-chosen DateFormat.
        table.getColumn("Time").setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setText(settings.format((Date)value));
                return this;
            }
        });
        // The Level cell receives the whole event (getValueAt column 1), not just the level, so
        // the renderer can show the level name and switch to bold when the event carries a
        // throwable.
        table.getColumn("Level").setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                ILoggingEvent event = (ILoggingEvent)value;
                setText(event.getLevel().toString());
                if ( event.getThrowableProxy() != null ){
                    setFont(table.getFont().deriveFont(Font.BOLD));
                } else {
                    // The font is reset explicitly because one renderer component paints every
                    // cell; without this, a bold row would carry over into the rows painted after
                    // it.
                    setFont(table.getFont());
                }
                return this;
            }
        });

        table.getColumn("Time").setPreferredWidth(100);
        table.getColumn("Level").setPreferredWidth(40);
        table.getColumn("Logger").setPreferredWidth(100);
        table.getColumn("Message").setPreferredWidth(400);

        // setup the loading screen
        loadingLabel = new LoadingLabel();
        loadingLabel.setText("Loading...");
        loadingLabel.setFillBackground(true);
        loadingLabel.setBackground(LoadingLabel.SEMI_TRANSPARENT);
        loadingLabel.setIcon(LoadingLabel.LOADING_GIF);
        loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // stack the loading screen over the table
        JPanel overlay = new JPanel(new FillingLayout()) {
            @Override
            public boolean isOptimizedDrawingEnabled() {
                return false;
            }
        };
        overlay.add(loadingLabel);
        overlay.add(new JScrollPane(table));

        // construct a panel to hold the search panel and overlaid-table
        JPanel tableAndSearch = new JPanel(new BorderLayout());
        tableAndSearch.add(overlay, BorderLayout.CENTER);
        // SearchPanel's constructor registers a TableModelListener on model, so it has to be
        // created after model.
        tableAndSearch.add(new SearchPanel(), BorderLayout.NORTH);

        // make a panel to hold the details for a selected event
        SelectedEventDisplay eventDisplay = new SelectedEventDisplay();

        // pile the table and event details into a split-pane
        JideSplitPane tableSplit = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        tableSplit.addPane(tableAndSearch);
        tableSplit.addPane(eventDisplay);

        // pile the logger list and table area side by side into a split-pane
        JideSplitPane split = new JideSplitPane();
        split.addPane(loggers);
        split.addPane(tableSplit);
        add(split, "push, grow, wrap");

        // add the settings panel at the bottom of the window
        add(settings, "growx");

        // and add a listener to buzz the table when likely filters change
        loggers.addPropertyChangeListener("selectedLoggers", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                EventQueue.invokeLater(updateLater);
            }
        });
        // Initial load; no logger is ticked yet, so EventFilter rejects every event on this first
        // pass.
        EventQueue.invokeLater(updateLater);

        // a hack to properly size the pane dividers
        Later.setDividerLocation(tableSplit, 0, 500);
        Later.setDividerLocation(split, 0, 250);
    }

    /**
     * Holds the user's display choices and reports changes as property changes on this panel:
     * nameVerbosity when the spinner moves and dateFormat when Enter is pressed in the date field.
     * The appender format fires nothing and is read fresh on each use.
     */
    private class DisplaySettings extends JPanel {
        private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
        private JSpinner nameVerbosity;
        private JTextField dateFormatField = new JTextField("yyyy/MM/dd HH:mm:ss:SSS");
        private JTextField appenderFormatField = new JTextField("%s | %-5s | [%-30s] %s");

        public DisplaySettings() {
            super(new MigLayout("ins 0, ax 50%, gapx 20px"));

            // Starts at 1 with a minimum of 1, so renderLogger keeps at least the last name
            // segment.
            nameVerbosity = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));

            add(new HeaderLabel("Logger Names"));
            add(new HeaderLabel("Date Format"));
            add(new HeaderLabel("Appender Format"), "wrap");
            add(nameVerbosity, "gapleft 2px, wmax 45px");
            add(dateFormatField, "gapleft 2px, wmin 200px");
            add(appenderFormatField, "gapleft 2px, wmin 200px");

            nameVerbosity.getModel().addChangeListener(new ChangeListener() {
                // A spinner ChangeEvent carries no previous value, so the listener remembers it to
                // give listeners a real old/new pair; firePropertyChange sends nothing when the
                // two are equal.
                Object oldValue = nameVerbosity.getValue();
                public void stateChanged(ChangeEvent e) {
                    firePropertyChange("nameVerbosity", oldValue, nameVerbosity.getValue());
                    oldValue = nameVerbosity.getValue();
                }
            });

            // Runs only on Enter. The text is compiled into a new SimpleDateFormat, which throws
            // IllegalArgumentException for an invalid pattern before the old format is replaced.
            dateFormatField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DateFormat newFormat = new SimpleDateFormat(dateFormatField.getText());
                    DateFormat oldFormat = dateFormat;
                    dateFormat = newFormat;
                    firePropertyChange("dateFormat", oldFormat, newFormat);
                }
            });
        }

        /**
         * Read on every details refresh as a java.util.Formatter pattern that is filled with time,
         * level, logger and message, in that order.
         */
        public String getAppenderFormat() {
            return appenderFormatField.getText();
        }

        public String format(Date date) {
            return dateFormat.format(date);
        }

        /**
         * Keeps only the last `verbosity` dot-separated segments. For example, "a.b.c.D" with
         * verbosity 2 gives "c.D"; with verbosity 9, Math.max clamps the start to 0 and the full
         * name comes back.
         */
        public String renderLogger(String loggerName) {
            int verbosity = ((Number)nameVerbosity.getValue()).intValue();
            String[] parts = StringUtils.split(loggerName, '.');
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, parts.length - verbosity); i < parts.length; i++) {
                sb.append(parts[i]);
                if (i < parts.length - 1)
                    sb.append(".");
            }
            return sb.toString();
        }
    }

    /**
     * Left-hand panel with a filter field over a CheckBoxList of loggers, whose model is installed
     * only when the FindAllLoggers scan completes. Checkbox changes are coalesced into
     * updateSelection, which publishes the ticked Logger objects as the selectedLoggers property.
     */
    private class LoggerList extends JPanel {
        private LoggerListModel loggerModel;
        private CheckBoxList loggerList;
        /**
         * Stays empty until the user ticks something, which makes every EventFilter reject all
         * events.
         */
        private List<Logger> selectedLoggers = Collections.emptyList();

        LoggerList() {
            super(new MigLayout("ins 0"));
            loggerList = new CheckBoxList();

            add(new HeaderLabel("Search Loggers"), "wrap");
            // filterField is declared below this constructor, but as an instance field initializer
            // it is already assigned when this body runs.
            add(filterField, "gapleft 2px, pushx, growx, wrap");
            add(new JScrollPane(loggerList), "push, grow");

            loggerList.getCheckBoxListSelectionModel().addListSelectionListener(loggerListListener);

            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    new FindAllLoggers().execute();
                }
            });

            // Shows the name shortened to the current verbosity plus its event count; the ALL
            // entry is not a Logger and keeps the default text.
            loggerList.setCellRenderer(new DefaultListCellRenderer() {

                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if ( value instanceof Logger ){
                        Logger logger = (Logger)value;
                        setText(String.format("%s (%d)", settings.renderLogger(logger.name), logger.count));
                    }
                    return this;
                }
            });
        }

        public List<Logger> getSelectedLoggers() {
            return selectedLoggers;
        }

        /**
         * Blank text clears the filter so every logger shows again; otherwise QuickFilterField's
         * filter for the typed text goes to the model, which hides names the filter reports as
         * filtered.
         */
        private QuickFilterField filterField = new QuickFilterField() {
            public void applyFilter(String s) {
                if (StringUtils.isBlank(s)) {
                    loggerModel.clearFilter();
                } else {
                    Filter<String> filter = getFilter();
                    loggerModel.applyFilter(filter);
                }
            }
        };

        private ListSelectionListener loggerListListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                EDTUtil.coalescingInvokeLater(updateSelection);
            }
        };

        private Runnable updateSelection = new Runnable() {
            public void run() {
                Object[] selected = loggerList.getCheckBoxListSelectedValues();
                List<Logger> newList = new ArrayList<Logger>(selected.length);
                for (Object o : selected) {
                    // Only Logger entries are kept; the ALL entry at index 0 of the model is not
                    // one.
                    if (o instanceof Logger) {
                        newList.add((Logger)o);
                    }
                }

                List<Logger> oldList = selectedLoggers;
                // A new list replaces the old one rather than being mutated. If it equals the old
                // list element by element, firePropertyChange sends nothing and no reload happens.
                selectedLoggers = newList;
                firePropertyChange("selectedLoggers", oldList, newList);
            }
        };

        /**
         * Keeps every discovered logger in unfilteredList and exposes filteredList, sorted by
         * displayed name, behind a synthetic ALL entry at index 0.
         */
        private class LoggerListModel extends AbstractListModel {
            List<Logger> unfilteredList = new ArrayList<Logger>();
            List<Logger> filteredList = new ArrayList<Logger>();

            private Filter<String> filter = null;

            LoggerListModel() {
                // Rendered names change with verbosity, so the filtering and sort are redone when
                // it changes.
                settings.addPropertyChangeListener("nameVerbosity", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        LoggerListModel.this.update();
                    }
                });
            }

            /**
             * Rebuilds filteredList from scratch each time: it drops names the filter reports as
             * filtered, then sorts by the shortened name using JIDE's AlphanumComparator.
             */
            public void update() {
                filteredList.clear();

                for (Logger logger : unfilteredList) {
                    if (filter != null && filter.isValueFiltered(logger.name)) {
                        continue;
                    }
                    filteredList.add(logger);
                }

                Collections.sort(filteredList, new Comparator<Logger>() {
                    AlphanumComparator alpha = new AlphanumComparator(false);

                    public int compare(Logger o1, Logger o2) {
                        String s1 = settings.renderLogger(o1.name);
                        String s2 = settings.renderLogger(o2.name);
                        return alpha.compare(s1, s2);
                    }
                });

                // The range includes the ALL row, because getSize counts it.
                fireContentsChanged(this, 0, getSize() - 1);
            }

            /**
             * Example: if three loggers pass the filter, the size is 4; index 0 is ALL and index 2
             * maps to filteredList.get(1).
             */
            public int getSize() {
                return filteredList.size() + 1;
            }

            public Object getElementAt(int index) {
                if (index == 0) return CheckBoxList.ALL_ENTRY;
                return filteredList.get(index - 1);
            }

            /**
             * Neither refreshes filteredList nor notifies listeners; the caller must call update()
             * afterwards, as FindAllLoggers.done does.
             */
            public void addLogger(Logger logger) {
                unfilteredList.add(logger);
            }

            public void clearFilter() {
                applyFilter(null);
            }

            public void applyFilter(Filter<String> filter) {
                this.filter = filter;
                update();
            }
        }

        /**
         * Scans the whole buffer in the background, counting events per logger name, then builds a
         * fresh LoggerListModel on the EDT and installs it.
         */
        private class FindAllLoggers extends SwingWorker<Map<String, AtomicInteger>, Void> implements RAFCircularBuffer.Filter<LoggingEventVO> {
            Map<String, AtomicInteger> map = new HashMap<String, AtomicInteger>();

            protected Map<String, AtomicInteger> doInBackground() throws Exception {
                buffer.iterateForward(this);
                return map;
            }

            protected void done() {
                try {
                    // get() returns the map filled by doInBackground; the order of the names does
                    // not matter because update() sorts them.
                    Map<String, AtomicInteger> map = get();
                    List<String> names = new ArrayList<String>(map.keySet());

                    LoggerListModel model = new LoggerListModel();
                    for (String logger : names) {
                        model.addLogger(new Logger(logger, map.get(logger).get()));
                    }
                    // The model is populated and sorted before it is installed, so the list never
                    // shows a partial set.
                    model.update();

                    loggerModel = model;
                    loggerList.setModel(model);
                } catch (InterruptedException e) {
                    e.printStackTrace();  // todo: handle later
                } catch (ExecutionException e) {
                    e.printStackTrace();  // todo: handle later
                }
            }

            /**
             * Counts one event for its logger name. For example, three events from "a" and one
             * from "b" leave a=3 and b=1. The counts are taken from map, not from what the
             * iteration returns.
             */
            public boolean accept(LoggingEventVO object) {
                String logger = object.getLoggerName();
                if (map.containsKey(logger)) {
                    map.get(logger).incrementAndGet();
                } else {
                    map.put(logger, new AtomicInteger(1));
                }
                return false;
            }

            public boolean finished() {
                return false;
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so updateLater is already set when the
     * constructor posts it. Each run starts a new Updater worker.
     */
    private Runnable updateLater = new Runnable() {
        public void run() {
            model.update();
        }
    };

    /**
     * Entry in the logger list: a full logger name plus the number of buffered events it had when
     * the scan ran. Equality and hash code use only the name, so the count never affects
     * comparisons.
     */
    private class Logger {
        public final String name;
        private final int count;

        public Logger(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public String toString() {
            // Differs from the list renderer's "short (count)" text; this form appears only where
            // the list falls back to toString.
            return String.format("%s [%d]", name, count);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Logger && ((Logger)obj).name.equals(name);
        }
    }

    /**
     * Table rows are the events returned by the last Updater run, held in list and replaced as a
     * whole. Settings changes only call fireTableDataChanged, so the cells render again without
     * the buffer being read.
     */
    private class LoggingTableModel extends AbstractTableModel {
        final RAFCircularBuffer<LoggingEventVO> buf;
        /**
         * Empty until the first Updater finishes; SelectedEventDisplay reads it directly by model
         * index.
         */
        List<LoggingEventVO> list = Collections.emptyList();
        private Filter<String> searchFilter;
        /**
         * Number of events the last EventFilter was offered, matching or not; shown as the
         * right-hand figure in the search count label.
         */
        private int totalMessages = 0;

        private LoggingTableModel(RAFCircularBuffer<LoggingEventVO> buf) {
            this.buf = buf;

            PropertyChangeListener changeListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    fireTableDataChanged();
                }
            };
            settings.addPropertyChangeListener("nameVerbosity", changeListener);
            settings.addPropertyChangeListener("dateFormat", changeListener);
        }

        public void update() {
            new Updater().execute();
        }

        /**
         * Stores the search filter and then reloads; a null filter disables message matching in
         * EventFilter.
         */
        public void filter(Filter<String> filter) {
            searchFilter = filter;
            update();
        }

        /**
         * Constructed on the EDT, where it captures the logger selection in a new EventFilter and
         * shows the loading label before the background scan starts.
         */
        private class Updater extends SwingWorker<List<LoggingEventVO>, Void> {
            EventFilter filter;

            Updater() {
                filter = new EventFilter();
                loadingLabel.setVisible(true);
            }

            protected List<LoggingEventVO> doInBackground() throws Exception {
                // Walks the buffer backward through the EventFilter; the returned list becomes the
                // table rows in done().
                return buf.iterateBackward(filter);
            }

            @Override
            protected void done() {
                // Hidden before get(), so the label also disappears when the scan failed.
                loadingLabel.setVisible(false);
                try {
                    list = get();
                    // Read after get() has returned, when the worker's count is final.
                    totalMessages = filter.total;
                    fireTableDataChanged();
                } catch (InterruptedException e) {
                    e.printStackTrace();   // todo: handle later
                } catch (ExecutionException e) {
                    e.printStackTrace();  // todo: handle later
                }
            }
        }

        /**
         * Accepts an event only when its logger is among the ticked loggers and, if a search
         * filter is set, that filter does not report the formatted message as filtered.
         */
        private class EventFilter implements RAFCircularBuffer.Filter<ILoggingEvent> {

            final int target = 20;

            Set<String> activeLoggerNames = new HashSet<String>();
            int found = 0;
            int total = 0;

            public EventFilter() {
                // Copied into a name set at construction, so checkbox changes made later do not
                // affect a scan already running.
                List<Logger> selectedLoggers = loggers.getSelectedLoggers();
                for (Logger l : selectedLoggers) {
                    activeLoggerNames.add(l.name);
                }
            }

            public boolean accept(ILoggingEvent object) {
                // Incremented before any test, so total counts every event offered, rejected ones
                // included.
                total++;
                if (!activeLoggerNames.contains(object.getLoggerName())) {
                    return false;
                }

                // The search matches getFormattedMessage, while the table's Message column shows
                // getMessage, the unformatted pattern.
                if (searchFilter != null && searchFilter.isValueFiltered(object.getFormattedMessage())) {
                    return false;
                }

                found++;
                return true;
            }

            public boolean finished() {
                return false;
            }
        }

        public int getRowCount() {
            return list.size();
        }

        public int getTotalMessages() {
            return totalMessages;
        }

        public int getColumnCount() {
            // Four fixed columns. The values and names below use the same order 0 to 3, and any
            // other index becomes Message in getValueAt or "?" in getColumnName.
            return 4;
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Date is Comparable, so the row sorter compares column 0 by time; the Object columns
            // are compared as strings through toString.
            return col == 0 ? Date.class : Object.class;
        }

        public Object getValueAt(int row, int col) {
            switch (col) {
                case 0:
                    // A new Date is made on each call, and the Time renderer formats it with the
                    // current DateFormat.
                    return new Date(list.get(row).getTimeStamp());
                case 1:
                    return list.get(row);
                case 2:
                    // The name is already shortened here, so sorting the Logger column follows the
                    // text that is displayed.
                    return settings.renderLogger(list.get(row).getLoggerName());
                default:
                    return list.get(row).getMessage().toString();
            }
        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return "Time";
                case 1:
                    return "Level";
                case 2:
                    return "Logger";
                case 3:
                    return "Message";
                default:
                    return "?";
            }
        }
    }

    /**
     * Message search box plus a matched/total counter. Typing is queued through
     * EDTUtil.coalescingInvokeLater, and the runnable then passes the QuickFilterField's filter to
     * model.filter, which starts a reload.
     */
    private class SearchPanel extends JPanel {
        QuickFilterField filterField = new QuickFilterField() {
            public void applyFilter(String s) {
                // The typed string is not used; the runnable calls getFilter() itself when it
                // runs.
                EDTUtil.coalescingInvokeLater(applyFilter);
            }
        };

        private Runnable applyFilter = new Runnable() {
            public void run() {
                Filter<String> filter = filterField.getFilter();
                model.filter(filter);
            }
        };

        private JLabel countLabel = new JLabel("---");

        SearchPanel() {
            super(new MigLayout("ins 0 0 4 0"));
            add(new HeaderLabel("Search Messages"), "wrap");
            add(filterField, "gapleft 2px, pushx, growx");

            add(countLabel);

            model.addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    // Example: 12 rows out of 3456 counted events show as "12/3,456"; %,d adds
                    // grouping separators.
                    countLabel.setText(String.format("%,d/%,d", model.getRowCount(), model.getTotalMessages()));
                }
            });
        }
    }

    /**
     * Read-only monospaced pane that prints each selected table row with the appender format,
     * followed by the stack trace when the event has a throwable.
     */
    private class SelectedEventDisplay extends JPanel {
        JTextArea textArea = new JTextArea();

        SelectedEventDisplay() {
            super(new MigLayout("ins 0"));

            textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
            textArea.setEditable(false);
            ((DefaultCaret)textArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            add(new JScrollPane(textArea), "push, grow");

            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateTextArea();
                }
            });
        }

        /**
         * Rebuilt from all selected rows on every selection change; with nothing selected, the
         * text becomes empty.
         */
        void updateTextArea() {
            int[] selected = table.getSelectedRows();

            final StringBuilder sb = new StringBuilder();
            final Formatter f = new Formatter(sb);
            // The user pattern receives four arguments: formatted time, level, shortened logger
            // and formatted message; the added newline puts each event on its own line.
            String formatString = settings.getAppenderFormat() + "\n";

            for (int i : selected) {
                // The table is sorted, so each view index must be converted before it indexes
                // model.list.
                int index = table.convertRowIndexToModel(i);
                ILoggingEvent event = model.list.get(index);
                Date time = new Date(event.getTimeStamp());
                f.format(formatString, settings.format(time),
                        event.getLevel(),
                        settings.renderLogger(event.getLoggerName()),
                        event.getFormattedMessage());
                if ( event.getThrowableProxy() != null ){
                    f.format("%s\n", ThrowableProxyUtil.asString(event.getThrowableProxy()));
                }
            }
            f.flush();

            textArea.setText(sb.toString());
        }
    }

    /**
     * Standalone entry point: it takes a path argument or asks with a file chooser, requires a
     * .bin.gz name, expands the gzip into a temporary .bin file that is deleted on exit, and opens
     * the viewer on that uncompressed copy.
     */
    public static void main(String[] args) {
        File file = null;
        if (args.length > 0) {
            file = new File(args[0]);
        } else {
            final JFileChooser chooser = new JFileChooser();
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            int option = chooser.showOpenDialog(null);
            // Cancelling the dialog leaves file null, and main then does nothing.
            if (option == JFileChooser.APPROVE_OPTION) {
                file = chooser.getSelectedFile();
            }
        }

        if (file != null) {
            if (!file.exists()) {
                System.err.printf("File \"%s\" doesn't exist.", file.getName());
            } else if (!file.getName().toLowerCase().endsWith(".bin.gz")) {
                System.err.printf("File \"%s\" is not a binary log file. Exiting.", file.getPath());
            } else {

                System.out.printf("Loading log file \"%s\"...\n", file.getPath());

                try {
                    // The viewer's buffer is opened on this expanded copy, not on the .gz file
                    // itself.
                    File temp = File.createTempFile("logs", ".bin");
                    temp.deleteOnExit();
                    System.out.printf("Exploding log file to \"%s\"...\n", temp.getPath());

                    GZIPInputStream in = new GZIPInputStream(new FileInputStream(file));
                    FileOutputStream out = new FileOutputStream(temp);
                    IOUtils.copy(in, out);
                    in.close();
                    out.close();

                    JFrame f = new JFrame("Log Viewer");
                    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    f.setContentPane(new SwingLogViewer(temp));
                    f.setSize(1024, 768);
                    f.setVisible(true);
                } catch (IOException e) {
                    e.printStackTrace();  // todo: handle later
                }
            }
        }
    }

}
