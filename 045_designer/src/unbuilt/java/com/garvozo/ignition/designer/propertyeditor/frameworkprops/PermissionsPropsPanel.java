/*
 * Edits the roles a project requires for viewing, saving, deleting and protecting resources, using
 * one role-validated text field per permission. The current user is fetched from the gateway at
 * construction, and fetched again in initProps if the first call failed. initProps also asks the
 * gateway for the roles of the project's auth profile so that each field can check against them.
 * commit writes valid field values back into the props object kept from initProps, so initProps
 * must run before commit.
 */
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;

import java.io.Serializable;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PermissionsPropsPanel extends AbstractPropertyEditorPanel {

	private RoleValidatedField viewValidator;
	private RoleValidatedField saveValidator;
	private RoleValidatedField deleteValidator;
	private RoleValidatedField editResourcesValidator;

	/**
	 * The object handed to initProps; commit updates it in place and returns it.
	 */
	private GlobalProps currentProps;

	/**
	 * Null when the gateway call fails; initProps tries again.
	 */
	private User user = getCurrentUser();

	public PermissionsPropsPanel() {

		initComponents();
		// Must follow initComponents, which creates the four fields.
		listenTo(saveValidator.getTextField(), viewValidator.getTextField(), deleteValidator.getTextField(), editResourcesValidator.getTextField());
	}

	private void initComponents() {

		setLayout(new MigLayout("fillx"));

		JLabel lblRequiredRoles = HeaderLabel.forKey("Permissions.PermissionsPropsPanel.Header");
		add(lblRequiredRoles, "spanx 3, wrap r");

		viewValidator = new RoleValidatedField(user);
		saveValidator = new RoleValidatedField(user);
		deleteValidator = new RoleValidatedField(user);
		editResourcesValidator = new RoleValidatedField(user);

		// Each key picks the label and tooltip bundle keys and the component name, for example
		// "View" gives prop-project-view-req-roles-text.
		addVerbRoleField("View",this, viewValidator);
		addVerbRoleField("Save",this, saveValidator);
		addVerbRoleField("Delete",this, deleteValidator);
		addVerbRoleField("ProtectResources",this, editResourcesValidator);
	}

	@Override
	public void initProps(Object value) {
		GlobalProps props = value == null ? GlobalProps.newInstance() : (GlobalProps) value;

		if (user == null) {
			user = getCurrentUser();
		}

		// Null when the gateway call fails, and that null is then passed to every setup call.
		Collection<String> possibleRoles = getCurrentRoles(props);

		viewValidator.setup(user, possibleRoles, props.getRequiredViewRoles());
		saveValidator.setup(user, possibleRoles, props.getRequiredSaveRoles());
		deleteValidator.setup(user, possibleRoles, props.getRequiredDeleteRoles());
		editResourcesValidator.setup(user, possibleRoles, props.getRequiredResourceRoles());

		currentProps = props;
	}

	@Override
	public Object commit() {
		// If this check fails, nothing is written, a warning is shown, and the props from
		// initProps are returned unchanged. Otherwise each field is still checked on its own
		// before its roles are stored.
		if (dataValid()) {
			if (viewValidator.isRoleSelectionValid()) {
				currentProps.setRequiredViewRoles(viewValidator.getRoles());
			}
			if (saveValidator.isRoleSelectionValid()) {
				currentProps.setRequiredSaveRoles(saveValidator.getRoles());
			}
			if (deleteValidator.isRoleSelectionValid()) {
				currentProps.setRequiredDeleteRoles(deleteValidator.getRoles());
			}
			if (editResourcesValidator.isRoleSelectionValid()) {
				currentProps.setRequiredResourceRoles(editResourcesValidator.getRoles());
			}
		} else {
			ErrorUtil.showWarning(BundleUtil.get().getString("Permissions.PropCommitWarning"));
		}

		return currentProps;
	}

	/**
	 * The first three fields are checked with isRoleSelectionValid and the resource field with
	 * isDataValid. The && chain stops at the first failure.
	 */
	private boolean dataValid() {
		return viewValidator.isRoleSelectionValid()
				&& saveValidator.isRoleSelectionValid()
				&& deleteValidator.isRoleSelectionValid()
				&& editResourcesValidator.isDataValid();
	}

	@Override
	public String getCategory() {
		return "project.global";
	}

	@Override
	public ResourceType getResourceType() {
		return GlobalProps.RESOURCE_TYPE;
	}

	public String getTitleKey() {
		return "ProjectProps.Project.Permissions";
	}

	private static void addVerbRoleField(@Nonnull String key, @Nonnull JPanel panel, @Nonnull ValidatedTextField validator) {
		// A blank key adds nothing to the panel.
		if (StringUtils.isNotBlank(key)) {
			String propKey = "ProjectProps.Project.Permissions." + key;
			JLabel label = new JLabel(BundleUtil.i18n(propKey + ".Name"));
			panel.add(label);

			validator.setName(String.format("prop-project-%s-req-roles-text", key.toLowerCase()));

			validator.getActualComponent().setToolTipText(BundleUtil.i18n(propKey + ".Desc"));
			panel.add(validator, "pushx, growx, wrap r");
		}
	}

	/**
	 * On any exception it shows an error dialog and returns null.
	 */
	private static User getCurrentUser() {
		User currentUser = null;
		try {
			currentUser = (User) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Users.getCurrentUser");
		}
		catch (Exception e) {
			ErrorUtil.showError("Can't get current user from the gateway.");
		}
		return currentUser;
	}

	/**
	 * Any exception is swallowed and null is returned, with no message shown.
	 */
	private static Collection<String> getCurrentRoles(GlobalProps props) {
		Collection<String> possibleRoles = null;
		try {
			possibleRoles = (Collection<String>) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Users.getRoles", props.getAuthProfileName());
		}
		catch (Exception e) {
		}
		return possibleRoles;
	}
}
