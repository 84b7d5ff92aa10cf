/*
 * Pairs a checkbox tree of security levels with an all-of or any-of radio choice, and keeps a
 * count of selected nodes whose state is ABSENT, published as the absentButSelected property. The
 * count moves by one on each selection event for an absent node and is recomputed from the tree on
 * reset. Listeners attached through listenToErrorCount receive the current value right away.
 */
package com.garvozo.ignition.designer.auth.tree;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;

public class PermissionTreePanel extends JPanel {
    /**
     * Property name under which changes to the absent-but-selected count are fired;
     * PermissionsConfigurator reads the new value as an Integer.
     */
    public static final String SELECTED_ERRORS_PROP = "absentButSelected";

    protected final SecurityLevelTree tree;
    protected final JRadioButton allOf;
    protected final JRadioButton anyOf;
    private int absentButSelectedLevels = 0;

    public PermissionTreePanel() {
        this(ImmutableSet.of(), ImmutableSet.of(), true);
    }

    public PermissionTreePanel(@NonNull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs,
                               @NonNull ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels,
                               boolean isAllOf) {
        super(new MigLayout("wrap 1, ins 0"));

        tree = new SecurityLevelTree(securityLevelConfigs, selectedSecurityLevels);

        allOf = new JRadioButton(BundleUtil.i18n("PermissionTreePanel.AllOf.Label"), isAllOf);
        anyOf = new JRadioButton(BundleUtil.i18n("PermissionTreePanel.AnyOf.Label"), !isAllOf);

        // The group keeps exactly one of the two buttons selected, since the constructor selects
        // one; isAllOf relies on this when it reads only anyOf.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(allOf);
        buttonGroup.add(anyOf);

        add(new JScrollPane(tree), "push, grow, height 200");
        add(allOf, "growx, shrinkx");
        add(anyOf, "growx, shrinkx");

        // Only nodes marked ABSENT move the count: up on selection and down on deselection.
        tree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(e -> {
            SecurityLevelTreeNode node = (SecurityLevelTreeNode) e.getPath().getLastPathComponent();
            if (node.getState() == SecurityLevelState.ABSENT) {
                // The post-increment passes the old value first and the new one second: with a
                // count of 2, this fires 2 to 3 and leaves the field at 3.
                if (e.isAddedPath())
                    firePropertyChange(SELECTED_ERRORS_PROP, absentButSelectedLevels++, absentButSelectedLevels);
                else
                    firePropertyChange(SELECTED_ERRORS_PROP, absentButSelectedLevels--, absentButSelectedLevels);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        tree.setEnabled(enabled);
        allOf.setEnabled(enabled);
        anyOf.setEnabled(enabled);
    }

    /**
     * <p>
     * A convenience method for attaching a listener that
     * also initializes the current value.
     * </p>
     *
     * @param onChange - action when absent levels are selected
     */
    public void listenToErrorCount(PropertyChangeListener onChange) {
        addPropertyChangeListener(SELECTED_ERRORS_PROP, onChange);
        // Called directly instead of through firePropertyChange, so the listener runs even when
        // nothing changed; the old value is one below the current one, for example -1 to 0 when no
        // absent level is selected.
        onChange.propertyChange(
                new PropertyChangeEvent(
                        this, SELECTED_ERRORS_PROP, absentButSelectedLevels - 1, absentButSelectedLevels));
    }

    public ImmutableCollection<SecurityLevelConfig> getSelectedSecurityLevels() {
        return tree.getSelectedSecurityLevels();
    }

    public boolean isAllOf() {
        // Derived from anyOf alone, relying on the group to keep the two buttons exclusive.
        return !anyOf.isSelected();
    }

    public void setAllOf(boolean isAllOf) {
        if (isAllOf) {
            allOf.setSelected(true);
        } else {
            anyOf.setSelected(true);
        }
    }

    public void addChangeListener(@NonNull Runnable listener) {
        // The listener runs for every tree selection event and for every item event of both
        // buttons, so one radio switch calls it twice: once for the button deselected and once for
        // the one selected.
        tree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(e -> listener.run());
        allOf.addItemListener(e -> listener.run());
        anyOf.addItemListener(e -> listener.run());
    }

    public void reset(@NonNull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs,
                      @NonNull ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels) {
        tree.reset(securityLevelConfigs, selectedSecurityLevels);
        // Recounted from the tree instead of adjusted, because the reset can change which nodes
        // are both absent and selected.
        absentButSelectedLevels = tree.getAbsentSelectedNodeCount();
        // The old value is one less than the new one so the two always differ;
        // PropertyChangeSupport drops events whose old and new values are equal.
        firePropertyChange(SELECTED_ERRORS_PROP, absentButSelectedLevels - 1, absentButSelectedLevels);
    }
}
