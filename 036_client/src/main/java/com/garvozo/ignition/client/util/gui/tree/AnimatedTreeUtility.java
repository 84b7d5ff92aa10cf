package com.garvozo.ignition.client.util.gui.tree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

/**
 * Utility for animating some number of nodes in a tree. Any nodes that have been registered will be updated on an
 * interval.
 *
 */
public class AnimatedTreeUtility implements ActionListener {
    /**
     * Eagerly created singleton shared by all trees.
     */
    private static AnimatedTreeUtility instance = new AnimatedTreeUtility();

    Timer timer;
    /**
     * Keyed by node. Registering the same node again replaces its model.
     */
    Map<TreeNode, ToNotify> nodes;

    public static AnimatedTreeUtility getInstance() {
        return instance;
    }

    Logger log;

    private AnimatedTreeUtility() {
        log = Logger.getLogger("Client.TreeAnimator");
        // Fires every 100 ms, i.e. up to ten repaints a second per registered node.
        timer = new Timer(100, this);
        nodes = new HashMap<TreeNode, ToNotify>();
    }

    /**
     * Registers a node with us.
     *
     * @param node  a node that needs occasional updated
     * @param model the model for that node, could be different for each
     */
    public void registerNode(TreeNode node, DefaultTreeModel model) {
        assert model != null;
        synchronized (nodes) {
            nodes.put(node, new ToNotify(node, model));
            log.debug("Registering node: " + node);
            // Starts only when the first node arrives. It stops once the map is empty.
            if (nodes.size() == 1 && !timer.isRunning()) {
                log.debug("Starting timer");
                timer.start();
            }
        }
    }

    public void deregisterNode(TreeNode node) {
        synchronized (nodes) {
            nodes.remove(node);
            log.debug("De-registering node: " + node);
            if (nodes.size() == 0 && timer.isRunning()) {
                log.debug("Stopping timer");
                timer.stop();
            }
        }
    }

    // when a timer goes off, we execute in the UI thread and so must be quick about this or the
    // UI will bog down. We must grab the nodes quickly, not hold up the posts of new nodes, and
    // allow users to de-register safely anywhere during our gathering phase. So: do a simple
    // list creation, checking the size and conditionally stopping the timer. Then do the actual
    // notifications outside the lock, no more condition checks on { q , timer }.
    public void actionPerformed(ActionEvent e) {
        List<ToNotify> toNotify;
        synchronized (nodes) {
            // Snapshot taken under the lock. Notifications below run without it, so registration
            // is never blocked.
            toNotify = new ArrayList<ToNotify>(nodes.values());

            // conditionally stop the timer
            if (nodes.size() == 0 && timer.isRunning()) {
                timer.stop();
            }
        }
        // only ever animate the first child
        for (ToNotify tn : toNotify) {
            if (tn.node.getChildCount() > 0) {
                log.trace("Animating tree node: " + tn.node);
                try {
                    // Marking index 0 changed makes the tree re-render that row, which advances an
                    // animated icon.
                    tn.model.nodesChanged(tn.node, new int[]{0});
                } catch (NullPointerException ex) {
                    // NPEs here are ignored
                }
            }
        }
    }

    private static class ToNotify {
        TreeNode node;
        DefaultTreeModel model;

        ToNotify(TreeNode node, DefaultTreeModel model) {
            this.node = node;
            this.model = model;
        }

    }
}
