/*
 * Lists every conversion-handling module reported by the module manager and gives each one an
 * upload form. When a form is submitted on the redundancy master, the upload is copied into a new
 * temp directory under its bare client file name. The panel is then replaced by a progress panel,
 * which runs the module's conversion handler on a new thread. The runner records its output,
 * failure and completion in a task state found by the progress panel's task id. onContinue reads
 * that state and either returns to this panel or opens the import options with the converted item.
 */
package com.garvozo.ignition.gateway.web.pages.config.legacyupgrade;

import com.garvozo.conversion.exchange.ImportItem;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.conversion.IConversionHandlingModule;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.BackupRestorePage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.commons.io.IOUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class LegacyUpgradePanel extends ConfigPanel {
    /**
     * Page whose setConfigPanel swaps the visible panel; it is also handed to ProgressPanel so
     * that later steps can swap panels.
     */
    IConfigPage configPage;

    public LegacyUpgradePanel(IConfigPage configPage){
        super();

        this.configPage = configPage;

        // The loadable detachable model reloads the handler list from the module manager on each
        // request instead of holding it between requests; each handler gets one row.
        add(new ListView<IConversionHandlingModule>(
                "products",
                new LoadableDetachableModel<List<IConversionHandlingModule>>() {
                    @Override
                    protected List<IConversionHandlingModule> load() {
                        SRContext ctx = SRContext.get();
                        return ctx.getModuleManager().getConversionHandlers();
                    }
                }
        ) {
            @Override
            protected void populateItem(final ListItem<IConversionHandlingModule> item) {
                // The header resource takes the legacy product name, itself translated in the same
                // locale, as its argument, and is recomputed at every render.
                item.add(new Label("title", new AbstractReadOnlyModel<String>() {
                    @Override
                    public String getObject() {
                        return BundleUtil.get().getString(
                                getLocale(),
                                "Config.System.Backup.Upgrade.UploadHeader",
                                BundleUtil.get().getString(getLocale(), item.getModelObject().getLegacyProductNameKey()));
                    }
                }));
                item.add(new MultiLineLabel("subtitle", new LenientResourceModel(item.getModelObject().getUpgradeInstructionsKey())));
                item.add(new Uploader("uploader", item));
            }
        });
    }

    @Override
    protected boolean isTitleVisible() {
        return false;
    }

    @Override
    protected String getTipLabelKey() {
        return "Config.System.Backup.Upgrade.UploadTip";
    }


    /**
     * Fragment built from the "upload-form" markup of the enclosing panel; onSubmit reads the
     * field set by this constructor.
     */
    class Uploader extends Fragment {
        FileUploadField field;

        public Uploader(String id, final ListItem<IConversionHandlingModule> item) {
            super(id, "upload-form", LegacyUpgradePanel.this);

            Form form = new Form("form") {
                @Override
                protected void onSubmit() {
                    FileUpload file = field.getFileUpload();

                    // An upload counts only if it exists, has at least one byte and has a client
                    // file name; otherwise the NoFile message is shown.
                    if(file != null && file.getSize() >= 1 && file.getClientFileName() != null) {
                        SRContext context = SRContext.get();
                        // Uploads are refused on a node that is not the redundancy master, before
                        // anything is written to disk.
                        if(!context.getRedundancyManager().isMaster()){
                            error(BundleUtil.get().getString(getLocale(), "Config.System.Backup.NonMasterRestore", "Backup"));
                            return;
                        }

                        try {
                            File tempDir = GatewayUtils.createTempDirectory();

                            String fileName = file.getClientFileName();
                            // Keeps only the text after the last '/' or '\': "C:\data\old.bak"
                            // becomes "old.bak", while "dir/" becomes "" and is rejected below.
                            fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                            if(fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                                throw new IOException("Invalid upload file name: " + file.getClientFileName());
                            }

                            File tempFile = new File(tempDir, fileName);
                            // The resolved file must sit directly in the temp directory; otherwise
                            // the upload is rejected with the same IOException.
                            if(!tempFile.getCanonicalFile().getParentFile().equals(tempDir.getCanonicalFile())) {
                                throw new IOException("Invalid upload file name: " + file.getClientFileName());
                            }

                            InputStream inStream = file.getInputStream();
                            FileOutputStream outStream = new FileOutputStream(tempFile);

                            // The whole upload is copied to the temp file before either stream is
                            // closed.
                            IOUtils.copy(inStream, outStream);

                            outStream.close();
                            inStream.close();

                            // A new conversion handler is created for each submission, and this
                            // panel is kept as the panel to return to.
                            configPage.setConfigPanel(new ProgressPanel(configPage, LegacyUpgradePanel.this, item.getModelObject().createConversionHandler(), tempFile));
                        } catch(Exception e) {
                            // Any failure while saving or starting the conversion is reported as a
                            // session error, and this panel stays shown.
                            SRSession.get().error(e);
                        }
                    } else {
                        error(getString("Config.System.Backup.Upgrade.NoFile"));
                    }
                }
            };

            form.add(field = new FileUploadField("upload"));
            form.add(new Button("submit", new LenientResourceModel("Config.System.Backup.Upgrade.SubmitButton")));
            form.setMultiPart(true);

            add(form);
        }
    }

    @Override
    public String[] getMenuPath() {
        // Places this panel under the Backup/Restore menu path.
        return BackupRestorePage.PATH;
    }

    /**
     * Runs one conversion in the background and decides the next panel from the task's final
     * state.
     */
    private static class ProgressPanel extends ImportProgressPanel {
        private ConfigPanel returnPanel;
        private IConversionHandlingModule.IConversionHandler conversionHandler;

        public ProgressPanel(IConfigPage configPage, ConfigPanel returnPanel, IConversionHandlingModule.IConversionHandler conversionHandler, File inputFile)
        {
            super(configPage);
            this.returnPanel = returnPanel;
            this.conversionHandler = conversionHandler;
            // The runner fetches the task state in its constructor, so the entry for taskId must
            // already be present when this line runs. The thread is started only after that
            // lookup.
            Runnable taskRunner = new LegacyConversionRunner(taskId, log(), conversionHandler, inputFile, getPrintWriter());
            new Thread(taskRunner).start();
        }

        @Override
        protected void onContinue() {
            // A missing state or an error flag both lead back to the upload panel, with a warning
            // logged. Otherwise the output goes on to the options panel.
            TaskState state = asyncTaskMap.getIfPresent(taskId);
            if(state == null) {
                log().warn("Task state expired");
                configPage.setConfigPanel(returnPanel);
            } else if(state.error) {
                log().warn("Legacy conversion failed.", state.exception);
                configPage.setConfigPanel(returnPanel);
            } else {
                // The cast requires the handler's consumeFile to have returned an ImportItem.
                configPage.setConfigPanel(new ImportOptionsPanel(configPage, returnPanel, (ImportItem) state.output, conversionHandler));
            }
        }

        /**
         * Holds the task state fetched at construction and writes the conversion result or failure
         * into it from the worker thread.
         */
        private static class LegacyConversionRunner implements Runnable {
            Logger log;
            PrintWriter pw;
            File inputFile;
            TaskState state;
            IConversionHandlingModule.IConversionHandler conversionHandler;

            public LegacyConversionRunner(UUID id, Logger log, IConversionHandlingModule.IConversionHandler conversionHandler, File inputFile, PrintWriter pw) {
                this.log = log;
                this.conversionHandler = conversionHandler;
                this.inputFile = inputFile;
                this.pw = pw;
                this.state = asyncTaskMap.getIfPresent(id);
            }

            @Override
            public void run() {
                try {
                    log.info("Starting legacy conversion for file: " + inputFile.getPath());
                    // The conversion's progress text goes to the progress panel's writer, and its
                    // result is stored as the task output.
                    state.output = conversionHandler.consumeFile(inputFile, pw);
                } catch (Throwable ex) {
                    state.exception = ex;
                    state.error = true;
                    log.error("Error processing legacy conversion.", ex);
                } finally {
                    log.info("Legacy conversion completed successfully.");
                    // Set in finally, so done becomes true after both success and failure.
                    state.done = true;
                }
            }
        }
    }}
