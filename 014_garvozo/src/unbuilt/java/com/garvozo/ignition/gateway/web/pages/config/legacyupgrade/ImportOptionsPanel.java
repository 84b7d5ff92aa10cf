/*
 * Shows the top-level import items as editable rows in a form. On submit, it swaps to a progress
 * panel that runs the conversion handler's upgrade on a new thread. The annotated tree is built
 * once, so the rows edit the same wrappers that are later handed to the runner. The worker records
 * its outcome in a shared task state, and Continue reads that state to report success, failure or
 * expiry before returning to the given panel.
 */
package com.garvozo.ignition.gateway.web.pages.config.legacyupgrade;

import com.garvozo.conversion.exchange.ImportItem;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.conversion.IConversionHandlingModule;
import com.garvozo.ignition.gateway.conversion.annotated.AnnotatedImportItem;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.BackupRestorePage;

import java.io.PrintWriter;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.repeater.RepeatingView;

public class ImportOptionsPanel extends ConfigPanel {

    AnnotatedImportItem root;
    IConversionHandlingModule.IConversionHandler handler;

    public ImportOptionsPanel(IConfigPage configPage, final ConfigPanel returnPanel,
                              ImportItem importRoot, IConversionHandlingModule.IConversionHandler conversionHandler) {
        handler = conversionHandler;
        root = new AnnotatedImportItemImpl(importRoot);

        Form form = new Form("form") {
            @Override
            protected void onSubmit() {
                // By the time onSubmit runs, Wicket has validated the rows and pushed their input
                // into the wrappers, so root already holds the user's choices.
                configPage.setConfigPanel(
                new ProgressPanel(configPage, returnPanel, handler, root));
            }
        };
        add(form);

        RepeatingView view = new RepeatingView("items");
        // The root itself gets no row; only its children selected at build time are listed, at
        // level 1.
        for (AnnotatedImportItem item : root.getAnnotatedChildren()) {
            view.add(new ImportItemView(view.newChildId(), item, 1));
        }
        form.add(view);
    }

    @Override
    protected boolean isTitleVisible() {
        return false;
    }

    @Override
    public String[] getMenuPath() {
        return BackupRestorePage.PATH;
    }


    private static class ProgressPanel extends ImportProgressPanel {

        ConfigPanel returnPanel;

        public ProgressPanel(IConfigPage configPage,
                             ConfigPanel returnPanel,
                             IConversionHandlingModule.IConversionHandler conversionHandler,
                             AnnotatedImportItem importRoot) {
            // The super constructor registers a task state under taskId, which the runner below
            // looks up, so this call must come first.
            super(configPage);

            this.returnPanel = returnPanel;
            LegacyImportRunner importer = new LegacyImportRunner(taskId, log(), conversionHandler, importRoot, getPrintWriter());
            // The import runs off the request thread; the page learns of progress only through the
            // base panel's polling.
            new Thread(importer, "legacy-import").start();
        }

        @Override
        protected void onContinue() {
            // A missing entry means the cache dropped it after ten minutes without access;
            // otherwise the error flag picks failure or success.
            TaskState state = asyncTaskMap.getIfPresent(taskId);
            if (state == null) {
                SRSession.get().error("Task expired.");
            } else if (state.error) {
                SRSession.get().error(state.exception);
            } else {
                SRSession.get().info("Import successful");
            }

            configPage.setConfigPanel(returnPanel);
        }

        private static class LegacyImportRunner implements Runnable {

            Logger log;
            TaskState state;

            IConversionHandlingModule.IConversionHandler conversionHandler;
            AnnotatedImportItem importRoot;
            PrintWriter pw;

            public LegacyImportRunner(UUID id, Logger log, IConversionHandlingModule.IConversionHandler conversionHandler, AnnotatedImportItem importRoot, PrintWriter pw) {
                this.log = log;
                this.conversionHandler = conversionHandler;
                this.importRoot = importRoot;
                this.pw = pw;

                // Captured on the request thread right after registration, so the worker writes
                // the same object the panel reads.
                state = asyncTaskMap.getIfPresent(id);
            }

            @Override
            public void run() {
                try {
                    log.info("Starting legacy project import");
                    conversionHandler.handleUpgrade(SRContext.get(), importRoot, pw);
                }
                catch (Throwable t) {
                    log.error("Importing legacy project failed.", t);
                    state.exception = t;
                    state.error = true;
                } finally {
                    state.done = true;
                }
            }
        }
    }
}
