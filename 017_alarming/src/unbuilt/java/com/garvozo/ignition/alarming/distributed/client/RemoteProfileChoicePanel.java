/*
 * Wicket configuration panel that lets a user pick a notification profile offered by a remote
 * gateway, then opens a record edit form. The constructor asks the remote AlarmNotificationService
 * for its profiles, but only when the server is connected, and lists them as radio choices
 * followed by a sentinel "other" entry. On submit, the chosen profile fills the first record's
 * Name and the second record's server and target profile. The config page then shows a
 * RecordEditForm for both records.
 */
package com.garvozo.ignition.alarming.distributed.client;

import com.garvozo.ignition.alarming.distributed.common.AlarmNotificationService;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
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
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

import fenmevik.dataset.SFieldMeta;

/**
 * Choose a remote profile from the list made available by the remote server.
 */
public class RemoteProfileChoicePanel extends ConfigPanel {

    /**
     * Sentinel that is always appended after the remote profiles; on submit it is turned into an
     * empty string, so no friendly name is built and the target profile is blank.
     */
    private static final String OTHER_PROVIDER_CHOICE = "OTHER_CHOICE";

    String[] menuPath;
    IConfigPage configPage;
    ConfigPanel parentPanel;
    final ServerId serverId;
    DirectRecordListModel<PersistentRecord> recordModel;
    AbstractSingleSelectChoice<String> choice;

    public RemoteProfileChoicePanel(GatewayNetworkManager mgr,
                                    PersistentRecord[] records,
                                    IConfigPage configPage,
                                    ConfigPanel parentPanel,
                                    ServerId serverId) {
        super("alarm.RemoteProfileChoicePanel.Title");

        // The records form an ordered pair that onSubmit relies on: index 0 is the record whose
        // Name field is set, and index 1 must be a RemoteNotificationSettingsRecord.
        assert records.length == 2;

        this.serverId = serverId;

        recordModel = new DirectRecordListModel<>(Arrays.asList(records));

        this.configPage = configPage;
        this.parentPanel = parentPanel;

        Form form = new Form("form") {
            @Override
            protected void onSubmit() {
                String provider = choice.getModelObject();
                // Calls the outer class's private onSubmit, mapping the "other" sentinel to "".
                RemoteProfileChoicePanel.this.onSubmit(OTHER_PROVIDER_CHOICE.equals(provider) ? "" : provider);
            }
        };

        List<String> remoteProv = null;
        //Get list of remote profiles!
        try {
            // If serverId is null, the server is not connected or the lookup throws, remoteProv
            // stays null, so the choice list holds only the sentinel.
            if (serverId != null && mgr.getServerState(serverId) == ServerState.Connected) {
                AlarmNotificationService svc = mgr.getServiceManager().getService(serverId, AlarmNotificationService.class).get();
                remoteProv = svc.getAvailableProfiles();
            }
            else log().debug(String.format("Will not try to browse remote notification profiles on '%s', the server is either not defined or not connected.",
                    serverId));
        }
        catch (Exception e) {
            log().error("Error retrieving remote notification profiles.", e);
        }

        List<String> providers = new ArrayList<>();
        if (remoteProv != null) providers.addAll(remoteProv);
        providers.add(OTHER_PROVIDER_CHOICE);

        // The list is never empty because the sentinel is always added, so get(0) is safe; it
        // preselects the first remote profile, or the sentinel when none were fetched.
        choice = new DescriptiveRadioChoice<String>("choice", Model.of(providers.get(0)), Model.ofList(providers),
                new ProfileRenderer());
        choice.setNullValid(false);
        choice.setRequired(true);

        form.add(choice);
        add(form);
    }

    private void onSubmit(String provider) {

        PersistentRecord[] records = recordModel.getObject().toArray(new PersistentRecord[2]);
        String friendlyName = "";
        if (serverId != null && !StringUtils.isBlank(provider)) {
            // Example: server "North Site" with provider "Email" gives "North Site_Email", and
            // replacing spaces then gives "North_Site_Email".
            friendlyName = (serverId.getServerName()+"_"+provider).trim().replace(" ", "_");
        }

        SFieldMeta nameMeta = records[0].getMeta().getField("Name");
        records[0].setString(nameMeta, friendlyName);

        // This cast throws ClassCastException if the second record is of another type.
        RemoteNotificationSettingsRecord profSettings = (RemoteNotificationSettingsRecord)records[1];
        profSettings.setServer(serverId == null ? "" : serverId.getServerName());
        profSettings.setTargetProfile(provider);

        goToEditForm(records);
    }

    /**
     * called to set the {@link RecordEditForm} after the next page button has been clicked
     */
    protected void goToEditForm(PersistentRecord[] records) {
        // The edit form's title is built from the second record's meta, and parentPanel is passed
        // on so the edit form knows which panel it belongs to.
        configPage.setConfigPanel(new RecordEditForm(
                configPage, parentPanel, new RecordTypeNameModel(records[1].getMeta(), "RecordActionTable.NewRecordAction.PanelTitle"),
                records
        ));
    }

    /**
     * Get menu path.
     *
     * @return the parent panel's menu path
     */
    @Override
    public String[] getMenuPath() {
        return parentPanel.getMenuPath();
    }

    private class ProfileRenderer implements IDescriptiveChoiceRenderer<String> {
        @Override
        public Object getDisplayValue(String provider) {
            if (OTHER_PROVIDER_CHOICE.equals(provider)) {
                // The sentinel is shown with a localized label; real profiles show their own
                // names.
                return getString("alarm.RemoteProfileChoicePanel.OtherProfile.Title");
            }
            return provider;

        }

        @Override
        public Object getDescriptionValue(String choice) {
            if (OTHER_PROVIDER_CHOICE.equals(choice)) {
                return getString("alarm.RemoteProfileChoicePanel.OtherProfile.Desc");
            }
            else return "";
        }

        @Override
        public String getIdValue(String object, int index) {
            // Choice ids are the list position in binary (index 5 gives "101"), so they stay
            // unique whatever the profile names contain.
            return Integer.toBinaryString(index);
        }
    }


}
