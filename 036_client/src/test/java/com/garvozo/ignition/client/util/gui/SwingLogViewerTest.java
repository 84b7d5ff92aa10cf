package com.garvozo.ignition.client.util.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.LoggingEventVO;

import com.garvozo.ignition.common.util.RAFCircularBuffer;
import com.jidesoft.swing.CheckBoxList;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The diagnostics log viewer opens a binary log file, lists the loggers found in it and shows the
 * events of the loggers checked, newest first.
 */
class SwingLogViewerTest {
    /**
     * The size, in kilobytes, of the ring the viewer opens its file with.
     */
    private static final int LOG_FILE_KB = 20 * 1024;

    @TempDir
    File dir;

    @Test
    void showsTheEventsOfTheLogFile() throws Exception {
        File file = new File(dir, "logs.bin");
        // A LoggerContext of its own keeps these loggers apart from the test run's logging.
        LoggerContext loggers = new LoggerContext();
        RAFCircularBuffer<LoggingEventVO> log = new RAFCircularBuffer<>(file, LOG_FILE_KB, true);
        log.write(event(loggers, "gateway.tags.Provider", Level.INFO, "Tag provider started"));
        log.write(event(loggers, "client.scripting.Runner", Level.ERROR, "Script failed"));
        log.write(event(loggers, "gateway.tags.Provider", Level.WARN, "Tag write slow"));
        // The ring is closed before the viewer opens the file, so every event is in it.
        log.close();

        // Swing components are built and read only on the event dispatch thread.
        SwingLogViewer viewer = onEdt(() -> new SwingLogViewer(file));
        CheckBoxList loggerList = find(viewer, CheckBoxList.class);
        JTable table = find(viewer, JTable.class);

        // the two loggers of the file, after the "all" entry
        await(() -> onEdt(() -> loggerList.getModel().getSize()) == 3);
        onEdt(() -> {
            loggerList.selectAll();
            return null;
        });
        // Events load after the loggers are checked, so the test waits for all three rows.
        await(() -> onEdt(table::getRowCount) == 3);

        List<String> messages = onEdt(() -> {
            List<String> column = new ArrayList<>();
            // This reads the model rather than the view, so the order is the viewer's own: newest
            // first, the reverse of the write order. Column 3 holds the message.
            for (int row = 0; row < table.getModel().getRowCount(); row++) {
                column.add((String) table.getModel().getValueAt(row, 3));
            }
            return column;
        });
        assertEquals(List.of("Tag write slow", "Script failed", "Tag provider started"), messages);
    }

    @Test
    void sortsTheTimeColumnByTime() throws Exception {
        File file = new File(dir, "logs.bin");
        LoggerContext loggers = new LoggerContext();
        RAFCircularBuffer<LoggingEventVO> log = new RAFCircularBuffer<>(file, LOG_FILE_KB, true);
        log.write(event(loggers, "gateway.tags.Provider", Level.INFO, "Thursday", "2026-01-01T12:00:00Z"));
        log.write(event(loggers, "gateway.tags.Provider", Level.INFO, "Friday", "2026-01-02T12:00:00Z"));
        log.write(event(loggers, "gateway.tags.Provider", Level.INFO, "Monday", "2026-01-05T12:00:00Z"));
        log.close();

        SwingLogViewer viewer = onEdt(() -> new SwingLogViewer(file));
        CheckBoxList loggerList = find(viewer, CheckBoxList.class);
        JTable table = find(viewer, JTable.class);

        // Only one logger is in this file, plus the "all" entry.
        await(() -> onEdt(() -> loggerList.getModel().getSize()) == 2);
        onEdt(() -> {
            loggerList.selectAll();
            return null;
        });
        await(() -> onEdt(table::getRowCount) == 3);

        // a click on the Time header sorts oldest first
        List<String> messages = onEdt(() -> {
            // The first toggle sorts ascending. The messages sorted as text would be Friday,
            // Monday, Thursday, so the expected order proves the sort is by time. Rows are read in
            // view order.
            table.getRowSorter().toggleSortOrder(0);
            List<String> column = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++) {
                column.add((String) table.getValueAt(row, 3));
            }
            return column;
        });
        assertEquals(List.of("Thursday", "Friday", "Monday"), messages);
    }

    private static LoggingEventVO event(LoggerContext context, String logger, Level level, String message,
                                        String time) {
        LoggingEvent event = new LoggingEvent(SwingLogViewerTest.class.getName(), context.getLogger(logger), level,
            message, null, null);
        // A fixed timestamp makes the sort order known. The other overload keeps the time the
        // event was created.
        event.setTimeStamp(Instant.parse(time).toEpochMilli());
        // An empty map is given so the event does not take the calling thread's MDC when it is
        // built.
        event.setMDCPropertyMap(Map.of());
        return LoggingEventVO.build(event);
    }

    private static LoggingEventVO event(LoggerContext context, String logger, Level level, String message) {
        LoggingEvent event = new LoggingEvent(SwingLogViewerTest.class.getName(), context.getLogger(logger), level,
            message, null, null);
        event.setMDCPropertyMap(Map.of());
        return LoggingEventVO.build(event);
    }

    private static <T extends Component> T find(Container root, Class<T> type) throws Exception {
        T found = onEdt(() -> search(root, type));
        if (found == null) {
            fail("No " + type.getSimpleName() + " in the log viewer");
        }
        return found;
    }

    /**
     * A depth-first search returns the first match in component order.
     */
    private static <T extends Component> T search(Container root, Class<T> type) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container container) {
                T found = search(container, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * This must not be called on the event dispatch thread, since invokeAndWait throws there.
     * Exceptions from the call are rethrown unwrapped on the caller's thread.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 50 ms for up to 10 s. Each poll reads Swing state through onEdt inside the
     * condition.
     */
    private static void await(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                fail("The log viewer did not finish loading the log file");
            }
            Thread.sleep(50);
        }
    }
}
