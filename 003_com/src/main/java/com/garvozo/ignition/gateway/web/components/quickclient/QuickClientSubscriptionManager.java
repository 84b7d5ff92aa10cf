package com.garvozo.ignition.gateway.web.components.quickclient;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.opc.NodeSubscriptionDefinition;
import com.garvozo.ignition.gateway.opc.OpcConnectionManager;
import com.garvozo.ignition.gateway.opc.OpcSubscription;
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;

/**
 * Holds the quick client's OPC subscriptions by name, shared through one static instance for the
 * Wicket pages, or made for a gateway context by the quick client routes. A background reaper drops
 * any subscription left untouched for TIMEOUT ms, which is 300000 ms or five minutes.
 */
public class QuickClientSubscriptionManager {
  private static final long TIMEOUT = 300000L;
  private static QuickClientSubscriptionManager _instance = new QuickClientSubscriptionManager();

  /**
   * Every access goes through this map's own lock. Compound steps such as get-or-create, remove
   * and reap also lock it explicitly, so they see a consistent size.
   */
  private final Map<String, Subscription> subscriptions = Collections.synchronizedMap(new HashMap());
  Logger log = Logger.getLogger(getClass());

  private final String reaperOwner = getClass().getSimpleName() + "-" + UUID.randomUUID();

  /**
   * Null for the shared instance, which finds the gateway through the current Wicket application.
   */
  private final GatewayContext context;

  private QuickClientSubscriptionManager() {
    this.context = null;
  }

  public QuickClientSubscriptionManager(GatewayContext context) {
    this.context = context;
  }

  static QuickClientSubscriptionManager get() {
    return _instance;
  }

  /**
   * This call creates the subscription if it is missing and refreshes its last-access time, so
   * reading the nodes keeps it from being reaped. The returned view is backed by the live node
   * list.
   */
  public List<QuickClientNode> getNodes(String subscriptionName, int rate) {
    Subscription sub = get(subscriptionName, rate);

    if (sub == null) {
      return Collections.emptyList();
    } else {
      return Collections.unmodifiableList(sub.nodes);
    }
  }

  /**
   * A name that is not known is ignored and nothing is created. Only the group rate property is
   * changed on a live OPC subscription.
   */
  public void setRate(String subscriptionName, int rate) {
    Subscription sub = subscriptions.get(subscriptionName);
    if (sub != null) {
      sub.rate = rate;
      sub.properties.set(OpcTagGroupProperties.OpcRateMS, rate);

      if (sub.opcSubscription != null) {
        sub.opcSubscription.modify(sub.properties);
      }
    }
  }

  /**
   * Looks the subscription up by name, touching it; it is never created here.
   *
   * @return the subscription, or null if there is none of that name
   */
  public Subscription get(String subscriptionName) {
    Subscription sub = subscriptions.get(subscriptionName);
    if (sub != null) {
      sub.touch();
    }
    return sub;
  }

  /**
   * Get-or-create also touches the subscription. Callers that only look up by name do not keep it
   * alive.
   */
  private Subscription get(String subscriptionName, int rate) {
    Subscription sub;

    synchronized (subscriptions) {
      sub = subscriptions.get(subscriptionName);
      if (sub == null) {
        sub = new Subscription(subscriptionName, rate);
        subscriptions.put(subscriptionName, sub);

        // The first subscription starts the reaper that removes abandoned ones
        if (subscriptions.size() == 1) {
          log.debug("Registering the quick client subscription manager daemon");
          // The reaper is scheduled every 60 seconds under this instance's own owner key, which is
          // the key later used by unRegisterAll.
          getExecutionManager().register(reaperOwner,
                  "QuickClientSubscriptionReaper",
                  new QuickClientSubscriptionManager.Reaper(getOpcManager(), getExecutionManager()), 60L, TimeUnit.SECONDS);
        }
      }
    }

    sub.touch();
    return sub;
  }

  public void addNode(String serverName, String subscriptionName, int rate, ServerNodeId node) {
    addNodes(serverName, subscriptionName, rate, Arrays.asList(node));
  }

  public void addNodes(String serverName, String subscriptionName, int rate, List<ServerNodeId> nodes) {
    Subscription sub = get(subscriptionName, rate);
    // The OPC subscription is created only when the first nodes arrive. An empty list never
    // creates it.
    if (sub.nodes.size() == 0 && nodes.size() > 0) {
      try {
        // If creation throws while an earlier subscription is held, the failure is only logged and
        // that one is kept; without one, the failure is thrown, as the nodes have nowhere to go.
        sub.opcSubscription = getOpcManager().createSubscription(serverName, sub.name, PropertySet.EMPTY);
      } catch (Exception e) {
        if (sub.opcSubscription == null) {
          throw new IllegalStateException("Unable to create subscription: " + subscriptionName, e);
        }
        this.log.debug("subscription already exists: " + subscriptionName, e);
      }
    }

    if (nodes.size() > 0) {
      List<QuickClientSubscriptionManager.QuickClientNode> qcNodes = new ArrayList(nodes.size());
      Iterator<ServerNodeId> nodeIter = nodes.iterator();

      while (nodeIter.hasNext()) {
        ServerNodeId node = nodeIter.next();
        qcNodes.add(new QuickClientSubscriptionManager.QuickClientNode(sub.name, node));
      }

      // The nodes are registered with OPC before they are added to the local list. If createNodes
      // throws, the list stays unchanged.
      sub.opcSubscription.createNodes(qcNodes);
      sub.nodes.addAll(qcNodes);
    }
  }

  /**
   * Returns how many nodes were dropped, or 0 for an unknown name. The OPC delete runs outside the
   * lock.
   */
  public int destroy(String subscriptionName) {
    Subscription sub;
    synchronized (subscriptions) {
      sub = subscriptions.remove(subscriptionName);
      // The reaper is unregistered only when this removal empties the map.
      if (sub != null && subscriptions.size() == 0) {
        log.debug("Unregistering the quick client subscription manager daemon");
        getExecutionManager().unRegisterAll(reaperOwner);
      }
    }

    if (sub != null) {
      if (sub.opcSubscription != null) {
        getOpcManager().deleteSubscription(sub.opcSubscription);
      }

      int size = sub.nodes.size();
      sub.nodes.clear();
      return size;
    } else {
      return 0;
    }
  }

  /**
   * An index outside the list is ignored. The index refers to the current list order, so it shifts
   * after each removal.
   */
  public void removeNode(String subscriptionName, int rate, int index) {
    Subscription sub = get(subscriptionName, rate);
    if (index >= 0 && index < sub.nodes.size()) {
      QuickClientSubscriptionManager.QuickClientNode qcNode = sub.nodes.remove(index);
      sub.opcSubscription.deleteNodes(Collections.singletonList(qcNode));
    }
  }

  /**
   * Removes the node with the given quick client id from the subscription, if both are there.
   */
  public void removeNode(String subscriptionName, ServerNodeId node, UUID quickClientId) {
    Subscription sub = get(subscriptionName);
    if (sub != null) {
      for (QuickClientNode qcNode : List.copyOf(sub.nodes)) {
        if (qcNode.quickClientId.equals(quickClientId) && qcNode.nodeId.equals(node)) {
          sub.nodes.remove(qcNode);
          sub.opcSubscription.deleteNodes(Collections.singletonList(qcNode));
        }
      }
    }
  }

  /**
   * Without a context of its own, looks up the gateway through the current Wicket Application, so
   * it must run on a thread where a Wicket application is bound.
   */
  private GatewayContext getContext() {
    return context != null ? context : ((IgnitionWebApp) Application.get()).getContext();
  }

  private OpcConnectionManager getOpcManager() {
    return getContext().getOpcManager();
  }

  private ExecutionManager getExecutionManager() {
    return getContext().getExecutionManager();
  }

  /**
   * One subscribed node. The OPC layer pushes values into it, and the UI reads them back. It
   * starts with a null value at Uncertain_InitialValue quality.
   */
  public static class QuickClientNode implements OpcSubscriptionNode, NodeSubscriptionDefinition {
    final UUID quickClientId = UUID.randomUUID();
    String subscriptionId;
    ServerNodeId nodeId;
    QualifiedValue value = new BasicQualifiedValue((Object) null, QualityCode.Uncertain_InitialValue);
    Logger log = Logger.getLogger(getClass());

    public QuickClientNode(String subscriptionId, ServerNodeId nodeId) {
      this.subscriptionId = subscriptionId;
      this.nodeId = nodeId;
    }

    public NodeSubscriptionDefinition getNodeSubscriptionDefinition() {
      return this;
    }

    /**
     * Keeps the last value and only replaces its quality.
     */
    public void setQuality(QualityCode quality) {
      this.setValue(new BasicQualifiedValue(this.value.getValue(), quality));
    }

    public QualifiedValue getValue() {
      return this.value;
    }

    public void setValue(QualifiedValue value) {
      if (this.log.isDebugEnabled()) {
        this.log.debug(String.format("QuickClientNode[%s].setValue(%s)", new Object[]{this.nodeId, value}));
      }

      this.value = value;
    }

    public QualifiedValue getLastSubscriptionValue() {
      return this.value;
    }

    public ServerNodeId getServerNodeId() {
      return this.nodeId;
    }

    public String getSubscriptionName() {
      return this.subscriptionId;
    }

    /**
     * @return the id that tells this node apart from others on the same OPC node
     */
    public UUID getQuickClientId() {
      return this.quickClientId;
    }

    public String getNodeId() {
      return this.nodeId.nodeId();
    }
  }

  public class Subscription {
    String name;
    int rate;
    List<QuickClientSubscriptionManager.QuickClientNode> nodes;
    long lastAccessed;
    OpcSubscription opcSubscription;
    PropertySet properties;

    Subscription(String subscriptionName, int rate) {
      this.properties = new BasicPropertySet();
      this.name = subscriptionName;
      this.rate = rate;
      this.nodes = new ArrayList();
      this.touch();
      this.properties.set(OpcTagGroupProperties.OpcRateMS, rate);
    }

    void touch() {
      this.lastAccessed = System.currentTimeMillis();
    }

    /**
     * @return a view of the subscribed nodes, backed by the live list
     */
    public List<QuickClientNode> getNodes() {
      return Collections.unmodifiableList(nodes);
    }

    public int getRate() {
      return rate;
    }

    public void setRate(int rate) {
      QuickClientSubscriptionManager.this.setRate(name, rate);
    }
  }

  private class Reaper implements Runnable {
    OpcConnectionManager opcManager;
    ExecutionManager executionManager;

    public Reaper(OpcConnectionManager opcManager, ExecutionManager executionManager) {
      this.opcManager = opcManager;
      this.executionManager = executionManager;
    }

    public void run() {
      synchronized (QuickClientSubscriptionManager.this.subscriptions) {
        Iterator iter = QuickClientSubscriptionManager.this.subscriptions.values().iterator();

        while (iter.hasNext()) {
          QuickClientSubscriptionManager.Subscription sub = (QuickClientSubscriptionManager.Subscription) iter.next();
          // Any subscription whose last touch is older than TIMEOUT is removed.
          if (sub.lastAccessed < System.currentTimeMillis() - TIMEOUT) {
            QuickClientSubscriptionManager.this.log.info("Unsubscribing abandoned quick client subscription: " + sub.name);

            try {
              if (sub.opcSubscription != null) {
                // A failed OPC delete is logged, and the entry is still removed from the map.
                this.opcManager.deleteSubscription(sub.opcSubscription);
              }
            } catch (Exception ex) {
              QuickClientSubscriptionManager.this.log.error("Error unsubscribing abandoned quick client subscription: " + sub.name, ex);
            }

            iter.remove();
          }
        }

        // Once nothing is left, the reaper unregisters itself. The next get then registers a fresh
        // one.
        if (QuickClientSubscriptionManager.this.subscriptions.size() == 0) {
          QuickClientSubscriptionManager.this.log.debug("Unregistering the quick client subscription manager daemon");
          this.executionManager.unRegisterAll(QuickClientSubscriptionManager.this.reaperOwner);
        }

      }
    }
  }
}
