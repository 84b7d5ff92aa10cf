/*
 * Lists database connection records and adds a creation flow that starts from a JDBC driver
 * choice. When a driver is chosen, the flow checks that its class is loaded. If it is, a new
 * connection is seeded from that driver's defaults and its edit panel opens; if not, the page
 * shows an error. The table also gets a computed status column, read from the live datasource
 * manager by connection name, and a footer note pointing to the status page.
 */
package com.garvozo.ignition.gateway.web.pages.config.databases;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.datasource.records.JDBCDriverRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.NotePanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.RecordChoicePanel;
import com.garvozo.ignition.gateway.web.components.actions.NewRecordAction;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.LateChainingModel;
import com.garvozo.ignition.gateway.web.models.RecordChoiceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.StringResourceModel;

public class DatasourcesPage extends RecordActionTable<DatasourceRecord> {

    /**
     * Menu entry under the databases category; its search terms let the page be found by words
     * such as "jdbc" or "datasource".
     */
    public static final IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
        .category(ConfigCategory.DATABASES)
        .name("connections")
        .i18n("Config.Database.Connections.MenuTitle")
        .page(DatasourcesPage.class)
        .terms("database", "db", "sql", "datasource", "jdbc")
        .build();

    /**
     * Built lazily by getCalculatedFields; being transient, it is not serialized with the page and
     * is rebuilt on the next call after it comes back null.
     */
    private transient List<ICalculatedField<DatasourceRecord>> calcFields;

    public DatasourcesPage(IConfigPage configPage) {
        super(configPage);
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

    @Override
    protected RecordMeta<DatasourceRecord> getRecordMeta() {
        return DatasourceRecord.META;
    }

    @Override
    protected WebMarkupContainer newRecordAction(String id) {
        return new NewRecordAction<DatasourceRecord>(id, configPage, this, DatasourceRecord.META) {

            @Override
            public ConfigPanel getPanel() {
                // Instead of opening an edit form directly, the new-record action first shows a
                // chooser of JDBC driver records.
                return new RecordChoicePanel<JDBCDriverRecord>(parentPanel.getMenuLocation(),
                        "Config.Database.Connections.ChooseType.Header",
                        "Config.Database.Connections.ChooseType.Description", JDBCDriverRecord.META) {
                    protected void onSubmit(JDBCDriverRecord selectedChoice) {
                        IgnitionGateway context = (IgnitionGateway) ((IgnitionWebApp) Application.get()).getContext();
                        // A connection is created only when the driver's class can be loaded;
                        // otherwise the user sees an error and stays on the chooser.
                        boolean driverLoaded = context.validateJdbcDriverClassLoaded(selectedChoice.getClassname());

                        if (driverLoaded) {
                            DatasourceRecord record = (DatasourceRecord) context
                                    .getPersistenceInterface().createNew(DatasourceRecord.META);
                            record.setString(DatasourceRecord.Name, "NewConnection");
                            record.setLong(DatasourceRecord.DriverId, selectedChoice.getLong(JDBCDriverRecord.Id));
                            // The new connection takes the driver's default translator, URL
                            // format, properties and validation query as its starting values.
                            record.setLong(DatasourceRecord.TranslatorId, selectedChoice.getLong(JDBCDriverRecord.DefaultTranslatorId));
                            // Null driver defaults become empty strings so the edit form starts
                            // with blank fields rather than nulls.
                            record.setString(DatasourceRecord.ConnectURL, wrapNull(selectedChoice.getString(JDBCDriverRecord.URLFormat)));
                            record.setString(DatasourceRecord.ConnectionProps, wrapNull(selectedChoice.getString(JDBCDriverRecord.DefaultProps)));
                            record.setString(DatasourceRecord.ValidationQuery, wrapNull(selectedChoice.getString(JDBCDriverRecord.DefaultValidationQuery)));
                            // The unsaved record is handed to the normal edit panel, and it is
                            // only stored when that form is submitted.
                            getConfigPage().setConfigPanel(newRecordEditPanel(record));
                        } else {
                            // The message is filled with the driver's name and a documentation
                            // link for installing drivers.
                            error(BundleUtil.i18n(
                                    "Config.Database.Drivers.DriverNotInstalled",
                                    selectedChoice.getName(),
                                    "https://docs.vendor.example/81-docs-jdbc"
                            ));
                        }
                    }

                    protected RecordChoiceModel<JDBCDriverRecord> newModel(RecordMeta<JDBCDriverRecord> meta) {
                        return new RecordChoiceModel<JDBCDriverRecord>(meta, false);
                    }
                };

            }
            protected String wrapNull(String s) {
                return s == null ? "" : s;
            };
        };
    }

    protected List<ICalculatedField<DatasourceRecord>> getCalculatedFields() {
        if (calcFields == null) {
            calcFields = new ArrayList<ICalculatedField<DatasourceRecord>>(1);
            calcFields.add(new ICalculatedField<DatasourceRecord>() {
                public String getFieldvalue(DatasourceRecord record) {
                    // Looks up the running datasource by the record's name, so a connection with
                    // no live datasource shows the literal text "null".
                    Datasource ds = IgnitionGateway.get().getDatasourceManager().getDatasource(record.getName());
                    if (ds == null)
                        return "null";
                    // Turns the status into title case; for example, a status that prints as VALID
                    // is shown as Valid.
                    return WordUtils.capitalizeFully(ds.getStatus().toString());
                }

                public String getHeaderKey() {
                    return "Config.Database.Connections.Status";
                }
            });
        }

        return calcFields;
    }

    protected Component createFooter(String id) {
        // The model is given this page and the method name "getNoteLink", so that public method
        // must keep its name for the footer to resolve.
        return new NotePanel(id, new LateChainingModel<String>(this, "getNoteLink"));
    }

    public IModel getNoteLink() {
        // The resource string receives the relative path of the database connections status page
        // as its parameter.
        return new StringResourceModel("Config.Database.SeeStatusTab", this, null, "../status/con.databases");
    }
}
