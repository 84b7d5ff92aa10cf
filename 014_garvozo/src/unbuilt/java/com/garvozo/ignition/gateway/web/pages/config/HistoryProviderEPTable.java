/*
 * Lists tag history provider records in an extension-point table inside a config panel. The table
 * adds a calculated status column and a footer note that links to the tags status page. The parent
 * ConfigPanel supplies both the menu location and the panel that row actions open in. The
 * gateway's tag history manager resolves each record's type, so the delete action can be withheld
 * for provider types that report being system managed. The status column asks the gateway for each
 * provider's live status by record name each time it is read.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderType;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage;
import com.garvozo.ignition.gateway.web.components.NotePanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.models.LateChainingModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.StringResourceModel;

public class HistoryProviderEPTable extends ExtensionPointPage<TagHistoryProviderRecord>
{
    /**
     * Owning panel: this table reports its menu location as its own, and actions launched from
     * rows open in it.
     */
    private final ConfigPanel parentPanel;


    public HistoryProviderEPTable(IConfigPage configPage, String id, ConfigPanel parentPanel)
    {
        super(configPage, id);
        this.parentPanel = parentPanel;
    }

    protected RecordMeta<TagHistoryProviderRecord> getRecordMeta()
    {
        return TagHistoryProviderRecord.META;
    }

    @Override
    public Pair<String, String> getMenuLocation()
    {
        return parentPanel.getMenuLocation();
    }

    @Override
    protected ExtensionPointManager getExtensionPointManager()
    {
        // Resolved from the running application's context on every call, which assumes the Wicket
        // application is an IgnitionWebApp.
        return ((IgnitionWebApp) Application.get()).getContext().getTagHistoryManager();
    }

    protected List<RecordActionTable.ICalculatedField<TagHistoryProviderRecord>> getCalculatedFields()
    {
        return Arrays.asList(new StatusField());
    }

    protected boolean isFeedbackEnabled()
    {
        return false;
    }

    @Override
    protected ConfigPanel getActionParentPanel()
    {
        return this.parentPanel;
    }

    @Override
    protected WebMarkupContainer newDeleteRecordAction(String id, TagHistoryProviderRecord record)
    {
        ExtensionPointType type = getExtensionPointManager().getExtensionPoint(record.getType());

        // Returning null removes the delete action for types that are a TagHistoryProviderType
        // marked system managed. Unknown types and any other type get the default delete action.
        if (type != null && type instanceof TagHistoryProviderType && ((TagHistoryProviderType) type).isSystemManaged())
        {
            return null;
        }
        else
        {
            return super.newDeleteRecordAction(id, record);
        }
    }

    protected Component createFooter(String id)
    {
        // The note model is built from this table and the method name getNoteLink, which supplies
        // the note text.
        return new NotePanel(id, new LateChainingModel(this, "getNoteLink"));
    }

    public IModel getNoteLink()
    {
        // Localized note whose only format argument is the relative path to the tags status page.
        return new StringResourceModel("Config.SQLTags.SeeStatusTab", this, null, new Object[]{"../status/sys.tags"});
    }

    /**
     * Calculated column that is not stored on the record: it looks up the running provider with
     * the same name as the row.
     */
    private static class StatusField implements RecordActionTable.ICalculatedField<TagHistoryProviderRecord>
    {

        @Override
        public Object getFieldvalue(TagHistoryProviderRecord record)
        {
            TagHistoryProvider prov = IgnitionGateway.get().getTagHistoryManager().getTagHistoryProvider(record.getName());
            // A name with no running provider shows as DISABLED rather than an empty cell.
            return prov == null ? ProfileStatus.DISABLED : prov.getStatus();
        }

        public String getHeaderKey()
        {
            return "SQLTagHistoryProviderRecord.StatusColumn.Header";
        }
    }
}
