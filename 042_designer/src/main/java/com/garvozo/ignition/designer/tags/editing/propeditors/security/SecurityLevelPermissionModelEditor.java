/*
 * Edits a tag's permissions setting as a set of security levels plus an all-of or any-of flag,
 * using a PermissionTreePanel filled with the security levels fetched from the gateway over RPC.
 * initialize loads the stored value (or PermissionsConfig.DEFAULT when unset) into the panel.
 * commit reads the panel back, builds a new config and writes it to the controller's target only
 * when it differs from the stored one. getDisplayValue turns the stored value into a short text
 * summary. commit reads whatever the panel holds, so it matches the target only after initialize
 * has loaded it.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.security;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.designer.auth.tree.PermissionTreePanel;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.tags.editing.TagEditController;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Objects;

import net.miginfocom.swing.MigLayout;

public class SecurityLevelPermissionModelEditor extends CustomPropertyEditor<TagEditController> {
    /**
     * The only child component, holding the user's level choices and all-of flag between
     * initialize and commit.
     */
    private final PermissionTreePanel permissionTreePanel;

    public SecurityLevelPermissionModelEditor() {
        permissionTreePanel = new PermissionTreePanel();

        // Zero insets with push and grow let the tree fill the whole editor.
        setLayout(new MigLayout("fill, ins 0"));
        add(permissionTreePanel, "push, grow");
    }

    /**
     * On any exception this shows the error to the user and returns an empty list, so initialize
     * still resets the panel, just with nothing to choose from.
     */
    private ImmutableCollection<SecurityLevelConfig> getAvailableSecurityLevels() {
        try {
            return ImmutableList.copyOf(PlatformRpcInstances.GATEWAY_INFO_RPC.getSecurityLevels());
        } catch (Exception e) {
            ErrorUtil.showError(e);
            return ImmutableList.of();
        }
    }

    @Override
    public void initialize(TagEditController controller, Property targetProperty) {
        ImmutableCollection<SecurityLevelConfig> availableSecurityLevels = getAvailableSecurityLevels();

        BoundPropertySet target = controller.getTarget();

        // The stored config falls back to PermissionsConfig.DEFAULT, so the lines below always
        // have a config to read.
        PermissionsConfig permissionsConfig =
                target.getNonNull(targetProperty, PermissionsConfig.DEFAULT);

        ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels = permissionsConfig.getSecurityLevels();
        PermissionsConfig.Type type = permissionsConfig.getType();

        // Every type other than AnyOf is treated as all-of, which mirrors getDisplayValue; commit
        // only ever writes AllOf or AnyOf back.
        boolean isAllOf = !PermissionsConfig.Type.AnyOf.equals(type);

        permissionTreePanel.reset(availableSecurityLevels, selectedSecurityLevels);
        permissionTreePanel.setAllOf(isAllOf);
    }

    @Override
    public String getDisplayValue(TagEditController controller, Property targetProperty) {
        BoundPropertySet target = controller.getTarget();

        PermissionsConfig permissionsConfig =
                target.getNonNull(targetProperty, PermissionsConfig.DEFAULT);

        PermissionsConfig.Type type = permissionsConfig.getType();
        ImmutableCollection<SecurityLevelConfig> securityLevels = permissionsConfig.getSecurityLevels();

        // No levels at all is summarized as "Public".
        if (securityLevels.isEmpty()) {
            return "Public";
        }

        // Each level can expand into several paths through toPaths, so the count below is of
        // paths, not of levels.
        String[][] paths = securityLevels.stream()
                .map(SecurityLevelConfig::toPaths)
                .flatMap(Arrays::stream)
                .toArray(String[][]::new);

        // With exactly one path, its full path text is shown instead of a count.
        if (paths.length == 1) {
            StringPath path = StringPath.of(paths[0]);

            return path.toString();
        }

        // Example: an AnyOf config whose levels yield three paths displays "Any of 3 Security
        // Level(s)"; an AllOf config with two paths displays "All of 2 Security Level(s)".
        return String.format("%s of %d Security Level(s)", !PermissionsConfig.Type.AnyOf.equals(type) ? "All" : "Any", paths.length);
    }

    @Override
    public boolean commit(TagEditController controller, Property targetProperty) {
        boolean isAllOf = permissionTreePanel.isAllOf();
        // Only AllOf or AnyOf is written back, whatever type the stored config had.
        PermissionsConfig.Type type = isAllOf ? PermissionsConfig.Type.AllOf : PermissionsConfig.Type.AnyOf;
        ImmutableCollection<SecurityLevelConfig> selected = permissionTreePanel.getSelectedSecurityLevels();

        PermissionsConfig newPermissionsConfig = PermissionsConfig.of(type, selected);

        BoundPropertySet target = controller.getTarget();

        PermissionsConfig oldPermissionsConfig =
                target.getNonNull(targetProperty, PermissionsConfig.DEFAULT);

        // An unchanged value returns false and leaves the target untouched; true means a new
        // PropertyValue was set.
        if (Objects.equals(oldPermissionsConfig, newPermissionsConfig)) {
            return false;
        }

        PropertyValue propertyValue = new PropertyValue(targetProperty, newPermissionsConfig);
        target.set(propertyValue);

        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The tree panel is disabled along with the editor, so a disabled editor cannot change its
        // selection.
        super.setEnabled(enabled);
        permissionTreePanel.setEnabled(enabled);
    }

    /**
     * Listeners are attached to the tree panel, so they fire on changes inside it rather than on
     * commit.
     */
    public void addChangeListener(Runnable listener) {
        permissionTreePanel.addChangeListener(listener);
    }

    public void listenToErrorCount(PropertyChangeListener onChange) {
        permissionTreePanel.listenToErrorCount(onChange);
    }
}
