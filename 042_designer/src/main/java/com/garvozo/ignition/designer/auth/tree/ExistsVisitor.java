package com.garvozo.ignition.designer.auth.tree;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import javax.swing.tree.TreePath;

import org.apache.commons.lang3.ArrayUtils;
import org.jspecify.annotations.NonNull;

/**
 * <p>
 * Marks {@link SecurityLevelTreeNode}s that refer to
 * {@link SecurityLevelConfig} paths that are no longer
 * present. If the now missing path is selected, then
 * this visitor tallies it for later display.
 * </p>
 */
public class ExistsVisitor implements SecurityLevelTreeNode.Visitor {
    private final SecurityLevelTree tree;
    private final ImmutableCollection<SecurityLevelConfig> actualLevels;
    private int absentCount = 0;

    public ExistsVisitor(@NonNull SecurityLevelTree tree,
                         @NonNull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs) {
        this.tree = tree;
        this.actualLevels = securityLevelConfigs;
    }

    /**
     * Only selected nodes are visited.
     *
     * @param node test this node for execution
     * @return true if the node is selected
     */
    @Override
    public boolean shouldVisit(@NonNull SecurityLevelTreeNode node) {
        return isSelected(node);
    }

    @Override
    public void visit(@NonNull SecurityLevelTreeNode node) {
        // Drops the first user-object element so the rest lines up with config paths; a node whose
        // remaining path is empty is never marked absent.
        String[] path = ArrayUtils.toStringArray(ArrayUtils.remove(node.getUserObjectPath(), 0));
        /*
         * Propagate the parent-of-absent marking upward
         * through the ancestors of this node.
         */
        if (node.getState() == SecurityLevelState.PARENT_OF_ABSENT) {
            SecurityLevelTreeNode parent = node.getParent();
            if (parent != null) {
                parent.setState(SecurityLevelState.PARENT_OF_ABSENT);
                visit(parent);
            }
        }
        if (path.length > 0 && SecurityLevelConfig.find(actualLevels, path).isEmpty()) {
            node.setState(SecurityLevelState.ABSENT);
            if (isSelected(node)) {
                // Only absent nodes that are also selected count toward the warnings.
                absentCount++;
            }
            SecurityLevelTreeNode parent = node.getParent();
            // Only a PRESENT parent is re-marked, so an ABSENT parent keeps its state.
            if (parent != null && parent.getState().equals(SecurityLevelState.PRESENT)) {
                parent.setState(SecurityLevelState.PARENT_OF_ABSENT);
                visit(parent);
            }
        }
    }

    private boolean isSelected(@NonNull SecurityLevelTreeNode node) {
        return tree.getCheckBoxTreeSelectionModel().isPathSelected(new TreePath(tree.getModel().getPathToRoot(node)));
    }

    /**
     * Use this count to indicate warnings present.
     */
    public int getAbsentCount() {
        return absentCount;
    }
}
