/*
 * Registers the remote journal type under the id "REMOTE" and links its typed config,
 * RemoteAlarmJournalConfig, to the RemoteAlarmJournal that is built for each configured profile.
 * createJournal hands over the generic profile resource and the decoded remote settings unchanged.
 * Validation rejects only null settings. The web form is built from two schemas, the shared
 * AlarmJournalConfig schema and the remote config schema, so one page edits both.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The extension point which provides access to the remote alarm journal configuration.
 */
public class RemoteAlarmJournalExtensionPoint extends AbstractJournalExtensionPoint<RemoteAlarmJournalConfig> {

    /**
     * The type id used both by the superclass registration and by the web form, keeping the two in
     * step.
     */
    public static final String TYPE_ID = "REMOTE";

    protected RemoteAlarmJournalExtensionPoint() {
        super(
            TYPE_ID,
            "AlarmJournalTypes.REMOTE.Display",
            "AlarmJournalTypes.REMOTE.Description",
            RemoteAlarmJournalConfig.class
        );
    }

    @Override
    protected AlarmJournal createJournal(GatewayContext context,
                                         DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> alarmJournalConfig,
                                         RemoteAlarmJournalConfig journalInfo) {
        return new RemoteAlarmJournal(context, alarmJournalConfig, journalInfo);
    }

    /**
     * Only rejects null settings; the required fields and minimums come from the annotations on
     * the config records.
     */
    @Override
    protected void validate(@Nullable RemoteAlarmJournalConfig settings, ValidationErrors.Builder errors) {
        errors.check(settings != null, "Settings cannot be null");
    }

    /**
     * Returns a form for every component type, since the type argument is never checked.
     */
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        return Optional.of(new ExtensionPointResourceForm(
            AlarmJournalConfig.RESOURCE_TYPE,
            "Alarm Journal Profile",
            TYPE_ID,
            SchemaUtil.fromType(AlarmJournalConfig.class),
            SchemaUtil.fromType(RemoteAlarmJournalConfig.class)
        ));
    }
}
