/*
 * Lists tag history provider records in a record table with an edit action per row and a computed
 * status column. The records load through the base table's model only when a tag history license
 * is present; otherwise the table gets an empty list and falls back to the NoRows message key.
 * Edit actions receive the panel passed to the constructor. The table-level action hook is
 * overridden to add nothing, and feedback is turned off.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.config.SQLTagHistoryDatasourceProviderRecord;
import com.garvozo.ignition.gateway.sqltags.history.storage.TagHistoryLicense;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.EditRecordAction;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class SQLTagHistoryProvidersPage extends RecordActionTable<SQLTagHistoryDatasourceProviderRecord> {
    /**
     * Menu path returned by getMenuPath.
     */
    static String[] PATH = new String[] {"Tags", "Historian"};
    ConfigPanel parentPanel;

    public SQLTagHistoryProvidersPage(IConfigPage configPage, ConfigPanel parentPanel) {
        super(configPage);
        this.parentPanel = parentPanel;
    }

    public SQLTagHistoryProvidersPage(IConfigPage configPage, String id, ConfigPanel parentPanel) {
        super(configPage, id);
        this.parentPanel = parentPanel;
    }


    @Override
    protected RecordMeta<SQLTagHistoryDatasourceProviderRecord> getRecordMeta() {
        return SQLTagHistoryDatasourceProviderRecord.META;
    }

    @Override
    public String[] getMenuPath() {
        return PATH;
    }

    @Override
    protected WebMarkupContainer newEditRecordAction(String id, SQLTagHistoryDatasourceProviderRecord record) {
        return new EditRecordAction(id, configPage, parentPanel, record);
    }

    @Override
    protected void addRecordActions(RepeatingView view) {

    }

    @Override
    protected void addRecordInstanceActions(RepeatingView view, SQLTagHistoryDatasourceProviderRecord record) {
        // The null check allows an override of newEditRecordAction to return null and leave the
        // row without an edit action.
        WebMarkupContainer edit = newEditRecordAction(view.newChildId(), record);
        if (edit != null)
            view.add(edit);
    }

    @Override
    protected boolean isFeedbackEnabled() {
        return false;
    }

    @Override
    protected IModel<List<SQLTagHistoryDatasourceProviderRecord>> createRecordModel(RecordMeta<SQLTagHistoryDatasourceProviderRecord> meta) {
        // Without a tag history license the table gets a plain model over an empty list, so no
        // records are read.
        if (TagHistoryLicense.isPresent(SRContext.get()))
            return super.createRecordModel(meta);
        else
            return new Model(new ArrayList());
    }

    @Override
    protected List<ICalculatedField<SQLTagHistoryDatasourceProviderRecord>> getCalculatedFields() {
        // A single computed column: the provider's status.
        List<ICalculatedField<SQLTagHistoryDatasourceProviderRecord>> list = new ArrayList<ICalculatedField<SQLTagHistoryDatasourceProviderRecord>>(1);
        list.add(new StatusField());
        return list;
    }

    @Override
    protected String getNoRowsKey() {
        return "SQLTagHistoryProviderRecord.NoRows";
    }

    private static class StatusField implements ICalculatedField<SQLTagHistoryDatasourceProviderRecord> {
        @Override
        public Object getFieldvalue(SQLTagHistoryDatasourceProviderRecord record) {
            // Looks up the live provider by the record's name; a record with no matching provider
            // reports ERRORED instead of failing.
            TagHistoryProvider prov = SRContext.get().getTagManager().getTagHistoryProvider(record.getName());
            return prov == null ? ProfileStatus.ERRORED : prov.getStatus();
        }

        @Override
        public String getHeaderKey() {
            return "SQLTagHistoryProviderRecord.StatusColumn.Header";
        }
    }
}
