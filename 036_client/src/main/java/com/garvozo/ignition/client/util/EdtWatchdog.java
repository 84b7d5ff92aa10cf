/*
 * Watches the Swing event dispatch thread from a single background thread and writes a JSON thread
 * dump to a folder whenever the UI stops responding. Startup schedules the first check after five
 * seconds, and each check posts a probe task to the EventQueue and waits two seconds for it to
 * run. A responsive thread gets its next check five seconds later. A hung one gets one dump and
 * then waits for the event thread itself to restart the checks, so a long hang yields a single
 * file.
 */
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.ThreadDumpUtil;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class EdtWatchdog extends AbstractLifecycle {

    private final File folder;
    private ScheduledExecutorService executor;

    public EdtWatchdog(File folder) {
        // && binds tighter than ||, so this rejects a path that exists as a plain file, or a
        // missing folder that mkdirs could not create.
        if (folder.exists() && !folder.isDirectory() || !folder.exists() && !folder.mkdirs()) {
            throw new IllegalArgumentException("EDT watchdog needs a folder to store stack traces");
        }

        this.folder = folder;
    }

    @Override
    protected void onStartup() {
        executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("EDT-Watchdog"));
        executor.schedule(this::checkEdt, 5, TimeUnit.SECONDS);
    }

    @Override
    protected void onShutdown() {
        executor.shutdown();
    }

    private void checkEdt() {
        if (isRunning()) {
            if (!edtIsResponsive()) {
                // Dump a stack trace for later analysis
                saveStackTrace();

                // Still hung, don't check again until EDT is responsive again
                EventQueue.invokeLater(() -> {
                    // This runs only once the event thread dispatches this task, that is, once the
                    // hang has cleared. The isRunning check skips resubmitting after shutdown,
                    // when the executor would reject new work.
                    if (isRunning()) {
                        executor.submit(this::checkEdt);
                    }
                });
            } else if (isRunning()) {
                // Re-schedule check for a few seconds in the future
                executor.schedule(this::checkEdt, 5, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Check the EDT for hung-ness. If an event isn't processed in the specified time-period,
     * we'll consider it to be hung.
     *
     * @return true if the EDT responded to an event before the timeout, false otherwise.
     */
    private boolean edtIsResponsive() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // The probe completes only after the events queued ahead of it have been dispatched, so a
        // blocked event thread leaves the future pending until the timeout.
        EventQueue.invokeLater(() -> future.complete(true));

        try {
            return future.get(2L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException ignored) {
        } catch (TimeoutException e) {
            return false;
        }

        return true;
    }

    private void saveStackTrace() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        File file = new File(folder, String.format("NonResponsiveEdt-%s.json", format.format(new Date())));

        JsonObject json = ThreadDumpUtil.threadDump(null);
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

        // Write or serialization failures are logged rather than thrown, so a failed dump does not
        // keep checkEdt from queuing the next check.
        try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            gson.toJson(json, writer);
            LogUtil.getLogger("edt-watchdog").infof("Non-responsive UI thread detected. Stack saved at '%s'", file.getPath());
        } catch (Exception ex) {
            LogUtil.getLogger("edt-watchdog").warn("Unable to save non-responsive ui stack trace.", ex);
        }
    }
}
