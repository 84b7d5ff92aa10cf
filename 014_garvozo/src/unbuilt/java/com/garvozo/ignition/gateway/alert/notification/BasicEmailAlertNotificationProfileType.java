/*
 * Defines the "BASIC" notification profile type, which turns stored profile records into live
 * email profiles and manages their dependent rows and UI. createNewProfile joins an
 * AlertNotificationProfileRecord with its settings row by the shared id; onRecordDestroyed removes
 * the address rows, which are not the settings record and so need separate cleanup;
 * addRecordInstanceActions puts a recipients link on each profile in the configuration pages.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.ManageBasicRecipientsPage;

import java.util.List;

import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SQuery;

public class BasicEmailAlertNotificationProfileType extends AlertNotificationProfileType {
    public BasicEmailAlertNotificationProfileType(GatewayContext context) {
        super("BASIC", context);
    }

    /**
     * Settings are keyed on ProfileId, so the profile's own id finds them: profile 7 loads
     * settings row 7; a missing row throws NullPointerException naming the profile.
     */
    public AlertNotificationProfile createNewProfile(AlertNotificationProfileRecord profile, GatewayContext context) throws Exception {
        BasicEmailAlertNotificationProfileProperties props = context.getPersistenceInterface().find(BasicEmailAlertNotificationProfileProperties.META,profile.getId());
        if (props == null) {
            throw new NullPointerException("No properties found for alert notification profile: " + profile.getName());
        }

        // Argument order must match the BasicEmailAlertNotificationProfile constructor exactly,
        // since several adjacent parameters share a type and a swap would still compile.
        return new BasicEmailAlertNotificationProfile(
                context,
                profile.getId(),
                profile.getName(),
                profile.isEnabled(),
                props.getString(BasicEmailAlertNotificationProfileProperties.MailServer),
                props.getInt(BasicEmailAlertNotificationProfileProperties.Port),
                props.getString(BasicEmailAlertNotificationProfileProperties.FromAddress),
                props.getBoolean(BasicEmailAlertNotificationProfileProperties.UseAuth),
                props.getString(BasicEmailAlertNotificationProfileProperties.Username),
                props.getString(BasicEmailAlertNotificationProfileProperties.Password),
                props.getBoolean(BasicEmailAlertNotificationProfileProperties.UseSSL),
                props.getBoolean(BasicEmailAlertNotificationProfileProperties.SendClear),
                props.getBoolean(BasicEmailAlertNotificationProfileProperties.SendInitial)
        );
    }

    /**
     * Names the settings record that this type stores, one row per profile keyed on ProfileId.
     */
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return BasicEmailAlertNotificationProfileProperties.META;
    }

    @Override
    public void onRecordDestroyed(PersistenceSession session, PersistentRecord mainRecord, PersistentRecord subRecord) {
        List<BasicEmailAlertNotificationProfileAddressesProperties> addresses = session.query(
                new SQuery<BasicEmailAlertNotificationProfileAddressesProperties>(BasicEmailAlertNotificationProfileAddressesProperties.META)
                        .eq(BasicEmailAlertNotificationProfileAddressesProperties.ProfileId, ((AlertNotificationProfileRecord) mainRecord).getId())
        );

        // Each matching address row is deleted one by one; with no recipients the loop does
        // nothing.
        for (BasicEmailAlertNotificationProfileAddressesProperties address : addresses) {
            address.deleteRecord();
        }
    }

    @Override
    public void addRecordInstanceActions(RepeatingView view, IConfigPage configPage, ConfigPanel parent, PersistentRecord mainRecord, PersistentRecord subRecord) {
        // newChildId gives the action a unique Wicket id within the repeating view, so each
        // profile row can carry its own action.
        ManageRecipientsAction action = new ManageRecipientsAction(view.newChildId(), configPage, parent, (AlertNotificationProfileRecord) mainRecord);
        view.add(action);
    }

    /**
     * Link action that opens the recipient editor, ManageBasicRecipientsPage, for the chosen
     * profile record.
     */
    private static class ManageRecipientsAction extends AbstractRecordInstanceAction<AlertNotificationProfileRecord> {
        public ManageRecipientsAction(String id, IConfigPage configPage, ConfigPanel parentPanel, AlertNotificationProfileRecord record) {
            super(id, configPage, parentPanel, record);
        }

        @Override
        protected ConfigPanel createPanel(AlertNotificationProfileRecord record) {
            return new ManageBasicRecipientsPage(record);
        }

        @Override
        protected String getCssClass() {
            return "manage-recepients";
        }

        /**
         * The label text comes from the "Config.Alerting.NotificationProfiles.ManageLink" key,
         * resolved against the profile record type.
         */
        public IModel getLabel() {
            return (IModel) new RecordTypeNameModel(AlertNotificationProfileRecord.META, "Config.Alerting.NotificationProfiles.ManageLink");
        }
    }
}
