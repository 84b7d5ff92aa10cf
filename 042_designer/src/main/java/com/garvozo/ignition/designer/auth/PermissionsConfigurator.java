/*
 * Lays out a security-level permission editor as a tip, a header row with a warning count, and a
 * tree panel below, and passes every query and update straight to that PermissionTreePanel. The
 * warning label tracks the panel's count of selected levels that no longer exist, through the
 * listener registered in the constructor.
 */
package com.garvozo.ignition.designer.auth;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.client.util.gui.WarningCountLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.designer.auth.tree.PermissionTreePanel;

import java.awt.Color;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;

public class PermissionsConfigurator extends JPanel {

    protected final InlineTipLabel infoTip = new InlineTipLabel(BundleUtil.i18n("PermissionsConfigurator.Description.Label"));
    /**
     * Shows the panel's error count with a localized tooltip built by the nested WarningIndicator.
     */
    protected final WarningCountLabel warningIndicator = new WarningIndicator();
    protected final PermissionTreePanel treePanel;

    public PermissionsConfigurator() {
        // Starts with no known or selected levels and with all-of matching; reset fills the tree
        // in later.
        this(ImmutableSet.of(), ImmutableSet.of(), true);
    }

    public PermissionsConfigurator(@NonNull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs,
                                   @NonNull ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels,
                                   boolean isAllOf) {
        super(new MigLayout("ins 0, wrap 1"));

        treePanel = new PermissionTreePanel(securityLevelConfigs, selectedSecurityLevels, isAllOf);
        // listenToErrorCount also invokes this listener immediately, so the label shows the
        // initial count and not just later changes.
        treePanel.listenToErrorCount(evt -> {
            warningIndicator.setErrorCount((Integer) evt.getNewValue());
        });

        // MigLayout hidemode 3 makes the tip take no space when it is hidden.
        add(infoTip, "growx, hidemode 3");
        // split puts the header and the warning label in one row, with the header pushing the
        // label to the right edge.
        add(HeaderLabel.forKey("PermissionsConfigurator.Header.Label"), "pushx, growx, split");
        add(warningIndicator, "align right, wrap");
        add(treePanel, "push, grow, height 200");
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        // The null check is needed because the JPanel constructor installs look-and-feel colors
        // through setBackground before treePanel is assigned.
        if (treePanel != null) {
            treePanel.setBackground(bg);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        treePanel.setEnabled(enabled);
    }

    public @NonNull ImmutableCollection<SecurityLevelConfig> getSelectedSecurityLevels() {
        return treePanel.getSelectedSecurityLevels();
    }

    public boolean isAllOf() {
        return treePanel.isAllOf();
    }

    public void setAllOf(boolean isAllOf) {
        treePanel.setAllOf(isAllOf);
    }

    public void addChangeListener(@NonNull Runnable listener) {
        treePanel.addChangeListener(listener);
    }

    public void reset(@NonNull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs,
                      @NonNull ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels) {
        treePanel.reset(securityLevelConfigs, selectedSecurityLevels);
    }

    private static class WarningIndicator extends WarningCountLabel {
        protected String getTooltip(int errorCount) {
            return BundleUtil.i18n("PermissionsConfigurator.Header.Warning.ToolTip", errorCount);
        }
    }
}
