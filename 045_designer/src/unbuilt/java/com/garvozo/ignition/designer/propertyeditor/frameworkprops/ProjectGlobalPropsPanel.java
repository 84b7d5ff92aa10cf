/*
 * Builds a Swing form for a project's global settings and moves values between it and a
 * GlobalProps object: tag provider, client poll rate, default database, identity provider options,
 * user source, required roles and auditing. initProps fills the controls from a GlobalProps (a
 * fresh one when given null) and keeps that object in currentProps. dryCommit checks that a user
 * source is chosen and, outside the Edge edition, that an audit profile is chosen when auditing is
 * on. commit then writes the control values back into that same object and returns it, so
 * initProps must run before commit. On Edge, the tag provider, database and audit profile
 * dropdowns are still created but never added to the layout.
 */
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import static com.garvozo.ignition.common.BundleUtil.i18n;
import static com.garvozo.ignition.common.TypeUtilities.equalsIgnoreCase;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SelectEnabledBindItemListener;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.gui.AuditProfileComboBox;
import com.garvozo.ignition.designer.gui.DatasourceComboBox;
import com.garvozo.ignition.designer.gui.IdentityProviderDropdown;
import com.garvozo.ignition.designer.gui.SQLTagsProviderComboBox;
import com.garvozo.ignition.designer.gui.UserSourceProfileDropdown;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Property editor panel for basic project properties like the default database connection and client tag polling
 * rate.
 *
 */
public class ProjectGlobalPropsPanel extends AbstractPropertyEditorPanel {

    private JSpinner sqltagsClientPollRate;
    private SQLTagsProviderComboBox defaultSQLTagsProviderName;
    private DatasourceComboBox defaultDatasourceName;
    private IdentityProviderDropdown idp;
    private JCheckBox forceIdpAuth;
    private JCheckBox autoIdpAuth;
    private UserSourceProfileDropdown authProfileName;
    private GenericRoleValidatedField requiredRoles;
    private AuditProfileComboBox auditProfileName;
    private JCheckBox auditingEnabled;
    /**
     * Starting at 0 makes the first initProps call always refresh the dropdowns, since the current
     * time is far more than 15 minutes past the epoch.
     */
    private long lastRefresh = 0;

    /**
     * Stays null until initProps runs; commit mutates this object in place rather than building a
     * new one.
     */
    private GlobalProps currentProps;

    public ProjectGlobalPropsPanel() {
        // Must run before the listenTo calls below, because initComponents is what assigns every
        // control field.
        initComponents();

        listenTo(defaultDatasourceName, defaultSQLTagsProviderName);
        listenTo(sqltagsClientPollRate);
        listenTo(forceIdpAuth, autoIdpAuth, auditingEnabled);
        listenTo(idp, authProfileName);
        // Matches initComponents, which only places the audit profile dropdown in the layout
        // outside Edge.
        if (!PlatformEdition.isEdge()) {
            listenTo(auditProfileName);
        }
        listenTo(requiredRoles.getTextField());
    }

    private void initComponents() {
        // Three columns: a fixed 2px spacer, a label column and a growing field column. Each
        // "skip" moves past the spacer so labels and checkboxes line up, and headers use "spanx 3"
        // to cross all three.
        setLayout(new MigLayout("", "[2px!][][grow]", ""));

        JLabel lblSqltags = HeaderLabel.forKey("ProjectProps.Project.General.TagSettings");
        add(lblSqltags, "spanx 3, wrap r");

        if (!PlatformEdition.isEdge()) {
            final JLabel lblDefaultProvider = new JLabel(i18n("ProjectProps.Project.General.DefaultProvider"));
            add(lblDefaultProvider, "skip");
        }

        // Created even on Edge because later code uses it unconditionally (no-selection text,
        // refresh, initProps and commit); only adding it to the layout is conditional.
        defaultSQLTagsProviderName = new SQLTagsProviderComboBox(false);
        if (!PlatformEdition.isEdge()) {
            defaultSQLTagsProviderName.setName("prop-project-general-provider-dropdown");
            defaultSQLTagsProviderName.setOmitDefault(true);
            defaultSQLTagsProviderName.setAllowNone(true);
            defaultSQLTagsProviderName
                .setToolTipText(i18n("ProjectProps.Project.General.DefaultProvider.Tooltip"));
            add(defaultSQLTagsProviderName, "growx, wrap r");
        }

        JLabel lblClientPollRate = new JLabel(i18n("ProjectProps.Project.General.ClientPollRate"));
        add(lblClientPollRate, "skip");

        sqltagsClientPollRate = new JSpinner();
        sqltagsClientPollRate.setName("prop-project-general-pollrate-spinner");
        sqltagsClientPollRate
            .setToolTipText(i18n("ProjectProps.Project.General.ClientPollRate.Tooltip"));
        // Starts at 250, minimum 50, no maximum, step 250. Stepping up from 250 gives 500.
        // Stepping down from 250 would give 0, below the minimum of 50, so the model returns no
        // previous value and the spinner stays at 250.
        sqltagsClientPollRate.setModel(new SpinnerNumberModel(250, 50, null, 250));
        add(sqltagsClientPollRate, "wmin 85, wrap u");

        if (!PlatformEdition.isEdge()) {
            JLabel lblDatabaseSettings = HeaderLabel.forKey("ProjectProps.Project.General.DatabaseSettings");
            add(lblDatabaseSettings, "spanx 3, wrap r");

            JLabel lblDefaultDatabase = new JLabel(i18n("ProjectProps.Project.General.DefaultDatabase"));
            add(lblDefaultDatabase, "skip");
        }
        defaultDatasourceName = new DatasourceComboBox(false);
        if (!PlatformEdition.isEdge()) {
            defaultDatasourceName.setName("prop-project-general-datasource-dropdown");
            defaultDatasourceName.setOmitDefault(true);
            defaultDatasourceName.setAllowNone(true);
            defaultDatasourceName
                .setToolTipText(i18n("ProjectProps.Project.General.DefaultDatabase.Tooltip"));
            add(defaultDatasourceName, "growx, wrap u");
        }

        JLabel lblAuthenticationSettings = HeaderLabel
            .forKey("ProjectProps.Project.General.SecuritySettings");
        add(lblAuthenticationSettings, "spanx 3, wrap r");

        JLabel lblIdp = new JLabel(i18n("ProjectProps.Project.General.IdentityProvider"));
        add(lblIdp, "skip");

        idp = new IdentityProviderDropdown(false);
        idp.setName("prop-project-general-idp-dropdown");
        idp.setToolTipText(i18n("ProjectProps.Project.General.IdentityProvider.Tooltip"));
        add(idp, "growx, wrap r");

        forceIdpAuth = new JCheckBox(i18n("ProjectProps.Project.General.ForceIdentityProviderAuth"));
        forceIdpAuth.setName("prop-project-general-force-idp-auth");
        forceIdpAuth.setToolTipText(i18n("ProjectProps.Project.General.ForceIdentityProviderAuth.Tooltip"));
        add(forceIdpAuth, "skip, spanx 2, wrap r");

        autoIdpAuth = new JCheckBox(i18n("ProjectProps.Project.General.AutoIdentityProviderAuth"));
        autoIdpAuth.setName("prop-project-general-auto-idp-auth");
        autoIdpAuth.setToolTipText(i18n("ProjectProps.Project.General.AutoIdentityProviderAuth.Tooltip"));
        add(autoIdpAuth, "skip, spanx 2, wrap r");

        JLabel lblAuthenticationProfile = new JLabel(i18n("ProjectProps.Project.General.UserSource"));
        add(lblAuthenticationProfile, "skip");

        authProfileName = new UserSourceProfileDropdown(false);
        authProfileName.setName("prop-project-general-auth-profile-dropdown");
        authProfileName.setToolTipText(i18n("ProjectProps.Project.General.UserSource.Tooltip"));
        add(authProfileName, "growx, wrap r");

        JLabel lblRequiredRoles = new JLabel(i18n("ProjectProps.Project.General.RequiredClientRoles"));
        add(lblRequiredRoles, "skip");

        requiredRoles = new GenericRoleValidatedField();
        requiredRoles.setName("prop-project-general-req-roles-text");
        requiredRoles.setToolTipText(i18n("ProjectProps.Project.General.RequiredClientRoles.Tooltip"));
        add(requiredRoles, "growx, wrap u");

        // The audit controls are all built first and added together below, so the Edge check only
        // has to guard the profile label and dropdown.
        auditProfileName = new AuditProfileComboBox(false);

        JLabel lblAuditingSettings = HeaderLabel.forKey("ProjectProps.Project.General.AuditingSettings");

        auditingEnabled = new JCheckBox(i18n("ProjectProps.Project.General.EnableAuditing"));
        auditingEnabled.setName("prop-project-general-enable-audit-chk");
        auditingEnabled.setToolTipText(i18n("ProjectProps.Project.General.EnableAuditing.Tooltip"));

        JLabel lblAuditProfile = new JLabel(i18n("ProjectProps.Project.General.AuditProfile"));

        auditProfileName.setName("prop-project-general-audit-profile-dropdown");
        // Starts disabled; initDataBindings then hooks this dropdown to the auditingEnabled
        // checkbox.
        auditProfileName.setEnabled(false);
        auditProfileName.setToolTipText(i18n("ProjectProps.Project.General.AuditProfile.Tooltip"));

        add(lblAuditingSettings, "spanx 3, wrap r");
        add(auditingEnabled, "skip, spanx 2, wrap r");
        if (!PlatformEdition.isEdge()) {
            add(lblAuditProfile, "skip");
            add(auditProfileName, "growx, wrap u");
        }

        // One shared text is applied to every dropdown. idp only gets allowNone here, while the
        // tag provider and datasource dropdowns had it set where they were built.
        String noSelectionText = i18n("ProjectProps.Project.General.NoSelection");
        defaultSQLTagsProviderName.setNoSelectionText(noSelectionText);
        defaultDatasourceName.setNoSelectionText(noSelectionText);
        idp.setAllowNone(true);
        idp.setNoSelectionText(noSelectionText);
        authProfileName.setNoSelectionText(noSelectionText);
        auditProfileName.setNoSelectionText(noSelectionText);

        initDataBindings();
    }

    @Override
    public void initProps(Object obj) {
        // 15 * 60 * 1000 = 900000 ms, so the five dropdown lists reload from their sources at most
        // once every 15 minutes per panel, however often initProps is called.
        if (System.currentTimeMillis() - lastRefresh > (15 * 60 * 1000)) {
            defaultSQLTagsProviderName.refresh(false);
            defaultDatasourceName.refresh(false);
            idp.refresh(false);
            authProfileName.refresh(false);
            auditProfileName.refresh(false);
            lastRefresh = System.currentTimeMillis();
        }

        // Null yields a new default GlobalProps. Any non-null argument is cast, so passing another
        // type throws ClassCastException.
        GlobalProps props = obj == null ? GlobalProps.newInstance() : (GlobalProps) obj;
        // Roles are looked up for the user source stored in props, not the one currently selected
        // in the dropdown. The result is null when the gateway call fails.
        Collection<String> possibleRoles = getCurrentRoles(props);

        defaultSQLTagsProviderName.setSelectedItem(props.getDefaultSQLTagsProviderName());
        sqltagsClientPollRate.setValue(props.getSqltagsClientPollRate());
        defaultDatasourceName.setSelectedItem(props.getDefaultDatasourceName());
        idp.setSelectedItem(props.getIdp());
        forceIdpAuth.setSelected(props.isForceIdpAuth());
        autoIdpAuth.setSelected(props.isAutoIdpAuth());
        authProfileName.setSelectedItem(props.getAuthProfileName());
        requiredRoles.setup(possibleRoles, props.getRequiredRoles());
        auditingEnabled.setSelected(props.isAuditingEnabled());
        // On Edge the audit profile dropdown is left untouched, as it is not shown there.
        if (!PlatformEdition.isEdge()) {
            auditProfileName.setSelectedItem(props.getAuditProfileName());
        }

        // Kept so that commit updates the same instance it was given.
        currentProps = props;
    }

    @Override
    public boolean dryCommit() {
        // Only the first failing check is reported: a missing user source is shown before any
        // audit profile problem, and each failure returns false at once.
        if (TypeUtilities.isNullOrEmpty(authProfileName.getSelectedItem())) {
            ErrorUtil.showInfo(this, i18n("ProjectProps.Project.General.SelectAuthProfile"),
                i18n("ProjectProps.Project.General.MissingInput"));
            return false;
        } else if (!PlatformEdition.isEdge() && auditingEnabled.isSelected() &&
            TypeUtilities.isNullOrEmpty(auditProfileName.getSelectedItem())) {
            // This check applies only outside Edge and only when auditing is checked; with
            // auditing off an empty audit profile passes.
            ErrorUtil.showInfo(this, i18n("ProjectProps.Project.General.SelectAuditProfile"),
                i18n("ProjectProps.Project.General.MissingInput"));
            return false;
        }

        return true;
    }

    @Override
    public Object commit() {
        /*
         * If the default SQLTagsProvider or the default Datasource is changing, tell the user that a save is required.
         */
        boolean sqltChanged = !equalsIgnoreCase(currentProps.getDefaultSQLTagsProviderName(),
            defaultSQLTagsProviderName.getSelectedItem());
        // Both changes are computed before anything is written, because the writes below overwrite
        // the values these comparisons read from currentProps.
        boolean dsChanged = !equalsIgnoreCase(currentProps.getDefaultDatasourceName(),
            defaultDatasourceName.getSelectedItem());
        // Picks one message for the notice. For example, changing only the database selects
        // DefaultDBChanged, while changing both selects TwoConnectionsChanged. When neither
        // changed, message stays null and no dialog appears.
        String message = null;
        if (sqltChanged && dsChanged) {
            message = i18n("ProjectProps.Project.General.TwoConnectionsChanged");
        } else if (sqltChanged) {
            message = i18n("ProjectProps.Project.General.TagProvChanged");
        } else if (dsChanged) {
            message = i18n("ProjectProps.Project.General.DefaultDBChanged");
        }
        if (message != null) {
            // The HTML body width of 200px makes a Swing label that renders this message wrap long
            // text instead of widening the dialog.
            ErrorUtil.showInfo(this, "<html><body style=\"width: 200px;\">" + message,
                i18n("ProjectProps.Project.General.SaveRequired"));
        }

        // Throws NullPointerException if initProps has not been called first, since currentProps
        // is still null.
        currentProps.setDefaultSQLTagsProviderName(defaultSQLTagsProviderName.getSelectedItem());
        currentProps.setSqltagsClientPollRate(intValueOf(sqltagsClientPollRate));
        currentProps.setDefaultDatasourceName(defaultDatasourceName.getSelectedItem());
        currentProps.setIdp(idp.getSelectedItem());
        currentProps.setForceIdpAuth(forceIdpAuth.isSelected());
        currentProps.setAutoIdpAuth(autoIdpAuth.isSelected());
        currentProps.setAuthProfileName(authProfileName.getSelectedItem());
        currentProps.setRequiredRoles(requiredRoles.getRoles());
        currentProps.setAuditingEnabled(auditingEnabled.isSelected());
        // When auditing is unchecked, the stored profile is cleared to null even if the dropdown
        // still shows a selection.
        currentProps.setAuditProfileName(auditingEnabled.isSelected() ? auditProfileName.getSelectedItem() : null);
        return currentProps;
    }

    @Override
    public String getCategory() {
        return "project.global";
    }

    @Override
    public ResourceType getResourceType() {
        return GlobalProps.RESOURCE_TYPE;
    }

    @Override
    public String getTitleKey() {
        return "ProjectProps.Project.Global.Title";
    }

    @SuppressWarnings({"unchecked", "Guava"})
    protected void initDataBindings() {

        // The listener receives a one-element component array holding only the audit profile
        // dropdown.
        auditingEnabled.addItemListener(new SelectEnabledBindItemListener(
            new Component[]{auditProfileName}));
    }

    protected Collection<String> getCurrentRoles(GlobalProps props) {
        // Stays null if the gateway call throws. In that case the user sees an error and
        // requiredRoles.setup receives null.
        Collection<String> possibleRoles = null;
        try {
            // Calls the gateway function "Users.getRoles" with the stored user source name; the
            // result is cast to a string collection without a check.
            possibleRoles = (Collection<String>) GatewayConnectionManager.getInstance()
                .getGatewayInterface().invoke("Users.getRoles", props.getAuthProfileName());
        } catch (Exception e) {
            ErrorUtil.showError(i18n("ProjectProps.Project.General.NoRoles"));
        }
        return possibleRoles;
    }
}
