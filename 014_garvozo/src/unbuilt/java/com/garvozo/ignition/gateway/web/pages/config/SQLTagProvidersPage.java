/*
 * Lists realtime tag provider records through the generic extension point page, which gets the
 * record type and the extension point manager from the two overrides. The manager comes from the
 * running Wicket application, read as the gateway context, whose tag manager provides the realtime
 * extension point manager.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.SQLTagsManagerImpl;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagProviderRecord;
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Application;

public class SQLTagProvidersPage extends ExtensionPointPage<SQLTagProviderRecord> {
    /**
     * Menu path returned by getMenuPath.
     */
    static String[] PATH = new String[] {"Tags", "Realtime"};

    public SQLTagProvidersPage(final IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected ExtensionPointManager getExtensionPointManager() {
        // Both casts require the application to be a GatewayContext and its tag manager an
        // SQLTagsManagerImpl; otherwise a ClassCastException is thrown.
        GatewayContext cx = (GatewayContext) Application.get();
        SQLTagsManagerImpl manager = (SQLTagsManagerImpl) cx.getTagManager();
        return manager.getRealtimeExtensionPointManager();
    }

    @Override
    protected RecordMeta<SQLTagProviderRecord> getRecordMeta() {
        return SQLTagProviderRecord.META;
    }

    @Override
    public String[] getMenuPath() {
        return PATH;
    }
}
