/*
 * Lists JDBC driver records with a computed status column showing whether each driver's class is
 * loaded. Creating and editing a driver both open JdbcDriverEditPage. The row with id -1 gets
 * neither an edit action nor a delete action. A delete is vetoed while any datasource still
 * references the driver. The jar file column is rendered as an HTML bullet list. A footer note
 * links to driver installation help through getNoteLink.
 */
package com.garvozo.ignition.gateway.web.pages.config.databases;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.datasource.records.JDBCDriverRecord;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmedTaskVetoException;
import com.garvozo.ignition.gateway.web.components.NotePanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.EditRecordAction;
import com.garvozo.ignition.gateway.web.components.actions.NewRecordAction;
import com.garvozo.ignition.gateway.web.models.LateChainingModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.util.string.Strings;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

public class JdbcDriverPage extends RecordActionTable<JDBCDriverRecord> {

    /**
     * Filled lazily on the first call to getCalculatedFields and reused after that.
     */
    private List<ICalculatedField<JDBCDriverRecord>> calcFields;

    public JdbcDriverPage(IConfigPage configPage) {
        super(configPage);
    }

    protected boolean isTitleVisible() {
        return false;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return DriversTabPage.MENU_ENTRY.getMenuLocation();
    }

    @Override
    protected RecordMeta<JDBCDriverRecord> getRecordMeta() {
        return JDBCDriverRecord.META;
    }

    @Override
    protected void canDelete(JDBCDriverRecord record) throws ConfirmedTaskVetoException {
        // Read-only query for every datasource whose Driver field points at the driver being
        // deleted.
        SQuery<DatasourceRecord> query = new SQuery<>(DatasourceRecord.META, SQueryMode.SREAD_ONLY).eq(DatasourceRecord.Driver, record);

        List<DatasourceRecord> ds = IgnitionGateway.get().getPersistenceInterface().query(query);
        //if ds is empty, we are good to go
        if (!ds.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Appends ", " after each name and then trims the last two characters, so "A, B, "
            // becomes "A, B".
            for (DatasourceRecord d : ds) {
                sb.append(RecordMeta.getRecordName(d));
                sb.append(", ");
            }

            if (sb.length() > 0)
                sb.setLength(sb.length() - 2);

            // Uses the non-lenient getString here, while the translator page uses
            // getStringLenient.
            String template = BundleUtil.get().getString(getLocale(), "Config.Database.Drivers.DriverInUse");
            throw new ConfirmedTaskVetoException(String.format(template, RecordMeta.getRecordName(record)) + " [" + sb.toString() + "]");
        }

    }

    @Override
    protected WebMarkupContainer newRecordAction(String id) {
        return new NewRecordAction<JDBCDriverRecord>(id, configPage, this, JDBCDriverRecord.META) {
            @Override
            protected ConfigPanel newRecordEditPanel(JDBCDriverRecord newRecord) {
                return new JdbcDriverEditPage(getConfigPage(), JdbcDriverPage.this, newRecord);
            }

            @Override
            protected void setupNewRecord(JDBCDriverRecord record) {
                // New drivers start with the name "NewDriver"; other fields are left to the edit
                // form.
                record.setString(JDBCDriverRecord.Name, "NewDriver");
            }
        };
    }

    @Override
    protected WebMarkupContainer newEditRecordAction(String id, JDBCDriverRecord record) {
        // The record with id -1 gets no edit action
        if (record.getId().longValue() == -1L)
            return null;

        return new EditRecordAction<JDBCDriverRecord>(id, configPage, this, record) {
            @Override
            protected ConfigPanel createPanel(JDBCDriverRecord record) {
                return new JdbcDriverEditPage(getConfigPage(), JdbcDriverPage.this, record);
            }
        };
    }

    @Override
    protected String getFieldValue(JDBCDriverRecord record, FormMeta formMeta) {
        // Only the JarFile column is rendered specially; every other field uses the base
        // formatting.
        if (formMeta.getField().equals(JDBCDriverRecord.JarFile)) {
            String value = record.getString(JDBCDriverRecord.JarFile);
            if (Strings.isEmpty(value))
                return "";

            StringBuilder sb = new StringBuilder();
            sb.append("<ul class=\"bulletlist\">");
            // Splitting the stored "a.jar;b.jar;" on ";" yields two entries, because Java's split
            // drops trailing empty strings.
            String files[] = value.split(";");
            for (String f : files)
                sb.append("<li>").append(Strings.escapeMarkup(f)).append("</li>");
            sb.append("</ul>");
            return sb.toString();
        }

        return super.getFieldValue(record, formMeta);
    }

    @Override
    protected WebMarkupContainer newDeleteRecordAction(String id, JDBCDriverRecord record) {
        // The record with id -1 can't be deleted
        if (record.getId().longValue() == -1L)
            return null;

        return super.newDeleteRecordAction(id, record);
    }

    protected List<ICalculatedField<JDBCDriverRecord>> getCalculatedFields() {
        if (calcFields == null) {
            calcFields = new ArrayList<ICalculatedField<JDBCDriverRecord>>(1);
            calcFields.add(new ICalculatedField<JDBCDriverRecord>() {
                public Object getFieldvalue(JDBCDriverRecord record) {
                    IgnitionGateway context = (IgnitionGateway) ((IgnitionWebApp) Application.get()).getContext();
                    // Status is worked out live on each render by checking that the driver's class
                    // is loaded, and the result picks either the "Installed" or the "Error" key.
                    boolean driverLoaded = context.validateJdbcDriverClassLoaded(record.getClassname());
                    return BundleUtil.i18n(
                            "Config.Database.Drivers.DriverStatus." + (driverLoaded ? "Installed" : "Error"));
                }

                public String getHeaderKey() {
                    return "Config.Database.Connections.Status";
                }
            });
        }

        return calcFields;
    }

    @Override
    protected Component createFooter(String id) {
        // The model is given this page and the method name "getNoteLink", so that public method
        // must keep its name.
        return new NotePanel(id, new LateChainingModel<String>(this, "getNoteLink"));
    }

    public IModel getNoteLink() {
        // The resource string receives a documentation link for installing JDBC drivers as its
        // parameter.
        return new StringResourceModel(
                "Config.Database.Drivers.DriverInstallation",
                this,
                null,
                "https://docs.vendor.example/81-docs-jdbc");
    }
}
