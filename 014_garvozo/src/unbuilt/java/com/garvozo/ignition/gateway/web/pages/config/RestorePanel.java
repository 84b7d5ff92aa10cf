/*
 * Shows a multipart form that uploads a system backup file and restores the gateway from it
 * through BackupRestoreDelegate. Three checkboxes and a name field write into this panel's own
 * fields via property models. onFormSubmit checks the upload, writes it to a temp file, rejects
 * version problems, passes the options on, then restores. A successful restore invalidates the
 * session and redirects; every failure is reported as a form error in the feedback panel.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.FileNamingHelper;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.components.MultiLineFeedbackPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.ContextNotRunningPage;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class RestorePanel extends Panel {

    private FileUploadField field;
    /**
     * The fields from restoreDisabled to newName are bound by property name through PropertyModel,
     * so renaming any of them breaks its binding.
     */
    private boolean restoreDisabled = false;
    private boolean renameEnabled = false;
    private boolean disableTempProjectBackup = false;
    private String newName;

    public static final String INSTALL_32_BIT = "32-bit";
    public static final int MAX_32_BIT_MB = 1024;

    /**
     * Builds the restore upload form.
     *
     * @param id See Component
     * @see org.apache.wicket.Component#Component(String)
     */
    public RestorePanel(String id) {
        super(id);

        add(new MultiLineFeedbackPanel("feedback"));

        @SuppressWarnings("serial")
        Form<?> form = new CsrfPreventingForm<Void>("form") {
            @Override
            protected void onSubmitInternal() {
                onFormSubmit();
            }
        };

        field = new FileUploadField("upload");

        // Bound to restoreDisabled, which onFormSubmit forwards to the delegate.
        CheckBox disabledBox = new CheckBox("restore-disabled", new PropertyModel<>(this, "restoreDisabled"));
        
        // Required only when the rename box is checked.
        TextField<String> newNameField = new TextField<String>("new-name", new PropertyModel<String>(this, "newName")) {
            @Override
            public boolean isRequired() {
                return isOverrideName();
            }
        };
        
        CheckBox disableProjectDirBackup = new CheckBox("project-dir-backup",
                                        new PropertyModel<>(this, "disableTempProjectBackup"));
        
        // Checking this box enables the name field over AJAX; the field's required state comes
        // from the same flag.
        AjaxCheckBox renameBox = new AjaxCheckBox("override-name", new PropertyModel<>(this, "renameEnabled")) {
            @Override
            protected void onUpdate(AjaxRequestTarget art) {
                if (art != null) {
                    newNameField.setEnabled(Boolean.parseBoolean(getValue()));
                    art.add(newNameField);
                }
            }
        };
        
        // The markup id lets the AJAX target re-render the field. The field starts enabled only if
        // renameEnabled is already true, which is false on a new panel.
        newNameField.setOutputMarkupId(true);
        newNameField.setEnabled(renameEnabled);
        
        form.add(renameBox);
        
        // Rejects any name that stripIllegalCharacters would change. The rejected name is
        // HTML-escaped before it goes into the message, so it shows as plain text in the feedback.
        newNameField.add((Serializable & IValidator<String>)val -> {
            String name = val.getValue();
            String cleanedName = FileNamingHelper.stripIllegalCharacters(name);
            if (!name.equals(cleanedName)) {
                val.error((Serializable & IValidationError) (source) -> {
                    return String.format("'%s' is not a valid gateway name",
                            StringEscapeUtils.escapeHtml4(name));
                });
            }
        });

        form.add(field);
        form.add(disabledBox);
        form.add(disableProjectDirBackup);
        form.add(renameBox);
        form.add(newNameField);
        form.add(new Button("submit", new LenientResourceModel("Config.System.Backup.RestoreSubmit")));
        
        // Multipart encoding is required for the FileUploadField content to reach the server.
        form.setMultiPart(true);

        add(form);
    }

    public boolean isRestoreDisabled() {
        return restoreDisabled;
    }

    public boolean isOverrideName() {
        return renameEnabled;
    }

    public void setRestoreDisabled(boolean restoreDisabled) {
        this.restoreDisabled = restoreDisabled;
    }

    public boolean isDisableTempProjectBackup() {
        return disableTempProjectBackup;
    }

    public void setDisableTempProjectBackup(boolean disableTempProjectBackup) {
        this.disableTempProjectBackup = disableTempProjectBackup;
    }

    protected void onFormSubmit() {
        FileUpload fileUpload = field.getFileUpload();
        
        // Proceeds only for a non-empty upload whose client file name ends in a dot plus the
        // bundle's backup extension. Only the client name is lowercased, so "X.ABC" matches a
        // bundle value of "abc", but not "ABC".
        if (fileUpload != null && fileUpload.getSize() >= 1 && fileUpload.getClientFileName() != null &&
                fileUpload.getClientFileName().toLowerCase().endsWith("." + 
                        BundleUtil.get().getString("Extensions.SystemBackup"))) {
            try {
                // Copies the upload to a temp file, because the delegate is constructed with a
                // File along with the data directory path.
                File tempFile = fileUpload.writeToTempFile();
                
                BackupRestoreDelegate restoreDelegate = new BackupRestoreDelegate(IgnitionGateway.get(),
                        IgnitionGateway.get().getSystemManager().getDataDir().getPath(), tempFile);

                // A file with version info that does not match gets the mismatch message, and one
                // with no version info gets NoVersion. In both cases the method returns before
                // anything is restored.
                if (!restoreDelegate.isValidVersion()) {
                    if (restoreDelegate.hasVersionInfo()) {
                        error(getString("Config.System.Backup.RestoreFileVersionMismatch"));
                        return;
                    } 
                    
                    error(getString("Config.System.Backup.NoVersion"));
                    return;
                }
                
                // Options are set before restore so the delegate uses them.
                restoreDelegate.setRestoreDisabled(isRestoreDisabled());
                restoreDelegate.setDisableTempProjectBackup(isDisableTempProjectBackup());
                
                // The new gateway name is passed only when the rename box is checked; otherwise the
                // delegate keeps its own default.
                if (isOverrideName()) restoreDelegate.setNewGatewayName(newName);
                
                restoreDelegate.restore();
                
                // force logout after restore
                IgnitionSession.get().invalidate();

                // Sent to the not-running page after the session is invalidated.
                setResponsePage(ContextNotRunningPage.class);
            } catch (Exception e) {
                Logger.getLogger(getClass()).error("Error writing to restore file: " + e.toString());
                error("Error writing to restore file: " + e.toString());
            }
        } else {
            error(getString("Config.System.Backup.RestoreNoFile"));
        }
    }
}
