/*
 * Registers the "DISTRIBUTION" alert notification profile type, builds running
 * DistributionEmailAlertNotificationProfile instances from stored settings, and adds a row action
 * that opens a distribution group management panel. createNewProfile loads the properties row that
 * shares the parent profile's id and copies every setting into the profile constructor in a fixed
 * order. getSettingsRecordType ties this type to that properties record. The row action looks up
 * the already running profile through the gateway's alert notification manager and refreshes it
 * before building the panel.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alert.notification.web.DistroGroupConfigPanel;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

/**
 * The AlertNotificationType that represents pluginType distribution group email.
 */
public class DistributionEmailAlertNotificationProfileType extends AlertNotificationProfileType 
{

    /**
     * "DISTRIBUTION" is the type id passed to the base class.
     */
    public DistributionEmailAlertNotificationProfileType(GatewayContext context) {
        super("DISTRIBUTION", context);
    }

    @Override
    public AlertNotificationProfile createNewProfile(AlertNotificationProfileRecord profile,
        GatewayContext context) throws Exception
    {
        // Lookup by profile.getId() works because the properties record's primary key is
        // ProfileId.
        DistributionEmailAlertNotificationProfileProperties props =
                (DistributionEmailAlertNotificationProfileProperties)context.getPersistenceInterface()
                        .find(DistributionEmailAlertNotificationProfileProperties.META, profile.getId());
        
        // A missing properties row stops creation with a NullPointerException that names the
        // profile.
        if(props == null) {
            throw new NullPointerException("No properties found for alert notification profile: " + profile.getName());
        }
        
        // Arguments are positional and must match the constructor's parameter order; note UseAuth
        // is passed before UseSSL, and the 23 settings run from mail settings through the table
        // names to PollGroups.
        return new DistributionEmailAlertNotificationProfile(context,
                profile.getId(),
                profile.getName(),
                profile.isEnabled(),
                props.getString(DistributionEmailAlertNotificationProfileProperties.MailServer),
                props.getInt(DistributionEmailAlertNotificationProfileProperties.Port),
                props.getString(DistributionEmailAlertNotificationProfileProperties.FromAddress),
                props.getBoolean(DistributionEmailAlertNotificationProfileProperties.UseAuth),
                props.getString(DistributionEmailAlertNotificationProfileProperties.Username),
                props.getString(DistributionEmailAlertNotificationProfileProperties.Password),
                props.getBoolean(DistributionEmailAlertNotificationProfileProperties.UseSSL),
                props.getBoolean(DistributionEmailAlertNotificationProfileProperties.SendClear),
                props.getBoolean(DistributionEmailAlertNotificationProfileProperties.SendInitial),
                props.getLong(DistributionEmailAlertNotificationProfileProperties.DatasourceId),
                props.getString(DistributionEmailAlertNotificationProfileProperties.ContactsTableName),
                props.getString(DistributionEmailAlertNotificationProfileProperties.ContactsKeyColumn),
                props.getString(DistributionEmailAlertNotificationProfileProperties.ContactsNameColumn),
                props.getString(DistributionEmailAlertNotificationProfileProperties.ContactsEmailColumn),
                props.getString(DistributionEmailAlertNotificationProfileProperties.GroupsTableName),
                props.getString(DistributionEmailAlertNotificationProfileProperties.GroupsKeyColumn),
                props.getString(DistributionEmailAlertNotificationProfileProperties.GroupsNameColumn),
                props.getString(DistributionEmailAlertNotificationProfileProperties.GroupsExpressionColumn),
                props.getString(DistributionEmailAlertNotificationProfileProperties.GCTableName),
                props.getString(DistributionEmailAlertNotificationProfileProperties.GCKeyColumn),
                props.getString(DistributionEmailAlertNotificationProfileProperties.GCGroupIDColumn),
                props.getString(DistributionEmailAlertNotificationProfileProperties.GCContactIDColumn),
                props.getBoolean(DistributionEmailAlertNotificationProfileProperties.PollGroups));
    }

    /**
     * Names the properties record as this type's settings record.
     */
    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return DistributionEmailAlertNotificationProfileProperties.META;
    }

    /**
     * Adds one ConfigureAction per record row; the cast assumes the sub record is this type's
     * properties record and throws ClassCastException otherwise.
     */
    public void addRecordInstanceActions(RepeatingView view, IConfigPage configPage, ConfigPanel parent,
        PersistentRecord mainRecord, PersistentRecord subRecord)
    {
        ConfigureAction action = new ConfigureAction(view.newChildId(), configPage, parent,
                (DistributionEmailAlertNotificationProfileProperties)subRecord);
        
        view.add(action);
    }
    
    
    /**
     * A row action to manage distribution groups.
     */
    public static class ConfigureAction extends AbstractRecordInstanceAction<DistributionEmailAlertNotificationProfileProperties> {
        
        public ConfigureAction(String id, IConfigPage configPage, 
                ConfigPanel parentPanel, DistributionEmailAlertNotificationProfileProperties record) {
            super(id, configPage, parentPanel, record);
            
        }

        /**
         * Returns null, after posting a session error, when the profile cannot be found, cast or
         * initialized, so no panel opens.
         */
        @Override
        protected ConfigPanel createPanel(DistributionEmailAlertNotificationProfileProperties record) {
            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
            
            try {
                // Finds the live profile by the record's ProfileId; a profile of another class
                // fails the cast, and a null result fails at refreshNow, both landing in the catch
                // below.
                DistributionEmailAlertNotificationProfile profile = (DistributionEmailAlertNotificationProfile)IgnitionGateway.get()
                        .getAlertNotificationManager().getProfile(
                        record.getLong(DistributionEmailAlertNotificationProfileProperties.ProfileId));
                
                // at this point, refresh the group/contact listings
                profile.refreshNow();
                
                // Checked after refreshNow, so it reflects the state right after the group and
                // contact listings are reloaded.
                if(profile.isInitialized() == false) {
                    IgnitionSession.get().error("Distribution group notification profile unable to initialize, see log for details.");
                    return null;
                }
                
                // The panel gets the refreshed profile instance itself.
                return new DistroGroupConfigPanel(configPage, parentPanel, profile);
            }
            catch (Exception ex) {
                // Every exception in the lookup, refresh or panel construction is reported with
                // the same message.
                IgnitionSession.get().error("Unable to find notification profile.", ex);
                return null;
            }
        }

        protected String getCssClass() {
            return "manage";
        }

        /**
         * Label text comes from the resource key "Config.Alerting.DistroGroup.ManageLink".
         */
        public IModel getLabel() {
            return new LenientResourceModel("Config.Alerting.DistroGroup.ManageLink");
        }
    }
}
