/*
 * Builds a Wicket configuration panel that edits the gateway's redundancy settings through a form
 * whose compound property model binds each component id to a property of the settings object.
 * Submitting does not apply anything directly: it replaces the parent config page's panel with a
 * confirmation panel carrying an ApplyTask, and only that task's execute calls the redundancy
 * manager's applySettings. Fields are added in three groups (the constructor, the master-node
 * helper and the backup-node helper), and most of them sit next to a label showing the default
 * value. The platform license decides whether the role dropdown or a backup-license notice is
 * rendered.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.redundancy.settings.PersistantRedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.HistoryLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RecoveryMode;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IFormSubmitter;
import org.apache.wicket.markup.html.form.IFormVisitorParticipant;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.apache.wicket.validation.validator.RangeValidator;

/**
 * Config panel titled by the "Config.Cluster.PanelTitle" key; its getMenuLocation comes from
 * MENU_ENTRY.
 */
public class RedundancyPage extends ConfigPanel {

    /**
     * Menu descriptor for this panel: SYSTEM category, the name and i18n key, the page class and a
     * list of terms. getMenuLocation delegates to it.
     */
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.SYSTEM)
            .name("redundancy")
            .i18n("Config.Cluster.MenuTitle")
            .page(RedundancyPage.class)
            .terms("redundancy", "standby", "failover", "master node settings", "backup node settings", "recovery mode", "connection whitelist", "reconnect", "ping rate")
            .build();

    /**
     * Fetched when the panel is created, because field initializers run before the constructor
     * body. The same reference backs the form model and is handed to ApplyTask, so submitted
     * values reach the task through this object.
     */
    private RedundancySettings settings =
            IgnitionGateway.get().getRedundancyManager().getSettings();
    /**
     * Parent page whose displayed panel is swapped for the confirmation panel on submit.
     */
    IConfigPage configPage;
    private Button outerFormSubmitButton;

    @SuppressWarnings("WeakerAccess")
    public RedundancyPage(IConfigPage configPage_) {
        super("Config.Cluster.PanelTitle");

        this.configPage = configPage_;

        // Component ids resolve as property names on settings. For example, "failoverTimeout"
        // reads getFailoverTimeout and writes setFailoverTimeout when the form is submitted.
        CompoundPropertyModel<RedundancySettings> model = new CompoundPropertyModel<>(settings);
        Form<RedundancySettings> form = new CsrfPreventingForm<RedundancySettings>("form", model) {
            @Override
            protected void onSubmitInternal() {
                // Runs only after validation passes and the model has been updated, so settings
                // already holds the new values. Applying them is deferred until the confirmation
                // panel runs ApplyTask.
                configPage.setConfigPanel(new ConfirmationPanel(configPage, RedundancyPage.this,
                        new ApplyTask(settings),
                        new LenientResourceModel("Config.Redundancy.Apply.Title"),
                        new LenientResourceModel("Config.Redundancy.Apply.Message")));
            }
        };

        // Offers every NodeRole value. It is hidden when the license enforces backup, and the
        // backuplicense label uses the opposite check, so only one of the two renders.
        DropDownChoice<NodeRole> modeChoice = new DropDownChoice<NodeRole>("nodeRole",
                Arrays.asList(NodeRole.values())) {

            @Override
            public boolean isVisible() {
                return !isLicenseEnforcedBackup();
            }
        };
        // The intersection cast makes the lambda serializable, which Wicket needs because it
        // serializes the component tree. On the Maker edition, any role other than Independent
        // fails with a localized error.
        modeChoice.add((Serializable & IValidator<NodeRole>) validatable -> {
            if (PlatformEdition.isMaker()) {
                NodeRole theRole = validatable.getValue();
                if (NodeRole.Independent != theRole) {
                    validatable.error(new ValidationError(BundleUtil.i18n("Config.Redundancy.EditionMismatch")));
                }
            }
        });
        
        Label backupLicense = new Label("backuplicense", new LenientResourceModel("Config.Redundancy.BackupLicense")) {
            @Override
            public boolean isVisible() {
                return isLicenseEnforcedBackup();
            }
        };
        // Renders the resource text as raw HTML, so markup inside the bundle string is kept
        // instead of escaped.
        backupLicense.setEscapeModelStrings(false);

        form.add(modeChoice);
        form.add(backupLicense);

        TextField<Integer> failTimeout = new TextField<>("failoverTimeout");
        failTimeout.setType(Integer.class);
        // Allows 0 through Integer.MAX_VALUE. An entry of -5 fails validation, and 0 passes.
        failTimeout.add(new RangeValidator<>(Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)));
        form.add(failTimeout);
        form.add(newDefaultComponent("failovertimeout-default", Integer.valueOf(PersistantRedundancySettings.DEFAULT_SETTINGS.getFailoverTimeout())));

        TextField<Integer> joinWait = new TextField<>("startupJoinWaitTime");
        joinWait.setType(Integer.class);
        joinWait.add(new RangeValidator<>(Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)));
        form.add(joinWait);
        form.add(newDefaultComponent("startupJoinWaitTime-default", Integer.valueOf(PersistantRedundancySettings.DEFAULT_SETTINGS.getStartupJoinWaitTime())));

        // Only Cold and Warm are offered, not every ActivityLevel value.
        DropDownChoice<ActivityLevel> standbyMode = new DropDownChoice<>("standbyActivityLevel",
                Arrays.asList(ActivityLevel.Cold, ActivityLevel.Warm));
        form.add(standbyMode);

        TextField bindInterface = new TextField("localInterfaceBind");

        // Unchecking this box enables the bind-interface field without a full page submit.
        AjaxCheckBox autodetectBind = new AjaxCheckBox("autoDetectLocalInterface") {
            @Override
            protected void onUpdate(AjaxRequestTarget art) {
                // Guards against a null target so a non-AJAX update does not dereference it.
                if (art != null) {
                    // The box's value string is parsed: "true" (checked) disables the interface
                    // field, because the address is then auto-detected.
                    bindInterface.setEnabled(!Boolean.parseBoolean(getValue()));
                    art.add(bindInterface);
                }
            }
        };
        // Needed so the AJAX target can find and re-render the field by its markup id.
        bindInterface.setOutputMarkupId(true);

        form.add(autodetectBind);

        // The initial enabled state follows the stored flag, so the first render matches the
        // checkbox before any AJAX toggle.
        bindInterface.setEnabled(!settings.getAutoDetectLocalInterface());
        form.add(bindInterface);
        form.add(newDefaultComponent("autodetectbind-default", true));

        CheckBox autodetectHttp = new CheckBox("autoDetectHttp");
        form.add(autodetectHttp);
        form.add(newDefaultComponent("autodetecthttp-default", true));

        addMasterNodeItems(form);
        addBackupNodeItems(form);

        outerFormSubmitButton = new Button("submit-button", new LenientResourceModel("RecordEditForm.SubmitButton.EDIT"));
        form.add(outerFormSubmitButton);

        add(form);
    }

    /**
     * Adds the master-node controls: recovery mode, runtime queue length and maximum disk MB. The
     * recovery default label is the literal Automatic, while the other labels read from
     * DEFAULT_SETTINGS.
     */
    private void addMasterNodeItems(Form form) {

        DropDownChoice<RecoveryMode> recoveryMode = new DropDownChoice<>("masterRecoveryMode",
                Arrays.asList(RecoveryMode.values()));
        form.add(recoveryMode);
        form.add(newDefaultComponent("masterrecoverymode-default", RecoveryMode.Automatic));

        TextField<Integer> runtimeBuffer = new TextField<>("runtimeQueueMaxLength");
        runtimeBuffer.setType(Integer.class);
        runtimeBuffer.add(new RangeValidator<>(Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)));
        form.add(runtimeBuffer);
        form.add(newDefaultComponent("runtime-buffer-default", Integer.valueOf(PersistantRedundancySettings.DEFAULT_SETTINGS.getRuntimeQueueMaxLength())));

        TextField<Long> maxDiskBytes = new TextField<>("maxDiskMB");
        form.add(maxDiskBytes);
        form.add(newDefaultComponent("max-disk-mb-default", PersistantRedundancySettings.DEFAULT_SETTINGS.getMaxDiskMB()));
    }

    /**
     * Adds the backup-node connection controls. Each integer field gets the same non-negative
     * range check and a default label taken from DEFAULT_SETTINGS. The host field and the
     * history-level dropdown get no default label.
     */
    private void addBackupNodeItems(Form form) {
        TextField ganHost = new TextField("ganHost");
        form.add(ganHost);

        TextField<Integer> ganPort = new TextField<>("ganPort");
        ganPort.setType(Integer.class);
        ganPort.add(new RangeValidator<>(Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)));
        form.add(ganPort);
        form.add(newDefaultComponent("ganPort-default", Integer.valueOf(PersistantRedundancySettings.DEFAULT_SETTINGS.getGanPort())));

        CheckBox ganEnableSsl = new CheckBox("ganEnableSsl");
        form.add(ganEnableSsl);
        form.add(newDefaultComponent("ganEnableSsl-default", PersistantRedundancySettings.DEFAULT_SETTINGS.getGanEnableSsl()));

        TextField<Integer> ganPingRate = new TextField<>("ganPingRate");
        ganPingRate.setType(Integer.class);
        ganPingRate.add(new RangeValidator<>(Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)));
        form.add(ganPingRate);
        form.add(newDefaultComponent("ganPingRate-default", Integer.valueOf(PersistantRedundancySettings.DEFAULT_SETTINGS.getGanPingRate())));

        TextField<Integer> ganPingTimeout = new TextField<>("ganPingTimeout");
        ganPingTimeout.setType(Integer.class);
        ganPingTimeout.add(new RangeValidator<>(Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)));
        form.add(ganPingTimeout);
        form.add(newDefaultComponent("ganPingTimeout-default", Integer.valueOf(PersistantRedundancySettings.DEFAULT_SETTINGS.getGanPingTimeout())));

        TextField<Integer> ganPingMaxMissed = new TextField<>("ganPingMaxMissed");
        ganPingMaxMissed.setType(Integer.class);
        ganPingMaxMissed.add(new RangeValidator<>(Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)));
        form.add(ganPingMaxMissed);
        form.add(newDefaultComponent("ganPingMaxMissed-default", Integer.valueOf(PersistantRedundancySettings.DEFAULT_SETTINGS.getGanPingMaxMissed())));

        TextField<Integer> ganWebsocketTimeout = new TextField<>("ganWebsocketTimeout");
        ganWebsocketTimeout.setType(Integer.class);
        ganWebsocketTimeout.add(new RangeValidator<>(Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)));
        form.add(ganWebsocketTimeout);
        form.add(newDefaultComponent("ganWebsocketTimeout-default", Integer.valueOf(PersistantRedundancySettings.DEFAULT_SETTINGS.getGanWebsocketTimeout())));

        TextField<Integer> ganHttpConnectTimeout = new TextField<>("ganHttpConnectTimeout");
        ganHttpConnectTimeout.setType(Integer.class);
        ganHttpConnectTimeout.add(new RangeValidator<>(Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)));
        form.add(ganHttpConnectTimeout);
        form.add(newDefaultComponent("ganHttpConnectTimeout-default", Integer.valueOf(PersistantRedundancySettings.DEFAULT_SETTINGS.getGanHttpConnectTimeout())));

        TextField<Integer> ganHttpReadTimeout = new TextField<>("ganHttpReadTimeout");
        ganHttpReadTimeout.setType(Integer.class);
        ganHttpReadTimeout.add(new RangeValidator<Integer>(Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)));
        form.add(ganHttpReadTimeout);
        form.add(newDefaultComponent("ganHttpReadTimeout-default", Integer.valueOf(PersistantRedundancySettings.DEFAULT_SETTINGS.getGanHttpReadTimeout())));

        // Offers every HistoryLevel value.
        DropDownChoice<HistoryLevel> backupHistLevel = new DropDownChoice<>("backupHistoryLevel",
                Arrays.asList(HistoryLevel.values()));
        form.add(backupHistLevel);
    }

    /**
     * Check if the platform license carries the "backup" flag.
     * @return true if a platform license is present and has the "backup" flag set.
     */
    public boolean isLicenseEnforcedBackup() {
        // Called on every render through the isVisible overrides, so the license is re-read each
        // time rather than cached.
        LicenseManager licenseManager = IgnitionGateway.get().getLicenseManager();

        // When there is no platform license, the optional is empty and the result is false.
        return licenseManager.getPlatformLicense()
                .map((LicenseDetails d) -> d.checkFlag("backup"))
                .orElse(false);
    }
    
    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

    public RedundancySettings getSettings() {
        return settings;
    }

    /**
     * The value is formatted as a parameter of the "RecordEditForm.FieldDefault" resource. True
     * becomes "true", and a null default is rendered as the text "null" instead of throwing.
     */
    private Component newDefaultComponent(String id, Object defaultValue) {
        return new Label(id, new StringResourceModel("RecordEditForm.FieldDefault", null,
                new Object[]{defaultValue == null ? "null" : defaultValue.toString()}));
    }

    /**
     * Static nested class, so it holds only the settings reference and not the panel. It runs once
     * the confirmation panel confirms.
     */
    private static class ApplyTask implements IConfirmedTask {
        RedundancySettings settings;

        private ApplyTask(RedundancySettings settings_) {
            this.settings = settings_;
        }

        @Override
        public Class<? extends Page> execute(Component owner) throws Exception {
            // Pushes the settings, already edited by the form, to the redundancy manager. The
            // method then returns null instead of a page class.
            IgnitionGateway.get().getRedundancyManager().applySettings(settings);
            return null;
        }
    }

    /**
     * Nested form that takes part in processing only when its own button submitted the root form,
     * or when no submitting button is found.
     */
    class InternalForm<T> extends Form<T> implements IFormVisitorParticipant {
        public InternalForm(String name) {
            super(name);
        }

        public InternalForm(String name, IModel<T> model) {
            super(name, model);
        }

        @Override
        public boolean processChildren() {
            // Looks up the button on the root form, because the submit starts there even when the
            // button lives in a nested form.
            IFormSubmitter submitter = getRootForm().findSubmittingButton();
            if (submitter == null) return true;

            // When a button of another form submitted, this returns false and the children here
            // are skipped for validation and model updates.
            return submitter.getForm() == this;
        }
    }
}
