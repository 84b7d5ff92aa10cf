package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CustomSubscriptionManager is a utility for module authors to
 * poll groups of SubscribableNodes. The CustomSubscriptionManager
 * can be operated in either Polled mode, or Subscribed mode. This allows you to
 * create a module that's designed to work with servers that don't support true subscriptions,
 * or just need to support polling for some other reason. The manager handles bookkeeping, polling,
 * and value updates for you, all you have to do is provide a way to call execute periodically.
 * In Polled mode, access to the node lists is synchronized on the shared map.
 */
public class CustomSubscriptionManager {
    /**
     * The mode this CustomSubscriptionManager is operating in. Polled
     * keeps the nodes locally and reads them whenever execute is called, Subscribed
     * sends your subscription requests to the OPCManager.
     */
    public enum Mode {
        Subscribed,
        Polled
    }

    private GatewayContext context;
    private Mode readMode = Mode.Subscribed;
    private Map<String, NodeList> polledNodes = null;

    /**
     * Create a custom subscription manager with Subscribed mode.
     * @param context the GatewayContext
     */
    public CustomSubscriptionManager(GatewayContext context) {
        this(context, Mode.Subscribed);
    }

    /**
     * Create a custom subscription manager with the desired mode.
     * @param context the GatewayContext
     * @param readMode the desired Mode to operate in
     */
    public CustomSubscriptionManager(GatewayContext context, Mode readMode) {
        this.context = context;
        this.readMode = readMode;
        if (readMode == Mode.Polled) {
            polledNodes = new HashMap<String, NodeList>();
        }
    }

    /**
     * Keys are lower-cased, so subscription names that differ only in case share one list. An
     * unknown name creates and registers an empty list instead of returning null. This is only
     * valid in Polled mode, because polledNodes is null otherwise.
     */
    protected NodeList getNodesForSubscription(String sub) {
        synchronized (polledNodes) {
            NodeList list = polledNodes.get(sub.toLowerCase());
            if (list == null) {
                list = new NodeList();
                polledNodes.put(sub.toLowerCase(), list);
            }

            return list;
        }
    }

    /**
     * Subscribes for the desired list of SubscribableNodes.
     * If the mode is Subscribed, the list gets passed to the OPCManager. Otherwise,
     * each node is added to the polled list of its subscription.
     * @param nodes the list of SubscribableNodes to subscribe
     */
    public void subscribe(List<? extends SubscribableNode> nodes) {
        if (readMode == Mode.Subscribed) {
            context.getOPCManager().subscribe(nodes);
        } else {
            // The whole batch is added under one lock, so execute never sees half of a subscribe
            // call. The lock is reentrant with the one taken in getNodesForSubscription.
            synchronized (polledNodes) {
               for (SubscribableNode n : nodes) {
                   NodeList subList = getNodesForSubscription(n.getNodeSubscriptionDefinition().getSubscriptionName());
                   subList.add(n);
               }
            }
        }
    }

    /**
     * Unsubscribes the list of SubscribableNodes. In Polled mode the nodes are just removed
     * from the local lists, in Subscribed mode the OPCManager makes the unsubscription request.
     */
    public void unsubscribe(List<? extends SubscribableNode> nodes) {
        if (readMode == Mode.Subscribed) {
            context.getOPCManager().unsubscribe(nodes);
        } else {
            synchronized (polledNodes) {
                for (SubscribableNode n : nodes) {
                    NodeList subList = getNodesForSubscription(n.getNodeSubscriptionDefinition().getSubscriptionName());
                    // Unsubscribing a node that was never added does nothing, but it still leaves
                    // an empty list registered under its subscription name.
                    subList.remove(n);
                }
            }
        }
    }

    /**
     * Executes all the subscriptions in the CustomSubscriptionManger. Has no effect in
     * Subscribed mode. In Polled mode, this can be called to update the nodes as opposed
     * to manually calling executeSubscription on each of them.
     */
    public void execute() {
        if (readMode == Mode.Subscribed)
            return; //for sanity's sake, don't do polling here.

        // The map is locked for the whole iteration, so subscribe and unsubscribe block until
        // every subscription has been read.
        synchronized (polledNodes) {
            for (String sub : polledNodes.keySet()) {
                executeSubscription(sub);
            }
        }
    }

    /**
     * Executes a specific subscription. Can be manually called in either
     * mode, but has no effect if the mode is set to Subscribed.
     * @param name the name of the subscription to execute
     */
    public void executeSubscription(String name) {
        if (readMode == Mode.Subscribed)
            return;

        synchronized (polledNodes) {
            NodeList nodes = getNodesForSubscription(name);

            // Reads the whole list in one call. Results are matched to nodes by position, which
            // relies on read returning values in the same order as the ids. If fewer values come
            // back, the remaining nodes keep their old values.
            List<QualifiedValue> res = context.getOPCManager().read(nodes.getIds());

            List<SubscribableNode> subNodes = nodes.getNodes();
            for (int i = 0; i < res.size(); i++) {
                subNodes.get(i).setValue(res.get(i));
            }
        }
    }

    /**
     * Keeps two parallel lists, where index i of nodes matches index i of nodeIds. add and remove
     * must change both lists at the same position to keep them aligned.
     */
    protected class NodeList {
        private List<SubscribableNode> nodes = new ArrayList<SubscribableNode>();
        private List<ServerNodeId> nodeIds = new ArrayList<ServerNodeId>();

        public void add(SubscribableNode node) {
            nodes.add(node);
            nodeIds.add(node.getNodeSubscriptionDefinition().getServerNodeId());
        }

        public void remove(SubscribableNode node) {
            // Removes only the first occurrence. A node added twice stays in the list once.
            int ndx = nodes.indexOf(node);
            if (ndx >= 0) {
                nodes.remove(ndx);
                nodeIds.remove(ndx);
            }
        }

        public List<ServerNodeId> getIds() {
            return nodeIds;
        }

        public List<SubscribableNode> getNodes() {
            return nodes;
        }
    }

}
