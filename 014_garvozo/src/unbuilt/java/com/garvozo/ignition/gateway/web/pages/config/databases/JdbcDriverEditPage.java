/*
 * Edit form for a JDBC driver record that also accepts uploaded jar files. The upload field is
 * captured when the JarFile editor is created, and onSubmit reads it later. On submit, the node
 * must be the redundancy master. The valid jar uploads are collected, the record's jar list is
 * replaced with their names, and the jars are sent to the cluster. The record is saved through the
 * base form only if sending them does not throw.
 */
package com.garvozo.ignition.gateway.web.pages.config.databases;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.records.JDBCDriverRecord;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
import com.garvozo.ignition.gateway.web.models.CompoundRecordModel;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.MultiFileUploadField;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SRecordInstance;

public class JdbcDriverEditPage extends RecordEditForm {

    private static Logger log = Logger.getLogger(JdbcDriverPage.class);
    /**
     * Set by newEditorComponent when the JarFile editor is built; onSubmit depends on that having
     * happened first.
     */
    MultiFileUploadField field;

    public JdbcDriverEditPage(IConfigPage configPage, JdbcDriverPage returnPanel, JDBCDriverRecord record) {
        // Chooses the title key from the row state; a new row uses
        // "RecordActionTable.NewRecordAction.PanelTitle".
        super(configPage, returnPanel,
                (IModel) new RecordTypeNameModel(JDBCDriverRecord.META, "RecordActionTable." + (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"),
                new CompoundRecordModel(record));
    }

    @Override
    protected void onSubmit(RecordEditMode mode, List<SRecordInstance> records) {
        // Make sure we're not on a slave
        if (!IgnitionGateway.get().getRedundancyManager().isMaster()) {
            error(getString("Config.Database.Drivers.NonMaster"));
            return;
        }

        // Only the first record in the submitted list is treated as the driver record.
        JDBCDriverRecord record = (JDBCDriverRecord) records.get(0);

        @SuppressWarnings("unchecked")
        Collection<FileUpload> uploads = (Collection) field.getModelObject();
        // With no uploads, the stored jar list is left as it was and no cluster task runs.
        if (uploads != null && uploads.size() > 0) {

            // Update the jarfiles list to all the jars supplied.
            StringBuilder sb = new StringBuilder();
            JDBCDriverRecord.JarFilesMessage jarFiles = new JDBCDriverRecord.JarFilesMessage(record);

            for (FileUpload fu : uploads) {
                // The extension check ignores case, so "Driver.JAR" is accepted.
                if (fu.getClientFileName().toLowerCase().endsWith(".jar")) {
                    byte[] bytes = fu.getBytes();
                    if (bytes != null && bytes.length > 0) {
                        // Each accepted name is followed by ";", so a.jar and b.jar give
                        // "a.jar;b.jar;".
                        sb.append(fu.getClientFileName()).append(";");
                        jarFiles.addJarFile(fu.getClientFileName(), fu.getBytes());
                    } else {
                        log.warn("Ignoring empty jar file in JDBC Driver edit: " + fu.getClientFileName());
                    }
                } else {
                    log.warn("Ignoring non-jar file in JDBC Driver edit: " + fu.getClientFileName());
                }
            }

            // Overwrite the files string with the new list of files
            record.setString(JDBCDriverRecord.JarFile, sb.toString());

            // Attempt to send the jar over the cluster.
            try {
                IgnitionGateway.get().getRedundancyManager().executeTask(JDBCDriverRecord.JARFILE_PROTOCOL, jarFiles);
            } catch (Exception ex) {
                IgnitionSession.get().error("Unable to send jar files to all cluster members.", ex);

                // If we failed to update the other nodes, there's no reason to save the driver record!
                return;
            }
        }

        // Reached when there were no uploads or the cluster task succeeded; the base form performs
        // the save.
        super.onSubmit(mode, records);
    }

    @Override
    protected Component newEditorComponent(String id, FormMeta formMeta,
                                           RecordEditMode mode, SRecordInstance record) {
        Component comp = super.newEditorComponent(id, formMeta, mode, record);
        // Keeps a reference to the multi-file upload component so that onSubmit can read the
        // uploaded files.
        if (formMeta.getField().equals(JDBCDriverRecord.JarFile))
            field = (MultiFileUploadField) ((AbstractFormComponentEditor) comp)
                    .getFormComponent();
        return comp;
    }
}
