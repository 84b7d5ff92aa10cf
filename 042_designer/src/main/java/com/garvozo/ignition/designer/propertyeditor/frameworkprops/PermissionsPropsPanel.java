/*
 * Edits the four required-role lists of GlobalProps (view, save, delete and protect resources),
 * each in its own RoleValidatedField. The current user is fetched from the gateway with a blocking
 * call when the panel is created. initProps fills the fields from a props object and the gateway's
 * system roles, and remembers that object. commit writes the roles back into that same object and
 * returns it, so initProps must run before commit.
 */
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;

import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class PermissionsPropsPanel extends AbstractPropertyEditorPanel {

    private RoleValidatedField viewValidator;
    private RoleValidatedField saveValidator;
    private RoleValidatedField deleteValidator;
    private RoleValidatedField editResourcesValidator;
    private GlobalProps currentProps;
    /**
     * This initializer runs before the constructor body, so the user is fetched before the fields
     * are built. It is null if the fetch failed.
     */
    private User user = PermissionsPropsPanel.getCurrentUser();

    public PermissionsPropsPanel() {
        initComponents();
        listenTo(
            saveValidator.getTextField(),
            viewValidator.getTextField(),
            deleteValidator.getTextField(),
            editResourcesValidator.getTextField()
        );
    }

    private void initComponents() {
        setLayout(new MigLayout("fillx"));

        JLabel lblRequiredRoles = HeaderLabel.forKey("Permissions.PermissionsPropsPanel.Header");
        add(lblRequiredRoles, "spanx 3, wrap r");

        // Each field gets the user here and again through setup in initProps.
        viewValidator = new RoleValidatedField(user);
        saveValidator = new RoleValidatedField(user);
        deleteValidator = new RoleValidatedField(user);
        editResourcesValidator = new RoleValidatedField(user);

        addVerbRoleField("View", this, viewValidator);
        addVerbRoleField("Save", this, saveValidator);
        addVerbRoleField("Delete", this, deleteValidator);
        addVerbRoleField("ProtectResources", this, editResourcesValidator);
    }

    @Override
    public void initProps(Object o) {
        // A null argument starts from a new GlobalProps instance.
        GlobalProps props = o == null ? GlobalProps.newInstance() : (GlobalProps) o;
        // Tries again if the fetch at construction time failed.
        if (user == null) user = PermissionsPropsPanel.getCurrentUser();

        // An empty list when the gateway call fails.
        List<String> possibleRoles = getSystemRoles();
        viewValidator.setup(user, possibleRoles, props.getRequiredViewRoles());
        saveValidator.setup(user, possibleRoles, props.getRequiredSaveRoles());
        deleteValidator.setup(user, possibleRoles, props.getRequiredDeleteRoles());
        editResourcesValidator.setup(user, possibleRoles, props.getRequiredResourceRoles());

        currentProps = props;
    }

    @Override
    public Object commit() {
        // All or nothing: if any field fails validation, no role list is written, a warning is
        // shown, and the props are returned unchanged.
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

    @Override
    public String getTitleKey() {
        return "ProjectProps.Project.Permissions";
    }

    /**
     * Example: the key "Save" reads the bundle keys ProjectProps.Project.Permissions.Save.Name and
     * .Desc and names the field "prop-project-save-req-roles-text". A blank key adds nothing.
     */
    private static void addVerbRoleField(@NonNull String key, @NonNull JPanel panel, @NonNull ValidatedTextField validator) {
        if (StringUtils.isNotBlank(key)) {
            String propKey = "ProjectProps.Project.Permissions." + key;
            JLabel label = new JLabel(BundleUtil.i18n(propKey + ".Name"));
            panel.add(label);

            validator.setName(String.format("prop-project-%s-req-roles-text", key.toLowerCase()));
            validator.getActualComponent().setToolTipText(BundleUtil.i18n(propKey + ".Desc"));
            panel.add(validator, "pushx, growx, wrap r");
        }
    }

    private static User getCurrentUser() {
        User user = null;

        try {
            // Blocks the calling thread until the gateway answers. Any exception shows an error
            // dialog and leaves the result null.
            user = Task.create("getCurrentUser", null,
                (Callable<User>) PlatformRpcInstances.USERS_RPC::getCurrentUser).runBlocking(-1);
        }
        catch (Exception e) {
            ErrorUtil.showError("Can't get current user from the gateway.");
        }

        return user;
    }
    
    private static List<String> getSystemRoles() {
        try {
            // The task returns a raw List, which is cast to a list of role names without a check.
            return (List<String>) Task.create("getSystemRoles", null,
                (Callable<List>) PlatformRpcInstances.USERS_RPC::getSystemRoles).runBlocking(-1);
        }
        catch (Exception ignored) {
            return List.of();
        }
    }

}
