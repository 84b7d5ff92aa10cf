/*
 * Swing panel that lets the user check security levels in a check-box tree and choose whether all
 * or any of them are required. The constructor and reset build the tree the same way. They merge
 * the available and preselected levels, add the built-in Authenticated (with a Roles child) and
 * SecurityZones entries when absent, and sort the result. They then place it under a Public root,
 * check that root, and re-check the preselected levels by name. A listener on the tree's check-box
 * selection model keeps checks exclusive along each path: checking a node unchecks its ancestors
 * and descendants, and removing the last check falls back to Public. getSelectedSecurityLevels
 * folds the checked nodes back into a config hierarchy without the Public wrapper.
 */
package com.garvozo.ignition.designer.auth;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.jidesoft.swing.CheckBoxTree;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static com.google.common.collect.ImmutableSet.toImmutableSet;

public class PermissionsConfigurator extends JPanel {

    /**
     * Its root is the synthetic Public node. The chosen levels live in the check-box selection
     * model, not in the ordinary tree selection.
     */
    protected final SecurityLevelTree tree;
    /**
     * Both buttons sit in one ButtonGroup and start with opposite values, so exactly one is
     * selected; isAllOf reads only anyOf.
     */
    protected final JRadioButton allOf;
    protected final JRadioButton anyOf;

    /**
     * The hidemode 3 constraint used when adding it makes MigLayout reserve no space for it while
     * it is hidden.
     */
    protected final InlineTipLabel infoTip =
            new InlineTipLabel(BundleUtil.i18n("PermissionsConfigurator.Description.Label"));

    /**
     * With no configured or selected levels, the tree holds only Public, Authenticated with an
     * empty Roles child, and SecurityZones, and "all of" is chosen.
     */
    public PermissionsConfigurator() {
        this(ImmutableSet.of(), ImmutableSet.of(), true);
    }

    public PermissionsConfigurator(
            final @Nonnull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs,
            final @Nonnull ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels,
            final boolean isAllOf) {
        // "wrap 1" puts each added component on its own row, in the order of the add calls below.
        super(new MigLayout("wrap 1"));

        // Combine the security levels with the existing/selected ones.
        final ImmutableCollection<SecurityLevelConfig> configs =
                sort(withBuiltIns(mergeConfigs(securityLevelConfigs, selectedSecurityLevels)));
        // Populate the model in the panel from the combined security levels.
        this.tree = new SecurityLevelTree(new SecurityLevelTreeModel(configs));
        // Checking the root gives a non-empty starting selection. Each preselected path added next
        // fires onSelection, which unchecks Public as an ancestor.
        this.tree.selectRoot();
        // Select the existing/selected ones after populating.
        selectFromConfigs(selectedSecurityLevels);
        this.allOf = new JRadioButton(
                BundleUtil.i18n("PermissionsConfigurator.AllOf.Label"),
                isAllOf);
        this.anyOf = new JRadioButton(
                BundleUtil.i18n("PermissionsConfigurator.AnyOf.Label"),
                !isAllOf);

        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(this.allOf);
        buttonGroup.add(this.anyOf);

        add(this.infoTip, "pushx, hidemode 3");
        // The tree takes the leftover space with a preferred height of 200, while the radio
        // buttons stretch horizontally from a 500 width.
        add(new JScrollPane(this.tree), "push, grow, height 200");
        add(this.allOf, "pushx, growx, width 500");
        add(this.anyOf, "pushx, growx, width 500");
    }

    /**
     * Swing does not pass a container's enabled state to its children, so the tree and both
     * buttons are switched explicitly.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.tree.setEnabled(enabled);
        this.allOf.setEnabled(enabled);
        this.anyOf.setEnabled(enabled);
    }

    /**
     * Callback used by SecurityLevelTreeNode.visit. shouldVisit filters which nodes receive visit,
     * and shouldContinue is checked before each child to end the descent early.
     */
    private interface SecurityLevelTreeNodeVisitor {
        boolean shouldVisit(final @Nonnull SecurityLevelTreeNode node);
        void visit(final @Nonnull SecurityLevelTreeNode node);
        boolean shouldContinue();
    }

    /**
     * The user object is the level name. The constructor recursively creates a child node for each
     * child config, so building one node builds its whole subtree.
     */
    private class SecurityLevelTreeNode extends DefaultMutableTreeNode {

        private SecurityLevelTreeNode(final @Nonnull SecurityLevelConfig config) {
            super(config.getName());
            config.getChildren()
                    .stream()
                    .map(SecurityLevelTreeNode::new)
                    .forEach(this::add);
        }

        @Nonnull
        @Override
        public String getUserObject() {
            // The cast holds because nodes are constructed with the config name as their user
            // object.
            return (String) super.getUserObject();
        }

        @Nullable
        @Override
        public SecurityLevelTreeNode getParent() {
            // Every node in these trees is built as a SecurityLevelTreeNode, so the cast holds;
            // the root returns null.
            return (SecurityLevelTreeNode) parent;
        }

        /**
         * Pre-order walk: the node is offered to the visitor before its children. The root has no
         * parent, so it is never passed to visit itself, only descended through.
         */
        private void visit(final @Nonnull SecurityLevelTreeNodeVisitor visitor) {
            if ((parent != null) && visitor.shouldVisit(this)) {
                visitor.visit(this);
            }

            // Because shouldContinue is checked before each child at every level, a visitor
            // returning false skips all remaining siblings and their subtrees.
            for (final Enumeration<?> children = children(); children.hasMoreElements() && visitor.shouldContinue();) {
                ((SecurityLevelTreeNode) children.nextElement()).visit(visitor);
            }
        }

        /**
         * Turns the checked nodes in this subtree into a config hierarchy. A checked node becomes
         * a bare config by name, and its descendants are ignored. An unchecked node survives only
         * if something below it is checked, and it then carries those results as children with an
         * empty description. Example: with Operator/West checked, Operator yields Operator{West},
         * while East, with nothing checked, yields empty and is dropped.
         */
        @Nonnull
        private Optional<SecurityLevelConfig> toSelectionConfig(
                final @Nonnull ImmutableCollection<Object> selections) {
            // selections holds the node objects taken from the checked paths, so nodes are matched
            // as objects, not by name.
            if (selections.contains(this)) {
                return Optional.of(new SecurityLevelConfig(getUserObject()));
            }

            final ImmutableSet.Builder<SecurityLevelConfig> builder = ImmutableSet.builder();

            for (final Enumeration<?> children = children(); children.hasMoreElements();) {
                ((SecurityLevelTreeNode) children.nextElement())
                        .toSelectionConfig(selections)
                        .ifPresent(builder::add);
            }

            final ImmutableSet<SecurityLevelConfig> selectedChildren = builder.build();

            // Returning empty lets the parent leave this branch out entirely.
            if (selectedChildren.isEmpty()) {
                return Optional.empty();
            }

            return Optional.of(new SecurityLevelConfig(getUserObject(), "", selectedChildren));
        }

        /**
         * Applies a selection config by name. A config without children checks this node's own
         * path. Otherwise each child config is matched to the child node of the same name and
         * applied recursively, and child configs with no matching node are skipped. Example:
         * Operator{West{LineA, LineB}} checks Operator/West/LineA and Operator/West/LineB, but not
         * West itself.
         */
        private void selectFromConfig(final @Nonnull SecurityLevelConfig config) {
            if (config.getChildren().isEmpty()) {
                // Adding the path fires onSelection, which unchecks this node's ancestors and
                // descendants.
                tree.getCheckBoxTreeSelectionModel().addSelectionPath(new TreePath(getPath()));
                return;
            }

            // Guava's ImmutableMap build throws IllegalArgumentException if two child nodes share
            // a name.
            final ImmutableMap.Builder<String, SecurityLevelTreeNode> childNodeMapBuilder = ImmutableMap.builder();

            for (final Enumeration<?> children = children(); children.hasMoreElements();) {
                final SecurityLevelTreeNode childNode = (SecurityLevelTreeNode) children.nextElement();
                childNodeMapBuilder.put(childNode.getUserObject(), childNode);
            }

            final ImmutableMap<String, SecurityLevelTreeNode> childNodeMap = childNodeMapBuilder.build();
            config.getChildren().forEach(childConfig ->
                    Optional.ofNullable(childNodeMap.get(childConfig.getName()))
                            .ifPresent(childNode -> childNode.selectFromConfig(childConfig)));
        }

    }

    /**
     * Unchecks every node in the walked subtree except the target it was started from.
     * shouldContinue stays true, so the entire subtree is covered.
     */
    private class DeSelectVisitor implements SecurityLevelTreeNodeVisitor {

        private final SecurityLevelTreeNode target;

        private DeSelectVisitor(final @Nonnull SecurityLevelTreeNode target) {
            this.target = target;
        }

        @Override
        public boolean shouldVisit(final @Nonnull SecurityLevelTreeNode node) {
            return node != target;
        }

        @Override
        public void visit(final @Nonnull SecurityLevelTreeNode node) {
            tree.getCheckBoxTreeSelectionModel().removeSelectionPath(new TreePath(node.getPath()));
        }

        @Override
        public boolean shouldContinue() {
            return true;
        }

    }

    /**
     * Wraps the top-level configs in a synthetic config named and described Public. The root
     * node's recursive constructor then builds the full tree from it.
     */
    private class SecurityLevelTreeModel extends DefaultTreeModel {

        private SecurityLevelTreeModel(final @Nonnull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs) {
            super(new SecurityLevelTreeNode(new SecurityLevelConfig("Public", "Public", securityLevelConfigs)));
        }

        @Nonnull
        @Override
        public SecurityLevelTreeNode getRoot() {
            return (SecurityLevelTreeNode) root;
        }

    }

    /**
     * Clears every icon, so rows show only the check box and the level name.
     */
    private static class SecurityLevelTreeCellRenderer extends DefaultTreeCellRenderer {

        private SecurityLevelTreeCellRenderer() {
            setClosedIcon(null);
            setOpenIcon(null);
            setLeafIcon(null);
            setDisabledIcon(null);
            setIcon(null);
        }

    }

    private class SecurityLevelTree extends CheckBoxTree {

        private SecurityLevelTree(final @Nonnull SecurityLevelTreeModel model) {
            super(model);
            setRowHeight(24);

            // With dig-in off, checking a node does not cascade to its children; onSelection
            // enforces the parent/child rules itself. Clicks anywhere on the row toggle the check
            // box.
            setDigIn(false);
            setClickInCheckBoxOnly(false);

            setRootVisible(true);
            setShowsRootHandles(true);

            setCellRenderer(new SecurityLevelTreeCellRenderer());

            // The root is checked before the listener is attached, so this first check skips the
            // exclusivity handling.
            selectRoot();

            getCheckBoxTreeSelectionModel().addTreeSelectionListener(this::onSelection);
        }

        @Override
        public SecurityLevelTreeModel getModel() {
            // Both construction and reset install a SecurityLevelTreeModel, so the cast holds for
            // models set through this class.
            return (SecurityLevelTreeModel) treeModel;
        }

        /**
         * setSelectionPath replaces all existing checks with the single root check.
         */
        private void selectRoot() {
            getCheckBoxTreeSelectionModel().setSelectionPath(new TreePath(getModel().getRoot().getPath()));
        }

        /**
         * Keeps at least one node checked and no checked node with a checked ancestor or
         * descendant. The branch is chosen by the event's first path: a removal only restores
         * Public when nothing is left checked. An addition expands the node's parent and then
         * unchecks everything below and above it. Example: checking Operator/West while Public and
         * Operator/West/LineA are checked leaves only Operator/West. The removals made here
         * re-enter this method as removal events, which return early because the target is still
         * checked.
         */
        private void onSelection(final @Nonnull TreeSelectionEvent e) {
            final TreeSelectionModel selectionModel = getCheckBoxTreeSelectionModel();

            // Don't allow nothing to be selected.
            if (!e.isAddedPath()) {
                if (selectionModel.isSelectionEmpty()) {
                    // Fall back to root if the last selection was removed.
                    selectRoot();
                }
                return;
            }

            // The root has no parent path, so the map yields empty and nothing is expanded when
            // Public is checked.
            Optional.of(e)
                    .map(TreeSelectionEvent::getNewLeadSelectionPath)
                    .map(TreePath::getParentPath)
                    .ifPresent(this::expandPath);

            final SecurityLevelTreeNode target = (SecurityLevelTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();

            // Remove all child selections for the target.
            target.visit(new DeSelectVisitor(target));

            // Remove all parent selections for the target.
            SecurityLevelTreeNode parent = target.getParent();
            // The walk goes up to and including Public, which is how checking any real level
            // clears the default root check.
            while (parent != null) {
                selectionModel.removeSelectionPath(new TreePath(parent.getPath()));
                parent = parent.getParent();
            }
        }

        /**
         * Passes the set of checked nodes to the root's toSelectionConfig and unwraps the
         * resulting Public config's children. If only Public is checked, the root returns a bare
         * Public config and the result is empty.
         */
        @Nonnull
        private ImmutableCollection<SecurityLevelConfig> getSelectedSecurityLevels() {
            return getModel().getRoot().toSelectionConfig(
                    Arrays.stream(getCheckBoxTreeSelectionModel().getSelectionPaths())
                            .map(TreePath::getLastPathComponent)
                            .collect(toImmutableSet()))
                    .map(SecurityLevelConfig::getChildren)
                    .orElseGet(ImmutableSet::of);
        }

    }

    /**
     * Both collections are combined into one ImmutableSet, so equal configs appear once, before
     * SecurityLevelConfig.merge receives them as an array.
     */
    @Nonnull
    private static ImmutableCollection<SecurityLevelConfig> mergeConfigs(
            final @Nonnull ImmutableCollection<SecurityLevelConfig> configA,
            final @Nonnull ImmutableCollection<SecurityLevelConfig> configB) {
        return SecurityLevelConfig.merge(
                ImmutableSet.<SecurityLevelConfig>builder()
                        .addAll(configA)
                        .addAll(configB)
                        .build()
                        .toArray(new SecurityLevelConfig[0]));
    }

    /**
     * Guarantees that the top level contains an Authenticated config with a Roles child and a
     * SecurityZones config, creating empty ones where they are missing. Names are compared through
     * ReservedSecurityLevel.matches, not plain equality. When Authenticated exists but lacks
     * Roles, it is rebuilt from its existing children plus an empty Roles.
     */
    @Nonnull
    private static ImmutableCollection<SecurityLevelConfig> withBuiltIns(
            @Nonnull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs) {
        // Verify Authenticated exists, and children have built-in security levels.
        SecurityLevelConfig authenticated = securityLevelConfigs
                .stream()
                .filter(config -> ReservedSecurityLevel.Authenticated.matches(config.getName()))
                .findAny()
                .orElse(null);

        if (authenticated == null) {
            final SecurityLevelConfig roles = ReservedSecurityLevel.Roles.withChildren(new String[0]);
            authenticated = ReservedSecurityLevel.Authenticated.withChildren(roles);

            securityLevelConfigs = ImmutableSet.<SecurityLevelConfig>builder()
                    .addAll(securityLevelConfigs)
                    .add(authenticated)
                    .build();
        } else {
            ImmutableCollection<SecurityLevelConfig> authenticatedChildren = authenticated.getChildren();

            SecurityLevelConfig roles = authenticatedChildren
                    .stream()
                    .filter(config -> ReservedSecurityLevel.Roles.matches(config.getName()))
                    .findAny()
                    .orElse(null);

            if (roles == null) {
                roles = ReservedSecurityLevel.Roles.withChildren(new String[0]);
                authenticatedChildren = ImmutableSet.<SecurityLevelConfig>builder()
                        .addAll(authenticatedChildren)
                        .add(roles)
                        .build();

                authenticated = ReservedSecurityLevel.Authenticated
                        .withChildren(authenticatedChildren.toArray(SecurityLevelConfig[]::new));

                // All matching Authenticated entries are filtered out before the rebuilt one is
                // added, so exactly one remains.
                securityLevelConfigs = ImmutableSet.<SecurityLevelConfig>builder()
                        .addAll(securityLevelConfigs
                                .stream()
                                .filter(config -> !ReservedSecurityLevel.Authenticated.matches(config.getName()))
                                .collect(toImmutableSet()))
                        .add(authenticated)
                        .build();
            }
        }

        // This check runs whichever Authenticated branch was taken above.
        SecurityLevelConfig securityZones = securityLevelConfigs
                .stream()
                .filter(config -> ReservedSecurityLevel.SecurityZones.matches(config.getName()))
                .findAny()
                .orElse(null);

        if (securityZones == null) {
            securityZones = ReservedSecurityLevel.SecurityZones.withChildren(new String[0]);

            securityLevelConfigs = ImmutableSet.<SecurityLevelConfig>builder()
                    .addAll(securityLevelConfigs)
                    .add(securityZones)
                    .build();
        }

        return securityLevelConfigs;
    }

    /**
     * Top-level order is Authenticated, then SecurityZones, then the rest by case-sensitive
     * String.compareTo. Inside Authenticated, Roles comes first and the other children follow by
     * name. No other children are reordered. Example: {Operator, SecurityZones,
     * Authenticated{RoleB, Roles, RoleA}} becomes Authenticated{Roles, RoleA, RoleB},
     * SecurityZones, Operator.
     */
    @Nonnull
    private static ImmutableCollection<SecurityLevelConfig> sort(
            final @Nonnull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs) {
        return securityLevelConfigs
                .stream()
                // Sort top-level
                .sorted((a, b) -> {
                    final String nameA = a.getName();
                    final String nameB = b.getName();

                    if (ReservedSecurityLevel.Authenticated.matches(nameA)) {
                        return -1;
                    }

                    if (ReservedSecurityLevel.Authenticated.matches(nameB)) {
                        return 1;
                    }

                    if (ReservedSecurityLevel.SecurityZones.matches(nameA)) {
                        return -1;
                    }

                    if (ReservedSecurityLevel.SecurityZones.matches(nameB)) {
                        return 1;
                    }

                    return nameA.compareTo(nameB);
                })
                // Sort Authenticated children.
                .map(config -> {
                    final String name = config.getName();
                    if (ReservedSecurityLevel.Authenticated.matches(name)) {
                        // Authenticated is rebuilt with its name and description kept and its
                        // children in the new order, because the config is not modified in place.
                        return new SecurityLevelConfig(
                                name,
                                config.getDescription(),
                                config.getChildren()
                                        .stream()
                                        .sorted((a, b) -> {
                                            final String nameA = a.getName();
                                            final String nameB = b.getName();

                                            if (ReservedSecurityLevel.Roles.matches(nameA)) {
                                                return -1;
                                            }

                                            if (ReservedSecurityLevel.Roles.matches(nameB)) {
                                                return 1;
                                            }

                                            return nameA.compareTo(nameB);
                                        })
                                        .collect(toImmutableList()));
                    } else {
                        return config;
                    }
                })
                .collect(toImmutableList());
    }

    /**
     * Each returned top-level config carries only the path down to its checked descendants, as
     * built by toSelectionConfig.
     */
    @Nonnull
    public ImmutableCollection<SecurityLevelConfig> getSelectedSecurityLevels() {
        return this.tree.getSelectedSecurityLevels();
    }

    /**
     * True whenever anyOf is unchecked.
     */
    public boolean isAllOf() {
        return !anyOf.isSelected();
    }

    /**
     * The ButtonGroup deselects the other button, so only the chosen one needs setting.
     */
    public void setAllOf(final boolean isAllOf) {
        if (isAllOf) {
            allOf.setSelected(true);
        } else {
            anyOf.setSelected(true);
        }
    }

    /**
     * Matches each top-level selection config to a child of Public by name and lets that node
     * apply the rest recursively. Top-level names with no node are ignored.
     */
    private void selectFromConfigs(
            final @Nonnull ImmutableCollection<SecurityLevelConfig> selectionConfigs) {
        final ImmutableMap.Builder<String, SecurityLevelTreeNode> childNodeMapBuilder = ImmutableMap.builder();

        for (final Enumeration<?> children = tree.getModel().getRoot().children(); children.hasMoreElements();) {
            final SecurityLevelTreeNode childNode = (SecurityLevelTreeNode) children.nextElement();
            childNodeMapBuilder.put(childNode.getUserObject(), childNode);
        }

        final ImmutableMap<String, SecurityLevelTreeNode> childNodeMap = childNodeMapBuilder.build();
        selectionConfigs.forEach(config ->
                Optional.ofNullable(childNodeMap.get(config.getName()))
                        .ifPresent(childNode -> childNode.selectFromConfig(config)));
    }

    /**
     * Rebuilds the tree in the same steps as the constructor but leaves the all/any choice
     * unchanged. Clearing first fires a removal event that re-checks the old root. The selectRoot
     * call after the new model is installed then replaces that check.
     */
    public void reset(@Nonnull final ImmutableCollection<SecurityLevelConfig> securityLevelConfigs,
                      @Nonnull final ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels) {
        tree.getCheckBoxTreeSelectionModel().clearSelection();
        // Combine the security levels with the existing/selected ones.
        final ImmutableCollection<SecurityLevelConfig> configs =
                sort(withBuiltIns(mergeConfigs(securityLevelConfigs, selectedSecurityLevels)));
        // Populate the model in the panel from the combined security levels.
        tree.setModel(new SecurityLevelTreeModel(configs));
        tree.selectRoot();
        // Select the existing/selected ones after populating.
        selectFromConfigs(selectedSecurityLevels);
    }

    /**
     * The listener runs on every check-box selection event and every item event from either
     * button. One all/any switch fires events on both buttons, and one click in the tree can fire
     * several events as onSelection unchecks ancestors and descendants. A single user action can
     * therefore run the listener several times.
     */
    public void addChangeListener(@Nonnull final Runnable listener) {
        tree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(e -> listener.run());
        allOf.addItemListener(e -> listener.run());
        anyOf.addItemListener(e -> listener.run());
    }

    /**
     * Demo window whose preselection checks Authenticated/RoleA and both lines under
     * Operator/West, leaving East unchecked. Closing the window exits the JVM.
     */
    private static void createAndShowGui() {
        final JFrame frame = new JFrame("Security Level Tree Demo");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Populate the panel with sample security levels and the preselected ones.
        frame.add(new PermissionsConfigurator(
                ImmutableSet.of(
                        new SecurityLevelConfig(
                                "Authenticated",
                                "Authenticated",
                                ImmutableSet.of(
                                        new SecurityLevelConfig("RoleA"),
                                        new SecurityLevelConfig("RoleB"))),
                        new SecurityLevelConfig(
                                "Operator",
                                "Operator",
                                ImmutableSet.of(
                                        new SecurityLevelConfig(
                                                "West",
                                                "West",
                                                ImmutableSet.of(
                                                        new SecurityLevelConfig("LineA"),
                                                        new SecurityLevelConfig("LineB"))),
                                        new SecurityLevelConfig(
                                                "East",
                                                "East",
                                                ImmutableSet.of(
                                                        new SecurityLevelConfig("LineA"),
                                                        new SecurityLevelConfig("LineB")))))),
                ImmutableSet.of(
                        new SecurityLevelConfig(
                                "Authenticated",
                                "Authenticated",
                                ImmutableSet.of(
                                        new SecurityLevelConfig("RoleA"))),
                        new SecurityLevelConfig(
                                "Operator",
                                "Operator",
                                ImmutableSet.of(
                                        new SecurityLevelConfig(
                                                "West",
                                                "West",
                                                ImmutableSet.of(
                                                        new SecurityLevelConfig("LineA"),
                                                        new SecurityLevelConfig("LineB"))))))
                ,
                true));

        frame.pack();
        frame.setVisible(true);
    }

    public static void main(final String[] args) {
        // The demo is built on the Swing event dispatch thread.
        SwingUtilities.invokeLater(PermissionsConfigurator::createAndShowGui);
    }

}
