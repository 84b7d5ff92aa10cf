/*
 * Shows the outgoing connection settings records as a table under the same menu location as
 * GanTabPage. Three calculated columns (remote server name, remote role and connection status) are
 * looked up from the gateway area network manager by each record's id. Each row also gets a reset
 * action that restarts that connection, placed ahead of the superclass's own row actions. The
 * column definitions are built on first request and cached in a transient field.
 */
package com.garvozo.ignition.gateway.gan.web;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.gan.GatewayAreaNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.WSConnectionSettings;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class OutgoingConnectionsPage extends RecordActionTable<WSConnectionSettings> {

    /**
     * Being transient, this is not serialized with the page, so it can come back null;
     * getCalculatedFields then sees null and builds the list again.
     */
    transient List<ICalculatedField<WSConnectionSettings>> calcFields;
    
    public OutgoingConnectionsPage(IConfigPage configPage) {
        super(configPage);
    }

    /**
     * @see RecordActionTable#getRecordMeta()
     */
    @Override
    protected RecordMeta<WSConnectionSettings> getRecordMeta() {
        return WSConnectionSettings.META;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return GanTabPage.MENU_ENTRY.getMenuLocation();
    }


    /**
     * Each call fetches the manager from the gateway again instead of holding it in a field, and
     * casts it to the implementation type.
     */
    protected GatewayAreaNetworkManagerImpl mgr() {
        return (GatewayAreaNetworkManagerImpl) IgnitionGateway.get().getGatewayAreaNetworkManager();
    }

    @Override
    protected String getTitleKey() {
        return null;  // This is a "tab page" so no title key is needed.
    }

    @Override
    protected List<ICalculatedField<WSConnectionSettings>> getCalculatedFields() {
        // The column list is built once, and the same instances are returned on later calls.
        if ( calcFields == null ) {
            calcFields = new ArrayList<ICalculatedField<WSConnectionSettings>>(2);
            calcFields.add( new ICalculatedField<WSConnectionSettings>() {
                @Override
                public String getFieldvalue(WSConnectionSettings record) {
                    // The remote server name comes from the server id the manager maps to this
                    // connection id, with "Unknown" shown when there is no mapping.
                    ServerId addr = mgr().getServerNameForConnection(record.getId());
                    return (addr == null ? "Unknown" : addr.getServerName());
                }

                @Override
                public String getHeaderKey() {
                    return "WSConnectionSettings.RemoteName.Name";
                }
            } );
            calcFields.add( new ICalculatedField<WSConnectionSettings>() {
                @Override
                public String getFieldvalue(WSConnectionSettings record) {
                    ServerId addr = mgr().getServerNameForConnection(record.getId());
                    if ( addr == null ) return "Unknown";
                    // The role label is a bundle key built from the role's ordinal: a role with
                    // ordinal 1 looks up "WSConnectionSettings.RemoteRole.1", using the lenient
                    // lookup.
                    return BundleUtil.get().getStringLenient(String.format("WSConnectionSettings.RemoteRole.%d", addr.getRole().ordinal()));
                }

                @Override
                public String getHeaderKey() {
                    return "WSConnectionSettings.RemoteRole.Name";
                }
            } );
            calcFields.add( new ICalculatedField<WSConnectionSettings>() {
                @Override
                public String getFieldvalue(WSConnectionSettings record) {
                    // The status column shows the toString of whatever status the manager reports
                    // for this connection id.
                    return mgr().getConnectionStatus(record.getId()).toString();
                }

                @Override
                public String getHeaderKey() {
                    return "WSConnectionSettings.Status.Name";
                }
            } );
        }
        return calcFields;
    }

    @Override
    protected void addRecordInstanceActions(RepeatingView view, WSConnectionSettings record) {
        // The reset action is added before calling the superclass, so it comes first among this
        // row's actions.
        AbstractRecordInstanceAction<WSConnectionSettings> resetAction = buildResetAction( record, view.newChildId() );
        view.add(resetAction);

        super.addRecordInstanceActions(view, record);
    }

    /**
     * Build an action that tells the connection to reset.
     *
     * @param record  the record describing the connection
     * @param newChildId  the new child id string
     * @return  the reset action
     */
    private AbstractRecordInstanceAction<WSConnectionSettings> buildResetAction(WSConnectionSettings record,
                                                                                String newChildId) {
        // Built on the raw action type, so createPanel receives a PersistentRecord and must cast
        // it back to WSConnectionSettings.
        AbstractRecordInstanceAction<WSConnectionSettings> resetAction = new AbstractRecordInstanceAction(newChildId, configPage, this, record) {
            @Override
            protected ConfigPanel createPanel(PersistentRecord theRecord) {
                WSConnectionSettings wsRecord = (WSConnectionSettings) theRecord;

                // Now, we have to get a connection to the manager.
                GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
                // Here the manager is reached through the Wicket application's gateway context
                // rather than through mgr().
                GatewayAreaNetworkManagerImpl manager = (GatewayAreaNetworkManagerImpl) context.getGatewayAreaNetworkManager();

                // And now, we just hit the reset button...
                manager.restartConnection( wsRecord.getId() );

                // No panel is built; restarting the connection is the whole effect of this action.
                return null;
            }

            @Override
            public IModel getLabel() {
                return new Model( BundleUtil.get().getString("WSConnectionSettings.Reset") );
            }

            @Override
            protected String getCssClass() {
                // This causes it to be rendered with the default css
                return null;
            }
        };
        return resetAction;
    }
}
