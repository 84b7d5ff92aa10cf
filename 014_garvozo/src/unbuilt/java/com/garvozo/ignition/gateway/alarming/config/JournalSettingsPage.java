/*
 * Lists JournalSettings records in an action table, bound through JournalSettings.META and placed
 * under the "alarming"/"journal" menu path. Besides the record's own columns, the table gets one
 * calculated column. That column resolves each record's stored datasource id to the datasource's
 * display name through SRContext's datasource manager.
 */
package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class JournalSettingsPage extends RecordActionTable<JournalSettings>
{
    public static final String[] MENU_PATH = new String[] { "alarming", "journal" };
    /**
     * The field is transient, so it is skipped when the page is serialized. After deserialization
     * it is null again and is rebuilt on the next call.
     */
    transient List<ICalculatedField<JournalSettings>> calcFields;

    public JournalSettingsPage(IConfigPage configPage)
    {
        super(configPage);
    }

    @Override
    public String[] getMenuPath()
    {
        return MENU_PATH;
    }

    @Override
    protected RecordMeta<JournalSettings> getRecordMeta()
    {
        return JournalSettings.META;
    }

    @Override
    protected List<ICalculatedField<JournalSettings>> getCalculatedFields()
    {
        // The list is built lazily on the first call and reused after that.
        if (calcFields == null)
        {
            calcFields = new ArrayList<ICalculatedField<JournalSettings>>(1);
            calcFields.add(new ICalculatedField<JournalSettings>()
            {
                @Override
                public String getFieldvalue(JournalSettings record)
                {
                    Datasource ds = SRContext.get().getDatasourceManager().getDatasource(record.getLong(JournalSettings.DatasourceId));
                    // If no datasource exists for the stored id, the cell shows the literal text
                    // "null".
                    if (ds == null)
                    {
                        return "null";
                    }
                    // capitalizeFully lowercases each word, then capitalises its first letter, so
                    // "MAIN DB" is shown as "Main Db".
                    return WordUtils.capitalizeFully(ds.getName());

                }

                @Override
                public String getHeaderKey()
                {
                    return "JournalSettings.Datasource.Name";
                }
            });
        }
        return calcFields;
    }
}
