/*
 * Edits a tag's PermissionsConfig by embedding a PermissionsConfigurator with a security-level
 * tree and all-of/any-of choices. initialize fetches the available levels from the gateway and
 * loads the stored selection and mode into the configurator. commit builds a new config from the
 * configurator and writes it only when it differs from the stored one. getDisplayValue summarises
 * the stored config without touching the configurator.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.security;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.designer.auth.PermissionsConfigurator;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.tags.editing.TagEditController;

import java.util.Arrays;
import java.util.Objects;

import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class SecurityLevelPermissionModelEditor extends CustomPropertyEditor<TagEditController> {

    private final PermissionsConfigurator permissionsConfigurator = new TagPermissionEditor();

    public SecurityLevelPermissionModelEditor() {
        setLayout(new MigLayout("fill, ins 0"));
        add(permissionsConfigurator, "push, grow");
    }

    private ImmutableCollection<SecurityLevelConfig> getAvailableSecurityLevels() {
        try {
            return DTGatewayInterface.getInstance().getSecurityLevels(this);
        } catch (GatewayException e) {
            ErrorUtil.showError(e);
            return ImmutableList.of();
        }
    }

    @Override
    public void initialize(TagEditController controller, Property targetProperty) {
        ImmutableCollection<SecurityLevelConfig> availableSecurityLevels = getAvailableSecurityLevels();

        BoundPropertySet target = controller.getTarget();
        // A missing value falls back to PermissionsConfig.DEFAULT, so the code below can read the
        // type and levels without null checks.
        PermissionsConfig permissionsConfig = (PermissionsConfig) target.getNonNull(targetProperty, PermissionsConfig.DEFAULT);
        ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels = permissionsConfig.getSecurityLevels();
        PermissionsConfig.Type type = permissionsConfig.getType();
        // Any type other than AnyOf is shown as all-of.
        boolean isAllOf = !PermissionsConfig.Type.AnyOf.equals(type);

        permissionsConfigurator.reset(availableSecurityLevels, selectedSecurityLevels);
        permissionsConfigurator.setAllOf(isAllOf);
    }

    @Override
    public String getDisplayValue(TagEditController controller, Property targetProperty) {
        BoundPropertySet target = controller.getTarget();
        PermissionsConfig permissionsConfig = (PermissionsConfig) target.getNonNull(targetProperty, PermissionsConfig.DEFAULT);
        PermissionsConfig.Type type = permissionsConfig.getType();
        ImmutableCollection<SecurityLevelConfig> securityLevels = permissionsConfig.getSecurityLevels();
        // No security levels at all is summarised as "Public".
        if(securityLevels.isEmpty()) return "Public";
        // Every level's toPaths array is flattened into one array, so the count below is of paths,
        // not of levels.
        String[][] paths = securityLevels.stream()
            .map(SecurityLevelConfig::toPaths)
            .flatMap(Arrays::stream)
            .toArray(String[][]::new);

        if (paths.length == 1) {
            // TODO: fully-qualify the path with folders to this security level
            // e.g. provide enough names to resolve this path as 'unique'
            StringPath path = StringPath.of(paths[0]);
            return path.toString();
        }

        // For example, three paths with type AnyOf give "Any of 3 Security Level(s)"; any other
        // type gives "All of …".
        return String.format(
            "%s of %d Security Level(s)",
            PermissionsConfig.Type.AnyOf.equals(type) ? "Any" : "All",
            paths.length
        );
    }

    @Override
    public boolean commit(TagEditController controller, Property targetProperty) {
        boolean isAllOf = permissionsConfigurator.isAllOf();

        PermissionsConfig.Type type;
        if (isAllOf) {
            type = PermissionsConfig.Type.AllOf;
        } else {
            type = PermissionsConfig.Type.AnyOf;
        }

        ImmutableCollection<SecurityLevelConfig> selected = permissionsConfigurator.getSelectedSecurityLevels();

        PermissionsConfig newPermissionsConfig = PermissionsConfig.of(type, selected);

        BoundPropertySet target = controller.getTarget();
        PermissionsConfig oldPermissionsConfig = (PermissionsConfig) target.getNonNull(targetProperty, PermissionsConfig.DEFAULT);
        // An unchanged config returns false without writing, so the caller sees no edit.
        if (Objects.equals(oldPermissionsConfig, newPermissionsConfig)) {
            return false;
        }

        PropertyValue propertyValue = new PropertyValue(targetProperty, newPermissionsConfig);
        target.set(propertyValue);
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        permissionsConfigurator.setEnabled(enabled);
    }

    /**
     * Forwards listeners to the configurator, so callers are told about changes to the tree or to
     * the all/any choice.
     */
    public void addChangeListener(Runnable listener) {
        permissionsConfigurator.addChangeListener(listener);
    }

    private static class TagPermissionEditor extends PermissionsConfigurator {
        public TagPermissionEditor() {
            super();
            // The parent's own layout is cleared, and its tree and all/any controls are then
            // re-added in a single column with the tree held at 230 by 175.
            removeAll();
            setLayout(new MigLayout("ins 0, wrap 1"));
            add(new JScrollPane(tree), "h 175:175, w 230:230, push, grow");
            add(allOf, "pushx, growx");
            add(anyOf, "pushx, growx");
        }
    }
}
