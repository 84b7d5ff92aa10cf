/*
 * Tree model whose root is a synthetic node named Public, with one child node built for each
 * top-level security level config.
 */
package com.garvozo.ignition.designer.auth.tree;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import javax.swing.tree.DefaultTreeModel;

import org.jspecify.annotations.NonNull;

public class SecurityLevelTreeModel extends DefaultTreeModel {

    public SecurityLevelTreeModel(@NonNull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs) {
        super(new SecurityLevelTreeNode(new SecurityLevelConfig(
            "Public",
            "Public",
            securityLevelConfigs
        )));
    }

    /**
     * Narrows the return type. The constructor always installs a SecurityLevelTreeNode as the
     * root.
     */
    @Override
    public @NonNull SecurityLevelTreeNode getRoot() {
        //noinspection DataFlowIssue
        return (SecurityLevelTreeNode) root;
    }
}
