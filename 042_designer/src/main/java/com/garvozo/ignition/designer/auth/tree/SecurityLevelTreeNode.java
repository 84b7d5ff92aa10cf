/*
 * Tree node for one security level, with the level name as its user object. Its constructor builds
 * the whole subtree recursively from a config. The node converts in both directions:
 * toSelectionConfig turns checked nodes into configs, and selectFromConfig checks nodes named by a
 * config. A mutable state field, set from outside, drives the tooltip, the text colour and the
 * renderer's border.
 */
package com.garvozo.ignition.designer.auth.tree;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.jidesoft.swing.CheckBoxTreeSelectionModel;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Optional;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class SecurityLevelTreeNode extends DefaultMutableTreeNode {

    private SecurityLevelState state = SecurityLevelState.PRESENT;

    /**
     * Each child config becomes a child node, so one call builds the full subtree.
     */
    SecurityLevelTreeNode(@NonNull SecurityLevelConfig config) {
        super(config.getName());
        config.getChildren().stream().map(SecurityLevelTreeNode::new).forEach(this::add);
    }

    @Override
    public @NonNull String getUserObject() {
        return (String) super.getUserObject();
    }

    @Override
    public @Nullable SecurityLevelTreeNode getParent() {
        return (SecurityLevelTreeNode) parent;
    }

    /**
     * Pre-order traversal that skips the parentless root itself but still descends into its
     * children. shouldContinue is checked before each child at every level, so one false result
     * stops the remaining siblings all the way up the tree.
     */
    public void visit(@NonNull Visitor visitor) {
        if (parent != null) {
            // only visit "child" nodes, the root name is not a security level
            if (visitor.shouldVisit(this)) {
                visitor.visit(this);
            }
        }

        Enumeration<?> children = children();
        while (children.hasMoreElements() && visitor.shouldContinue()) {
            ((SecurityLevelTreeNode) children.nextElement()).visit(visitor);
        }
    }

    /**
     * A checked node returns a name-only config and ignores any checked descendants. Otherwise the
     * node returns a wrapper with an empty description around its children's results. For example,
     * with only Roles checked, Authenticated yields a config holding just Roles, and a branch with
     * nothing checked yields empty.
     */
    public @NonNull Optional<SecurityLevelConfig> toSelectionConfig(@NonNull ImmutableCollection<Object> selections) {
        if (selections.contains(this)) {
            return Optional.of(new SecurityLevelConfig(getUserObject()));
        }

        ImmutableSet.Builder<SecurityLevelConfig> builder = ImmutableSet.builder();
        Enumeration<?> children = children();
        while (children.hasMoreElements()) {
            ((SecurityLevelTreeNode) children.nextElement()).toSelectionConfig(selections)
                .ifPresent(builder::add);
        }

        var childConfigs = builder.build();
        if (childConfigs.isEmpty()) {
            return Optional.empty();
        }
        else {
            return Optional.of(new SecurityLevelConfig(getUserObject(), "", childConfigs));
        }
    }

    public void selectFromConfig(
        @NonNull CheckBoxTreeSelectionModel selectionModel,
        @NonNull SecurityLevelConfig config
    ) {
        // A config with no children means this node itself is checked. Otherwise the method
        // descends by name, and child configs with no matching child node are skipped.
        if (config.getChildren().isEmpty()) {
            selectionModel.addSelectionPath(new TreePath(getPath()));
            return;
        }

        ImmutableMap.Builder<String, SecurityLevelTreeNode> childNodeMapBuilder = ImmutableMap.builder();
        Enumeration<?> children = children();
        while (children.hasMoreElements()) {
            SecurityLevelTreeNode childNode = (SecurityLevelTreeNode) children.nextElement();
            // Two children with the same name would make the map build throw.
            childNodeMapBuilder.put(childNode.getUserObject(), childNode);
        }
        final ImmutableMap<String, SecurityLevelTreeNode> childNodeMap = childNodeMapBuilder.build();
        config.getChildren().forEach(childConfig -> Optional.ofNullable(childNodeMap.get(childConfig.getName()))
            .ifPresent(childNode -> childNode.selectFromConfig(selectionModel, childConfig))
        );
    }

    public void setState(SecurityLevelState state) {
        this.state = state;
    }

    public SecurityLevelState getState() {
        return state;
    }

    /**
     * Only ABSENT nodes get a tooltip, using the node name as the message argument.
     */
    public @Nullable String getToolTipText() {
        if (state == SecurityLevelState.ABSENT) {
            return BundleUtil.i18n("PermissionsConfigurator.Node.Warning.ToolTip", getUserObject());
        }
        else {
            return null;
        }
    }

    public @NonNull Color getForeground() {
        if (state == SecurityLevelState.ABSENT) {
            return IgnitionLookAndFeel.Colors.DisabledForeground;
        }
        else {
            return IgnitionLookAndFeel.Colors.Base900;
        }
    }

    /**
     * shouldVisit filters which nodes visit receives. shouldContinue defaults to true, which gives
     * a full traversal.
     */
    public interface Visitor {
        boolean shouldVisit(@NonNull SecurityLevelTreeNode node);

        void visit(@NonNull SecurityLevelTreeNode node);

        default boolean shouldContinue() {
            return true;
        }
    }
}
