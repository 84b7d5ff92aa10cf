/*
 * Builds a Wicket configuration panel that asks the remote gateway named by serverId for its
 * realtime or historical tag provider names. It shows those names as required radio choices, with
 * an extra "other" entry at the end. The remote service is queried only when the server is known
 * and connected. Any failure leaves just the "other" entry. On submit, the first of two new
 * records gets a generated name and the second gets the server and provider, and then both go to a
 * record edit form.
 */
package com.garvozo.ignition.gateway.sqltags.distributed;

import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.DescriptiveRadioChoice;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.models.DirectRecordListModel;
import com.garvozo.ignition.gateway.web.models.IDescriptiveChoiceRenderer;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.AbstractSingleSelectChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;

import fenmevik.dataset.SFieldMeta;

/**
 * Presents the user with a list of remote providers to choose from. This panel
 * is used when the provider the user is trying to configure lives on a remote gateway
 */
public class RemoteProviderChoicePanel extends ConfigPanel {
    /**
     * Picks which remote service is asked for provider names: the tag provider service or the tag
     * history service.
     */
    public static enum Type {
        Realtime, Historical;
    }

    /**
     * Sentinel for the "other" choice; onSubmit turns it into an empty provider, so a remote
     * provider with exactly this name would be treated the same way.
     */
    private static final String OTHER_PROVIDER_CHOICE = "OTHER_CHOICE";
    final ServerId serverId;

    String[] menuPath;

    IConfigPage configPage;

    ConfigPanel parentPanel;

    /**
     * Holds the two records in order: index 0 receives the generated Name and index 1 must be a
     * RemoteProviderSettings.
     */
    DirectRecordListModel<PersistentRecord> recordModel;

    AbstractSingleSelectChoice<String> choice;

    public RemoteProviderChoicePanel(GatewayNetworkManager mgr, PersistentRecord[] records,
                                     IConfigPage configPage, ConfigPanel parentPanel,
                                     ServerId serverId, Type providerType) {
        super("RemoteProviderChoicePanel.Title");

        // Only checked when assertions are enabled, but onSubmit always reads indexes 0 and 1.
        assert records.length == 2;
        this.serverId = serverId;

        recordModel = new DirectRecordListModel<PersistentRecord>(Arrays.asList(records));
        this.configPage = configPage;
        this.parentPanel = parentPanel;
        Form form = new Form("form") {
            @Override
            protected void onSubmit() {
                String provider = choice.getModelObject();
                RemoteProviderChoicePanel.this.onSubmit(provider);
            }
        };

        // get list of remote tag providers from server
        List<String> remoteProv = null;
        try {
            // A null or disconnected server skips the lookup; any exception from the lookup or the
            // remote call is logged below and leaves remoteProv null.
            if (serverId != null && mgr.getServerState(serverId) == ServerState.Connected) {
                if (providerType == Type.Realtime) {
                    TagProviderService svc = mgr.getServiceManager().getService(serverId, TagProviderService.class)
                            .get();
                    remoteProv = svc.getProviders();
                } else if (providerType == Type.Historical) {
                    TagHistoryService svc = mgr.getServiceManager().getService(serverId, TagHistoryService.class)
                            .get();
                    remoteProv = svc.getHistoricalProviders();
                }
            } else {
                // the serverid is not valid or we are not connected to it.
                log().debug(String.format("Will not try to browse remote tag providers on '%s', the " +
                        "server is either not defined or not connected.", serverId));
            }
        } catch (Exception e) {
            log().error("Error retrieving remote providers.", e);
        }

        List<String> providers = new ArrayList<String>();
        if (remoteProv != null) {
            providers.addAll(remoteProv);
        }
        // Added last in every case, so the choice list is never empty even when no remote
        // providers came back.
        providers.add(OTHER_PROVIDER_CHOICE);

        choice = new DescriptiveRadioChoice<String>("choice", Model.of((String) null), Model.ofList(providers),
                new ProviderRenderer());
        // Because a selection is required, the form's onSubmit runs only after the user picks an
        // entry.
        choice.setNullValid(false);
        choice.setRequired(true);
        form.add(choice);

        add(form);
    }

    private void onSubmit(String provider) {
        PersistentRecord[] records = recordModel.getObject().toArray(new PersistentRecord[2]);
        if (OTHER_PROVIDER_CHOICE.equals(provider))
            provider = "";
        String friendlyName = "";
        // Example: server "Plant North" and provider "default" give "Plant North_default", which
        // becomes "Plant_North_default"; choosing "other" leaves the name empty.
        if (serverId != null && !StringUtils.isBlank(provider))
            friendlyName = (serverId.getServerName() + "_" + provider).trim().replace(" ", "_");

        // set the name in the persistent record.
        SFieldMeta nameMeta = records[0].getMeta().getField("Name");
        records[0].setString(nameMeta, friendlyName);

        // now set the server & provider props
        RemoteProviderSettings provSettings = (RemoteProviderSettings) records[1];
        // With no server, the server field is set to an empty string rather than left untouched.
        provSettings.setServer(serverId == null ? "" : serverId.getServerName());
        provSettings.setProvider(provider);

        goToEditForm(records);
    }

    /**
     * Replaces this panel on the config page with an edit form for both records, titled from the
     * record type of records[1], and passes parentPanel on.
     */
    protected void goToEditForm(PersistentRecord[] records) {
        configPage.setConfigPanel(new RecordEditForm(configPage, parentPanel, new RecordTypeNameModel(records[1]
                .getMeta(), "RecordActionTable.NewRecordAction.PanelTitle"), records));
    }

    @Override
    public String[] getMenuPath() {
        // Reuses the parent panel's menu path, so the navigation position stays the same while
        // this panel is shown.
        return parentPanel.getMenuPath();
    }

    /**
     * Shows real providers by their own name with no description; only the sentinel gets localized
     * display and description text.
     */
    private class ProviderRenderer implements IDescriptiveChoiceRenderer<String> {
        @Override
        public Object getDisplayValue(String provider) {
            if (OTHER_PROVIDER_CHOICE.equals(provider))
                return getString("RemoteProviderChoicePanel.OtherProvider");
            else
                return provider;
        }

        @Override
        public Object getDescriptionValue(String choice) {
            if (OTHER_PROVIDER_CHOICE.equals(choice))
                return getString("RemoteProviderChoicePanel.OtherProvider.Desc");
            else
                return "";
        }

        @Override
        public String getIdValue(String object, int index) {
            // Ids come from list position, so index 5 gives "101"; they are unique within one
            // list.
            return Integer.toBinaryString(index);
        }
    }
}
