/*
 * Edits a project's global settings: the default tag provider, tag client poll rate, default
 * database, identity provider, login flags, user source, required roles and auditing. initProps
 * loads a GlobalProps into the controls and keeps that object; dryCommit checks required choices;
 * commit writes the controls back into the same object and returns it. commit depends on initProps
 * having run first, since it reads and changes the kept object. On the Edge edition the provider,
 * database and audit profile controls are left out of the layout but still exist and are read. The
 * required-roles field gets its hint list from a blocking users RPC for the chosen user source,
 * and fetches it again when that dropdown's selection changes.
 */
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.SelectEnabledBindItemListener;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.gui.AuditProfileComboBox;
import com.garvozo.ignition.designer.gui.DatasourceComboBox;
import com.garvozo.ignition.designer.gui.IdentityProviderDropdown;
import com.garvozo.ignition.designer.gui.SQLTagsProviderComboBox;
import com.garvozo.ignition.designer.gui.UserSourceProfileDropdown;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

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
     * Starting at zero means the first initProps call always refreshes the dropdowns, because the
     * elapsed time is far past 15 minutes.
     */
    private long lastRefresh = 0;

    /**
     * Holds the object handed to the last initProps call; commit changes this same instance rather
     * than building a new one.
     */
    private GlobalProps currentProps;

    public ProjectGlobalPropsPanel() {
        initComponents();

        listenTo(defaultDatasourceName, defaultSQLTagsProviderName);
        listenTo(sqltagsClientPollRate);
        listenTo(forceIdpAuth, autoIdpAuth, auditingEnabled);
        listenTo(idp, authProfileName);
        // The audit profile dropdown is registered only outside Edge, matching the only case where
        // it is added to the layout.
        if (!PlatformEdition.isEdge()) {
            listenTo(auditProfileName);
        }
        // The roles field is registered through its inner text field rather than the wrapper
        // component.
        listenTo(requiredRoles.getTextField());
    }

    private void initComponents() {
        // Three columns: a fixed 2px indent, a label column and a growing editor column; each
        // "skip" steps a row past the indent column.
        setLayout(new MigLayout("", "[2px!][][grow]", ""));

        JLabel lblSqltags = HeaderLabel.forKey("ProjectProps.Project.General.TagSettings");
        add(lblSqltags, "spanx 3, wrap r");

        if (!PlatformEdition.isEdge()) {
            JLabel lblDefaultProvider =
                new JLabel(BundleUtil.i18n("ProjectProps.Project.General.DefaultProvider"));
            add(lblDefaultProvider, "skip");
        }

        // Built even on Edge so initProps and commit can use it without an edition check; only its
        // configuration and placement are limited to non-Edge.
        defaultSQLTagsProviderName = new SQLTagsProviderComboBox(false);
        if (!PlatformEdition.isEdge()) {
            defaultSQLTagsProviderName.setName("prop-project-general-provider-dropdown");
            defaultSQLTagsProviderName.setOmitDefault(true);
            defaultSQLTagsProviderName.setAllowNone(true);
            defaultSQLTagsProviderName.setToolTipText(BundleUtil.i18n("ProjectProps.Project.General.DefaultProvider.Tooltip"));

            add(defaultSQLTagsProviderName, "growx, wrap r");
        }

        JLabel lblClientPollRate =
            new JLabel(BundleUtil.i18n("ProjectProps.Project.General.ClientPollRate"));
        add(lblClientPollRate, "skip");
        sqltagsClientPollRate = new JSpinner();
        sqltagsClientPollRate.setName("prop-project-general-pollrate-spinner");
        sqltagsClientPollRate.setToolTipText(BundleUtil.i18n("ProjectProps.Project.General.ClientPollRate.Tooltip"));
        // Starts at 250 with a minimum of 50, no maximum and a step of 250. From 250 the down
        // arrow would give 0, below the minimum, so the model offers no previous value and the
        // spinner stays at 250.
        sqltagsClientPollRate.setModel(new SpinnerNumberModel(250, 50, null, 250));
        add(sqltagsClientPollRate, "wmin 85, wrap u");

        if (!PlatformEdition.isEdge()) {
            JLabel lblDatabaseSettings = HeaderLabel
                .forKey("ProjectProps.Project.General.DatabaseSettings");
            add(lblDatabaseSettings, "spanx 3, wrap r");

            JLabel lblDefaultDatabase =
                new JLabel(BundleUtil.i18n("ProjectProps.Project.General.DefaultDatabase"));
            add(lblDefaultDatabase, "skip");
        }

        defaultDatasourceName = new DatasourceComboBox(false);
        if (!PlatformEdition.isEdge()) {
            defaultDatasourceName.setName("prop-project-general-datasource-dropdown");
            defaultDatasourceName.setOmitDefault(true);
            defaultDatasourceName.setAllowNone(true);
            defaultDatasourceName.setToolTipText(BundleUtil.i18n("ProjectProps.Project.General.DefaultDatabase.Tooltip"));
            add(defaultDatasourceName, "growx, wrap u");
        }

        JLabel lblAuthenticationSettings = HeaderLabel
            .forKey("ProjectProps.Project.General.SecuritySettings");
        add(lblAuthenticationSettings, "spanx 3, wrap r");

        JLabel lblIdp = new JLabel(BundleUtil.i18n("ProjectProps.Project.General.IdentityProvider"));
        add(lblIdp, "skip");
        idp = new IdentityProviderDropdown(false);
        idp.setName("prop-project-general-idp-dropdown");
        idp.setToolTipText(BundleUtil.i18n("ProjectProps.Project.General.IdentityProvider.Tooltip"));
        add(idp, "growx, wrap r");

        forceIdpAuth = new JCheckBox(BundleUtil.i18n("ProjectProps.Project.General.ForceIdentityProviderAuth"));
        forceIdpAuth.setName("prop-project-general-force-idp-auth");
        forceIdpAuth.setToolTipText(BundleUtil.i18n("ProjectProps.Project.General.ForceIdentityProviderAuth.Tooltip"));
        add(forceIdpAuth, "skip, spanx 2, wrap r");

        autoIdpAuth = new JCheckBox(BundleUtil.i18n("ProjectProps.Project.General.AutoIdentityProviderAuth"));
        autoIdpAuth.setName("prop-project-general-auto-idp-auth");
        autoIdpAuth.setToolTipText(BundleUtil.i18n("ProjectProps.Project.General.AutoIdentityProviderAuth.Tooltip"));
        add(autoIdpAuth, "skip, spanx 2, wrap r");

        JLabel lblAuthenticationProfile = new JLabel(BundleUtil.i18n("ProjectProps.Project.General.UserSource"));
        add(lblAuthenticationProfile, "skip");

        authProfileName = new UserSourceProfileDropdown(false);
        authProfileName.setName("prop-project-general-auth-profile-dropdown");
        authProfileName.setToolTipText(BundleUtil.i18n("ProjectProps.Project.General.UserSource.Tooltip"));
        add(authProfileName, "growx, wrap r");

        JLabel lblRequiredRoles =
            new JLabel(BundleUtil.i18n("ProjectProps.Project.General.RequiredClientRoles"));
        add(lblRequiredRoles, "skip");
        requiredRoles = new GenericRoleValidatedField();
        requiredRoles.setName("prop-project-general-req-roles-text");
        requiredRoles.setToolTipText(BundleUtil.i18n("ProjectProps.Project.General.RequiredClientRoles.Tooltip"));
        add(requiredRoles, "growx, wrap u");

        // Created before the auditing checkbox and starts disabled. initDataBindings later links
        // its enabled state to that checkbox.
        auditProfileName = new AuditProfileComboBox(false);

        JLabel lblAuditingSettings = HeaderLabel
            .forKey("ProjectProps.Project.General.AuditingSettings");

        auditingEnabled = new JCheckBox(BundleUtil.i18n("ProjectProps.Project.General.EnableAuditing"));
        auditingEnabled.setName("prop-project-general-enable-audit-chk");
        auditingEnabled.setToolTipText(BundleUtil.i18n("ProjectProps.Project.General.EnableAuditing.Tooltip"));

        JLabel lblAuditProfile = new JLabel(BundleUtil.i18n("ProjectProps.Project.General.AuditProfile"));

        auditProfileName.setName("prop-project-general-audit-profile-dropdown");
        auditProfileName.setEnabled(false);
        auditProfileName.setToolTipText(BundleUtil.i18n("ProjectProps.Project.General.AuditProfile.Tooltip"));

        add(lblAuditingSettings, "spanx 3, wrap r");
        add(auditingEnabled, "skip, spanx 2, wrap r");
        if (!PlatformEdition.isEdge()) {
            add(lblAuditProfile, "skip");
            add(auditProfileName, "growx, wrap u");
        }

        // All five dropdowns share one no-selection text. Here the identity provider is also
        // allowed to have no selection, while tag provider and datasource get setAllowNone only
        // outside Edge.
        String noSelectionText = BundleUtil.i18n("ProjectProps.Project.General.NoSelection");
        defaultSQLTagsProviderName.setNoSelectionText(noSelectionText);
        defaultDatasourceName.setNoSelectionText(noSelectionText);
        idp.setAllowNone(true);
        idp.setNoSelectionText(noSelectionText);
        authProfileName.setNoSelectionText(noSelectionText);
        auditProfileName.setNoSelectionText(noSelectionText);

        // Runs last, because the listeners it attaches refer to controls that must already exist.
        initDataBindings();
    }

    @Override
    public void initProps(Object value) {
        //refresh the dropdown contents if it's been longer than 15 min since the last refresh
        if ((System.currentTimeMillis() - lastRefresh) > 15 * 60 * 1000) {
            // Each dropdown reloads its list at most once per 15-minute window. For example, 16
            // minutes gives 960000 ms, which is more than 900000, so a refresh occurs and the
            // clock resets.
            defaultSQLTagsProviderName.refresh(false);
            defaultDatasourceName.refresh(false);
            idp.refresh(false);
            authProfileName.refresh(false);
            auditProfileName.refresh(false);
            lastRefresh = System.currentTimeMillis();
        }

        GlobalProps props;
        // A null value falls back to a fresh GlobalProps, so the panel shows defaults and commit
        // has an object to fill.
        if (value == null) {
            props = GlobalProps.newInstance();
        } else {
            props = (GlobalProps) value;
        }

        // Roles are fetched for the stored user source before the controls are filled. The call
        // blocks, and it returns null after showing an error if the fetch fails.
        Collection<String> possibleRoles = getCurrentRoles(props.getAuthProfileName());

        defaultSQLTagsProviderName.setSelectedItem(props.getDefaultSQLTagsProviderName());
        sqltagsClientPollRate.setValue(props.getSqltagsClientPollRate());
        defaultDatasourceName.setSelectedItem(props.getDefaultDatasourceName());
        idp.setSelectedItem(props.getIdp());
        forceIdpAuth.setSelected(props.isForceIdpAuth());
        autoIdpAuth.setSelected(props.isAutoIdpAuth());
        authProfileName.setSelectedItem(props.getAuthProfileName());

        requiredRoles.setup(possibleRoles, props.getRequiredRoles());

        auditingEnabled.setSelected(props.isAuditingEnabled());
        // On Edge the audit selection is not loaded, so that dropdown keeps whatever it held
        // before.
        if (!PlatformEdition.isEdge()) {
            auditProfileName.setSelectedItem(props.getAuditProfileName());
        }
        // Stored last, after every control reflects it, so commit updates this exact instance.
        currentProps = props;
    }

    @Override
    public boolean dryCommit() {

        // A user source is mandatory. The panel shows an info dialog and returns false, which
        // stops the commit.
        if (TypeUtilities.isNullOrEmpty(authProfileName.getSelectedItem())) {
            ErrorUtil.showInfo(
                this,
                BundleUtil.i18n("ProjectProps.Project.General.SelectAuthProfile"),
                BundleUtil.i18n("ProjectProps.Project.General.MissingInput"));
            return false;
        } else if (!PlatformEdition.isEdge() && auditingEnabled.isSelected() && TypeUtilities.isNullOrEmpty(auditProfileName.getSelectedItem())) {
            ErrorUtil.showInfo(
                this,
                BundleUtil.i18n("ProjectProps.Project.General.SelectAuditProfile"),
                BundleUtil.i18n("ProjectProps.Project.General.MissingInput"));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Object commit() {

        // The comparison ignores case, so changing "DB" to "db" does not count as a change and
        // produces no message.
        boolean sqltChanged = !TypeUtilities.equalsIgnoreCase(currentProps.getDefaultSQLTagsProviderName(),
                defaultSQLTagsProviderName.getSelectedItem());
        boolean dsChanged = !TypeUtilities.equalsIgnoreCase(currentProps.getDefaultDatasourceName(),
                defaultDatasourceName.getSelectedItem());

        String message = null;
        // Picks one message: both connections changed, only the tag provider, or only the
        // database. If neither changed, no dialog is shown.
        if (sqltChanged && dsChanged) {
            message = BundleUtil.i18n("ProjectProps.Project.General.TwoConnectionsChanged");
        } else if (sqltChanged) {
            message = BundleUtil.i18n("ProjectProps.Project.General.TagProvChanged");
        } else if (dsChanged) {
            message = BundleUtil.i18n("ProjectProps.Project.General.DefaultDBChanged");
        }

        if (message != null) {
            // The HTML wrapper with a 200px body width makes Swing wrap a long message inside the
            // dialog.
            ErrorUtil.showInfo(
                this,
                "<html><body style=\"width: 200px;\">" + message,
                BundleUtil.i18n("ProjectProps.Project.General.SaveRequired"));
        }

        // These writes change the object from initProps in place, and the same object is returned.
        currentProps.setDefaultSQLTagsProviderName(defaultSQLTagsProviderName.getSelectedItem());
        currentProps.setSqltagsClientPollRate(intValueOf(sqltagsClientPollRate));
        currentProps.setDefaultDatasourceName(defaultDatasourceName.getSelectedItem());
        currentProps.setIdp(idp.getSelectedItem());
        currentProps.setForceIdpAuth(forceIdpAuth.isSelected());
        currentProps.setAutoIdpAuth(autoIdpAuth.isSelected());
        currentProps.setAuthProfileName(authProfileName.getSelectedItem());
        currentProps.setRequiredRoles(requiredRoles.getRoles());
        currentProps.setAuditingEnabled(auditingEnabled.isSelected());
        // The audit profile is kept only while auditing is on; unchecking auditing saves null and
        // drops any chosen profile.
        currentProps.setAuditProfileName(auditingEnabled.isSelected() ? auditProfileName.getSelectedItem() : null);
        return currentProps;
    }

    /**
     * Category, resource type and title key are fixed constants that identify this panel.
     */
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

    protected void initDataBindings() {
        // The auditing checkbox's item listener is given the audit profile dropdown to act on.
        auditingEnabled.addItemListener(new SelectEnabledBindItemListener(new Component[]{auditProfileName}));
        // Only item-selection state changes trigger this. The roles for the new user source are
        // fetched, and the roles already in the field are passed back into setup so the entered
        // text is kept.
        Listen.toStateChange(authProfileName.getDropdown(), isItemSelection -> {
            if(isItemSelection){
                requiredRoles.setup(getCurrentRoles(authProfileName.getSelectedItem()), requiredRoles.getRoles());
            }
        });
    }

    protected Collection<String> getCurrentRoles(String profileName) {

        Collection<String> possibleRoles = null;
        try {
            // Runs the users RPC for the given profile through a Task and waits on runBlocking for
            // the list, which is then cast to a string collection.
            possibleRoles = (Collection<String>) Task.create("getSystemRoles", null,
                (Callable<List>) () -> PlatformRpcInstances.USERS_RPC.getRoles(profileName)).runBlocking(-1);
        } catch (Exception e) {
            // Any failure shows an error built from the exception's cause and leaves the result
            // null. Callers pass that null straight into the roles field's setup.
            ErrorUtil.showError(BundleUtil.i18n("ProjectProps.Project.General.NoRoles"), e.getCause());
        }
        return possibleRoles;
    }
}
