package com.garvozo.ignition.alarming.web;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.wicket.Application;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

/**
 * Config page listing alarm notification profiles, with an extra status column and an alarm
 * injection action on each row.
 */
public class AlarmNotificationPage extends ExtensionPointPage<AlarmNotificationProfileRecord> {
    public static final Pair<String, String> MENU_LOCATION = Pair.of(ConfigCategory.ALARMING.getName(), "notification");

    public AlarmNotificationPage(IConfigPage configPage) {
        super(configPage);
    }

    /**
     * @return the {@link AlarmNotificationManager}, used to perform CRUD operations on
     * {@link AlarmNotificationProfile AlarmNotificationProfiles}.
     */
    @Override
    protected AlarmNotificationManager getExtensionPointManager() {
        return getModule().getAlarmNotificationManager();
    }

    /**
     * @return the gateway hook module.
     */
    @SuppressWarnings("unchecked")
    private AlarmNotificationGatewayHook getModule() {
        // The module is looked up from the running web application on every call instead of being
        // held in a field.
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        return (AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification");
    }

    /**
     * @return the {@link RecordMeta} for used by this table - {@link AlarmNotificationProfileRecord#META}.
     */
    @Override
    protected RecordMeta<AlarmNotificationProfileRecord> getRecordMeta() {
        return AlarmNotificationProfileRecord.META;
    }

    /**
     * Designates this page should go under nav. categories "Alarming -> Notification".
     *
     * @return the menu location of this page.
     */
    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_LOCATION;
    }

    /**
     * Allows us to add a button that pulls up a modal for Manual Alarm Injection.
     *
     * @param cell the RepeatingView that contains the actions.
     */
    @Override
    protected void addRecordActions(RepeatingView cell) {
        // The base actions are added first, so the injection link appears after them in the row.
        super.addRecordActions(cell);
        // note - used the RepeatingView that is passed in to build a proper markup id, that is necessary for the modal
        cell.add(new AlarmInjectionPageAction(cell.newChildId(), configPage, this));
    }

    /**
     * Allows us to add a new column that displays the status for each profile.
     *
     * @return the list of additional calculated fields to display.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected List<RecordActionTable.ICalculatedField<AlarmNotificationProfileRecord>> getCalculatedFields() {
        List<RecordActionTable.ICalculatedField<AlarmNotificationProfileRecord>> ret = new ArrayList<>();

        ret.add(new StateCalcField());

        return ret;
    }

    protected class AlarmInjectionPageAction extends AbstractLinkAction {
        public AlarmInjectionPageAction(String id, IConfigPage configPage, ConfigPanel parentPanel) {
            super(id, configPage, parentPanel);
        }

        @Override
        public ConfigPanel getPanel() {
            return new AlarmInjectionPage(getConfigPage(), getParentPanel());
        }

        @Override
        public IModel getLabel() {
            return new LenientResourceModel("alarm.InjectionPage.Action");
        }

        @Override
        protected String getCssClass() {
            return "pagelink";
        }
    }

    /**
     * Status column: disabled records report DISABLED without touching the module, and a missing
     * service or profile is reported as UNKNOWN or ERRORED.
     */
    protected class StateCalcField implements RecordActionTable.ICalculatedField<AlarmNotificationProfileRecord> {
        @Override
        public String getHeaderKey() {
            return "words.status";
        }

        @Override
        public Object getFieldvalue(AlarmNotificationProfileRecord record) {
            if (!record.isEnabled()) {
                return ProfileStatus.DISABLED;
            } else {
                // The notification context comes from the module services manager, so it is null
                // when that service is not registered, which yields UNKNOWN.
                GatewayContext ctx = ((IgnitionWebApp) Application.get()).getContext();
                AlarmNotificationContext actx = (AlarmNotificationContext)
                        ctx.getModuleServicesManager().getService(AlarmNotificationContext.class);

                if (actx != null) {
                    try {
                        AlarmNotificationProfile profile = actx.getAlarmNotificationManager()
                                .getProfile(record.getId().longValue());
                        if (profile != null) {
                            ProfileStatus s = profile.getStatus();
                            // A profile that exists but reports no status is shown as UNKNOWN
                            // rather than blank.
                            return s == null ? ProfileStatus.UNKNOWN : s;
                        }
                    } catch (Exception e) {
                        // Lookup failures are logged only at debug level because this runs once
                        // per table row on every render.
                        LogManager.getLogger(getClass()).debug("Error retrieving notification profile.", e);
                    }

                    // Reached both when the profile is not found and when the lookup throws, so an
                    // enabled record with no live profile reads as ERRORED.
                    return ProfileStatus.ERRORED;
                }
            }
            return ProfileStatus.UNKNOWN;
        }
    }
}
