/*
 * Creates value actors that read and write tag values through OPC connections, grouped per
 * provider and tag group. create checks the server, item path and group name, then gets or builds
 * an OpcTagGroup keyed by provider and group name. Each actor queues itself into a provider batch
 * on initialize and destroy, and the batch later hands whole lists to the group's bulk subscribe
 * and unsubscribe. Each group holds a leased and an unleased subscription and moves actors between
 * them as the group mode, the group lease state or per-actor lease changes arrive. Writes are
 * queued per server into a batch that sends them together, can read the values back, and can
 * publish an optimistic value that reverts on timeout. Redundancy and license changes are pushed
 * into every group and its actors.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.opc;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.ArrayIndex;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.DocumentIndex;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BasicServerNodeId;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties;
import com.garvozo.ignition.common.tags.config.types.OpcTagTypeProperties;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opc.NodeSubscriptionDefinition;
import com.garvozo.ignition.gateway.opc.OpcConnection;
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractTagTypeValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractValueGeneratingActor;
import com.garvozo.ignition.gateway.tags.actors.factories.value.ErrorValueActor;
import com.garvozo.ignition.gateway.tags.evaluation.AbstractBatchOperation;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroup;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupListener;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.util.BasicWriteRequest;
import com.garvozo.ignition.gateway.util.IndexRange;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * OPC factory. Actors are grouped by tag group; each group keeps a leased and an unleased subscription,
 * and nodes are placed in one of them according to the group mode and lease state.
 * <p>
 * Basic optimistic writes and read-after-write are supported.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class OpcActorFactory extends AbstractTagTypeValueActorFactory implements RedundancyStateListener {
    // Sub-logger used by ActorLeaseStateBatch when it records and applies lease-change batches.
    private static final LoggerEx LEASE_LOGGER = TagLoggers.EXEC_ACTORS.createSubLogger("opc").createSubLogger("leasing");
    // Sub-logger for every value and quality an OpcActor receives from its subscription.
    private static final LoggerEx SUBSCRIPTION_LOGGER = TagLoggers.EXEC_ACTORS.createSubLogger("opc").createSubLogger("subscription");
    
    // Properties whose change rules out reconfiguring an actor in place: attemptConfiguration
    // rejects the new config if any of them was modified, and configureKeyProperties adds them to
    // the base factory's key set.
    private final static Set<Property<?>> RELEVANT_PROPS = Sets.<Property<?>>newHashSet(
            OpcTagTypeProperties.OPCServer,
            OpcTagTypeProperties.OPCItemPath,
            WellKnownTagProps.TagGroup);
    
    
    // Groups keyed by getGroupKey. The map is synchronized, but compound check-then-put and
    // iteration also lock on the map itself.
    private final Map<String, OpcTagGroup> opcTagGroups = Collections.synchronizedMap(new HashMap<String, OpcTagGroup>());
    // One manager shared by every group. It tracks optimistic values by tag path and calls each
    // actor's fallback with the value to revert to.
    private final OptimisticWriteManagerImpl optimisticWrites = new OptimisticWriteManagerImpl();
    private GatewayContext context;
    
    // Registers this factory for redundancy changes at construction. shutdown removes the listener
    // again.
    public OpcActorFactory(GatewayContext context) {
        super("opc");
        this.context = context;
        this.context.getRedundancyManager().addRedundancyStateListener(this);
    }
    
    // Builds a "server/path" display string. For example, server "Srv" and path "Motor/Speed" give
    // "Srv/Motor/Speed". The quality is the worse of the two property qualities, so a bad binding
    // on either one shows through.
    public QualifiedValue getBrowseValue(PropertySet config) {
        QualifiedValue svr = PropertyUtils.getPotentiallyBoundDisplayValue(config, OpcTagTypeProperties.OPCServer);
        QualifiedValue path = PropertyUtils.getPotentiallyBoundDisplayValue(config, OpcTagTypeProperties.OPCItemPath);
        return new BasicQualifiedValue(String.format("%s/%s", svr.getValue(), path.getValue()), QualityCode.worstOf(svr.getQuality(), path.getQuality()));
    }
    
    @Override
    public void shutdown() {
        // Shuts down both subscriptions of each group and detaches each group from license
        // updates, then unregisters the redundancy listener.
        opcTagGroups.values().forEach(OpcTagGroup::shutdown);
        context.getRedundancyManager().removeRedundancyStateListener(this);
    }

    // Peer connection status has no effect here; only the activity level passed to
    // redundancyStateChanged changes subscriptions.
    @Override
    public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
    }

    @Override
    public void redundancyStateChanged(RedundancyState newState) {
        // Iterating a synchronized map's values requires holding the map lock. This also keeps
        // getOrCreateGroup out while the warm flag is pushed to each group: warm enables both
        // subscriptions, anything else disables them.
        synchronized (opcTagGroups) {
            opcTagGroups.values().forEach(g -> g.setRedundancyWarm(newState.getActivityLevel().isWarm()));
        }
    }

    @Override
    protected void configureKeyProperties(Set<Property<?>> properties) {
        // Adds the server, item path and tag group properties to the base factory's key set.
        properties.addAll(RELEVANT_PROPS);
    }
    
    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        // Declares "opc" as an allowed value source and makes every OPC tag property depend on
        // that choice.
        model.registerAllowedValues(WellKnownTagProps.ValueSource, Arrays.asList("opc"));
        model.addDependantProperties(WellKnownTagProps.ValueSource, "opc", OpcTagTypeProperties.values());

        // Add extension point properties
        getContext().getOpcManager().getExtensionPoints().forEach(c ->
                c.getTagExtensionProperties().ifPresent(p -> model.addClassifiedProperties(c.getTypeId(), OpcTagTypeProperties.OPCServer, p))
        );

        // Each connection name is classified under its connection type, so extension properties
        // registered per type id above attach to servers of that type.
        List<OpcConnection> connections = getContext().getOpcManager().getConnections();
        connections.forEach(c -> model.addClassifiedValue(c.getType(), OpcTagTypeProperties.OPCServer, c.getName()));
        // The allowed server values are reset to null first, then replaced with the current
        // connection names.
        model.setAllowedValues(OpcTagTypeProperties.OPCServer, null);
        model.registerAllowedValues(OpcTagTypeProperties.OPCServer, connections.stream().map(OpcConnection::getName).collect(Collectors.toList()));
    }

    @Override
    public void configureTagGroupModel(MutableConfigurationPropertyModel model) {
        // Base tag group properties come first, followed by any properties the OPC extension
        // points contribute.
        super.configureTagGroupModel(model);

        // Inject any extension point properties
        getContext().getOpcManager().getExtensionPoints().forEach(c ->
                c.getTagGroupExtensionProperties().ifPresent(model::addProperties)
        );
    }
    
    // Joins the provider name and group name with "_" and lower-cases the result. For example,
    // provider "Default" and group "Fast" give "default_fast", so group names that differ only in
    // case share one OpcTagGroup.
    private String getGroupKey(ProviderContext ctx, String groupName) {
        return String.format("%s_%s", ctx.getName(), groupName).toLowerCase();
    }
    
    // Holds the map lock across lookup, creation and listener registration, so two concurrent
    // creates for the same key build only one OpcTagGroup.
    private OpcTagGroup getOrCreateGroup(ProviderContext providerContext, String groupName) {
        synchronized (opcTagGroups) {
            String groupKey = getGroupKey(providerContext, groupName);
            OpcTagGroup opcTagGroup = opcTagGroups.get(groupKey);
            if (opcTagGroup == null) {
                opcTagGroup = new OpcTagGroup(providerContext, groupKey, groupName);
                opcTagGroups.put(groupKey,  opcTagGroup);
                
                // Add listener for the group
                // If group exists, retrieve and set
                TagGroup tagGroup = providerContext.getTagGroupManager().addListener(groupName, opcTagGroup);
                if (tagGroup != null) {
                    opcTagGroup.onGroupModified(tagGroup);
                }
            }
            return opcTagGroup;
        }
    }

    // A blank server, item path or group name gives an actor that only reports a configuration
    // error, and no group is created for it.
    public TagActor create(NodeContext context, PropertySet config) {
        String server = (String)config.getOrDefault(OpcTagTypeProperties.OPCServer);
        String path = (String)config.getOrDefault(OpcTagTypeProperties.OPCItemPath);
        String tagGroup = (String)config.getOrDefault(WellKnownTagProps.TagGroup);

        if (StringUtils.isBlank(server) || StringUtils.isBlank(path) || StringUtils.isBlank(tagGroup)) {
            return new ErrorValueActor(QualifiedValue.CONFIG_ERROR.derive());
        } else {
            // Groups are per provider, so the same group name under two providers yields two
            // separate OpcTagGroups.
            OpcTagGroup group = getOrCreateGroup(context.getProviderContext(), tagGroup);
            return group.newOpcActor(context, server, path);
        }
    }
    
    
    // Called from OpcSubscriptionBatch.execute. If no group is registered under the key, the nodes
    // are dropped without error.
    private void internalSubscribe(String groupKey, List<OpcActor> nodes) {
        OpcTagGroup group = opcTagGroups.get(groupKey);
        if (group != null) {
            group.bulkSubscribe(nodes);
        }
    }
    
    // Called from OpcSubscriptionBatch.execute. If no group is registered under the key, nothing
    // is removed.
    private void internalUnsubscribe(String groupKey, List<OpcActor> nodes) {
        OpcTagGroup group = opcTagGroups.get(groupKey);
        if (group != null) {
            group.bulkUnsubscribe(nodes);
        }
    }

    // Binds one provider tag group to its two subscriptions and listens for definition changes,
    // group lease changes and license updates. It starts without a definition. Until
    // onGroupModified supplies a valid TagGroup, every actor subscribed to it is parked in orphans
    // with an invalid-group quality. Most state changes happen under the instance lock.
    protected class OpcTagGroup implements TagGroupListener, Diagnosable, LicenseStateUpdateListener {
        /**
         * Shared with all actors of this group through OpcActor.getLogger.
         */
        private final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.actors.opc.group");
        /**
         * Actors added by bulkSubscribe minus those removed by bulkUnsubscribe, orphans included.
         * It is reset by shutdown and only appears in log output.
         */
        private final AtomicInteger nodeCount = new AtomicInteger();
        
        /**
         * This tag group.
         */
        private volatile TagGroup tagGroup;
        
        
        // Holds the leased nodes when the tag group execution mode is leased, or all nodes
        // in driven mode while the group is leased.
        private volatile TagGroupSubscription leasedSubscription; 
        
        // The matching unleased subscription. When the tag group execution mode is leased,
        // nodes will be moved between this and the leased subscription,
        // according to each node's leased state.
        //
        // In direct mode all nodes go to this subscription; in driven mode it holds
        // all nodes while the group is not leased.
        private volatile TagGroupSubscription unleasedSubscription;
        
        /**
         * Contains the orphaned nodes, that subscribed to the group before it was created or while it was invalid,
         * or contains the nodes that were subscribing when the group was deleted.
         */
        private final List<OpcActor> orphans = Lists.newArrayList();
        
        // The subscription name to give to the group subscription. The leased
        // subscription adds a suffix.
        private final String subscriptionName;
        private final String groupName;
        private final ProviderContext providerContext;
        private final String groupKey;
        /**
         * Refreshed from the platform license on each license event. Actors read it to force
         * Bad_TrialExpired quality on incoming values and optimistic writes.
         */
        private boolean trialExpired;
        /**
         * Validity recorded at the end of the last onGroupModified, and cleared by onGroupDeleted.
         * It differs from the tagGroupValid() method, which asks the current TagGroup.
         * onGroupModified compares it with the new definition to detect a group that has just
         * become valid.
         */
        private boolean tagGroupValid;

        /**
         * Subscriptions are not built here; they first appear in onGroupModified. The license
         * listener added here is removed in shutdown.
         */
        OpcTagGroup(ProviderContext providerContext, String groupKey, String groupName) {
            this.providerContext = providerContext;
            this.groupKey = groupKey;
            // For example, key "default_fast" gives "tag-group-default_fast". The leased
            // subscription appends "-leased", or "-driven" in Driven mode.
            subscriptionName = String.format("tag-group-%s", groupKey);
            this.groupName = groupName;
            getContext().getLicenseManager().addLicenseStateUpdateListener(this);
        }
        
        /**
         * True only while a definition is attached and reports itself valid. It is false after
         * onGroupDeleted or shutdown.
         */
        public boolean tagGroupValid() {
            return tagGroup != null && tagGroup.isValid();
        }
        
        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            // Reported at ERROR level when the group is invalid. The orphan count is added only
            // when it is nonzero.
            sample.addMessage("Valid Tag Group?", Boolean.toString(tagGroupValid()),
                    tagGroupValid() ? DiagnosticsSample.DiagnosticLevel.INFO : DiagnosticsSample.DiagnosticLevel.ERROR);

            if (!orphans.isEmpty()) {
                sample.addError("Orphaned tag count", orphans.size());
            }
        }
        
        /**
         * Warm enables both subscriptions and anything else disables them. A group whose
         * subscriptions are not built yet ignores the call.
         */
        public void setRedundancyWarm(boolean value) {
            logger.debugf("Setting redundancy warm = %s", value);
            
            synchronized (this) {
                if (leasedSubscription != null) {
                    leasedSubscription.setEnabled(value);
                }
                
                if (unleasedSubscription != null) {
                    unleasedSubscription.setEnabled(value);
                }
            }
        }
        
        /**
         * Drops the definition and both subscriptions, forgets orphans and resets the count.
         * Afterwards tagGroupValid() is false, so any later bulkSubscribe parks actors as orphans.
         */
        synchronized void shutdown() {
            tagGroup = null;
            if (leasedSubscription != null) {
                leasedSubscription.shutdown();
                leasedSubscription = null;
            }
            if (unleasedSubscription != null) {
                unleasedSubscription.shutdown();
                unleasedSubscription = null;
            }
            orphans.clear();
            nodeCount.set(0);
            getContext().getLicenseManager().removeLicenseStateUpdateListener(this);
        }
        
        /**
         * Zero means optimistic writes are off. Otherwise it returns the configured timeout,
         * falling back to 60000 ms when OptimisticWrites is on but no timeout value is set.
         */
        public int getOptimisticWriteTimeout() {
            return (tagGroup != null && tagGroup.getNonNull(OpcTagGroupProperties.OptimisticWrites, false)) ? tagGroup.getNonNull(OpcTagGroupProperties.OptimisticWriteTimeoutMS, 60000) : 0;
        }
        
        /**
         * With no definition attached, read-after-write is off.
         */
        public boolean isReadAfterWrite() {
            return tagGroup != null && tagGroup.getNonNull(OpcTagGroupProperties.ReadAfterWrite, false);
        }

        /**
         * Polls both subscriptions, each in its own try block, so a failure in the leased one
         * still lets the unleased one run. Errors are logged, not rethrown.
         */
        @Override
        public void requestEvaluation(TagGroup group) {
            logger.tracef("[%s] Running polled group execution", group.getName());
            try {
                leasedSubscription.polledExecute();
            }
            catch (Exception ex) {
                logger.errorf("[%s] Error executing polled tag group.", group.getName(), ex);
            }
            
            try {
                unleasedSubscription.polledExecute();
            }
            catch (Exception ex) {
                logger.errorf("[%s] Error executing polled tag group.", group.getName(), ex);
            }
        }

        /**
         * Moves every actor from both subscriptions into orphans with an invalid-group quality.
         * Because tagGroup becomes null, the next onGroupModified treats its definition as new and
         * resubscribes them.
         */
        @Override
        public void onGroupDeleted(TagGroup group) {
            if (group != null) {
                getLogger().debugf("[%s] Tag group deleted.", group.getName());
                synchronized(this) {
                    tagGroup = null;
                    if (leasedSubscription != null) {
                        orphans.addAll(leasedSubscription.getNodes());
                        leasedSubscription.shutdown();
                        leasedSubscription = null;
                    }
                    if (unleasedSubscription != null) {
                        orphans.addAll(unleasedSubscription.getNodes());
                        unleasedSubscription.shutdown();
                        unleasedSubscription = null;
                    }

                    orphans.forEach(oa -> oa.setQuality(invalidTagGroupQuality()));
                }
            }
            // Cleared even when the argument is null, so the next valid definition counts as
            // having become valid.
            tagGroupValid = false;
        }
        
        /**
         * Checks membership in either subscription. setLeaseState uses it to drop actors that have
         * left the group before a lease change is applied.
         */
        private boolean containsNode(OpcActor node) {
            return leasedSubscription != null && leasedSubscription.contains(node) ||
                   unleasedSubscription != null && unleasedSubscription.contains(node);
        }
        
        /**
         * Sets the lease state for one or more nodes. The state will only be changed
         * if the nodes are currently part of this group, and if the group is in 'leased' mode.
         * @param actorNodes the nodes whose lease state changed
         * @param leased the new lease state
         */
        protected synchronized void setLeaseState(List<OpcActor> actorNodes, boolean leased) {
            // Null input stays null and skips all work. Actors in neither subscription, for
            // example ones unsubscribed while the lease batch was pending, are filtered out.
            List<OpcActor> nodes = actorNodes == null ? null : actorNodes.stream().filter(this::containsNode).collect(Collectors.toList());

            // Only Leased mode moves individual actors; Direct and Driven ignore per-actor lease
            // changes. A change that filters down to an empty list is also ignored.
            if (nodes != null && !nodes.isEmpty() && tagGroup != null && tagGroup.getMode() == TagGroupMode.Leased) {
                logger.debugf("[%s] Setting %d tag leased state = %s", tagGroup.getName(), nodes.size(), leased);
                
                // Each subscription is added to the target before it is removed from the source,
                // so every actor stays in at least one subscription during the move.
                if (leased) {
                    if (leasedSubscription != null) {
                        leasedSubscription.subscribe(nodes);
                    }
                    if (unleasedSubscription != null) {
                        unleasedSubscription.unsubscribe(nodes);
                    }
                }
                else {
                    if (unleasedSubscription != null) {
                        unleasedSubscription.subscribe(nodes);
                    }
                    if (leasedSubscription != null) {
                        leasedSubscription.unsubscribe(nodes);
                    }
                }
            }
        }

        /**
         * An async group is polled once when it becomes leased, and its membership is not touched.
         * Otherwise the whole membership moves: becoming leased shifts every actor from the
         * unleased subscription to the leased one, and being released does the reverse.
         */
        @Override
        public synchronized void onGroupLeaseStateChanged(TagGroup group, boolean leased) {
            logger.debugf("[%s] Setting group leased state = %s", tagGroup.getName(), leased);
            
            if (tagGroup.isAsync()) {
                if (leased) {
                    requestEvaluation(group);
                }
            } else {
                if (leased) {
                    List<OpcActor> nodes = unleasedSubscription.getNodes();
                    leasedSubscription.subscribe(nodes);
                    unleasedSubscription.unsubscribe(nodes);
                }
                else {
                    List<OpcActor> nodes = leasedSubscription.getNodes();
                    unleasedSubscription.subscribe(nodes);
                    leasedSubscription.unsubscribe(nodes);
                }
            }
        }

        @Override
        public synchronized void onGroupModified(TagGroup tagGroup) {
            // The definition is stored only when none is held or the group has just turned valid.
            // Otherwise the stored reference is kept and only the argument's mode, data mode and
            // rates are applied below.
            boolean newGroup = false;
            boolean becameValid = !tagGroupValid && tagGroup.isValid();
            if (this.tagGroup == null || becameValid) {
                this.tagGroup = tagGroup;
                newGroup = true;
            }
            
            // Old mode and data mode are null when no subscriptions exist yet, which forces the
            // rebuild branch.
            TagGroupMode oldMode = unleasedSubscription == null ? null : unleasedSubscription.getMode();
            TagGroupMode newMode = tagGroup.getMode();

            // Subscribed is the default data mode when the group sets none.
            OpcDataMode opcDataMode = tagGroup.getNonNull(OpcTagGroupProperties.OPC_DATA_MODE, OpcDataMode.Subscribed);
            OpcDataMode oldDataMode = unleasedSubscription == null ? null : unleasedSubscription.getDataMode();

            // An async group is always polled, whatever data mode is configured, and its
            // subscriptions get a rate of 0.
            if(tagGroup.isAsync()) {
                opcDataMode = OpcDataMode.Polled;
            }

            // Rebuilds when no subscriptions exist or the group mode or data mode changed; a
            // change of rate only takes the modify branch. For example, switching Leased to Direct
            // gathers the actors of both old subscriptions and puts all of them into the new
            // unleased one.
            if (unleasedSubscription == null || oldMode != newMode || opcDataMode != oldDataMode) {
                TagGroupSubscription previousLeased = leasedSubscription;
                TagGroupSubscription previousUnleased = unleasedSubscription;

                // Get previous nodes from old subscriptions
                List<OpcActor> allCurrentNodes = new LinkedList<>();
                // Nodes are read out of each old subscription before it shuts down, so no actor is
                // lost across the rebuild.
                if (previousLeased != null) {
                    allCurrentNodes.addAll(previousLeased.getNodes());
                    previousLeased.shutdown();
                }
                if (previousUnleased != null) {
                    allCurrentNodes.addAll(previousUnleased.getNodes());
                    previousUnleased.shutdown();
                }

                logger.debugf("[%s] Rebuilding tag group subscriptions. Mode=%s->%s, data mode=%s->%s. Current node count=%d.",
                        tagGroup.getName(), oldMode, newMode, oldDataMode, opcDataMode, allCurrentNodes.size());

                // always create a leased subscription now
                String noun = newMode == TagGroupMode.Driven ? "driven" : "leased";
                // The leased subscription runs at the leased rate and the unleased one at the
                // normal rate. In Driven mode the name ends in "-driven", for example
                // "tag-group-default_fast-driven".
                leasedSubscription = newTagGroupSubscription(providerContext, subscriptionName + '-' + noun, opcDataMode, newMode);
                leasedSubscription.startup(new ExtendedPropertySet(PropertySet.builder().set(OpcTagGroupProperties.OpcRateMS, tagGroup.isAsync() ? 0 : tagGroup.getLeasedRate()).build(), tagGroup));

                // always create an unleased subscription now
                unleasedSubscription = newTagGroupSubscription(providerContext, subscriptionName, opcDataMode, newMode);
                unleasedSubscription.startup(new ExtendedPropertySet(PropertySet.builder().set(OpcTagGroupProperties.OpcRateMS, tagGroup.isAsync() ? 0 : tagGroup.getRate()).build(), tagGroup));

                // If the new mode is 'direct', then set all the old nodes to the unleased subscriptions
                // If the mode is 'driven', use the group lease state to determine what to do
                // Otherwise, use the node lease state to determine what to do
                if (newMode == TagGroupMode.Direct) {
                    unleasedSubscription.subscribe(allCurrentNodes);
                }
                else if (newMode == TagGroupMode.Driven) {
                    // Driven mode follows the group's lease state, so all actors land together in
                    // one subscription.
                    TagGroupSubscription subscription = (tagGroup.isGroupLeased() ? leasedSubscription : unleasedSubscription);
                    subscription.subscribe(allCurrentNodes);
                }
                else {
                    // Leased mode splits actors by each actor's current lease flag, and an empty
                    // half is not subscribed.
                    List<OpcActor> newLeased = new ArrayList<>();
                    List<OpcActor> newUnleased = new ArrayList<>();
                    for (OpcActor a : allCurrentNodes) {
                        if (a.isLeased()) {
                            newLeased.add(a);
                        }
                        else {
                            newUnleased.add(a);
                        }
                    }
                    
                    if (!newLeased.isEmpty()) {
                        leasedSubscription.subscribe(newLeased);
                    }
                    if (!newUnleased.isEmpty()) {
                        unleasedSubscription.subscribe(newUnleased);
                    }
                }
            }
            else {
                // Modify the leased and unleased subscriptions
                leasedSubscription.modify(new ExtendedPropertySet(PropertySet.builder().set(OpcTagGroupProperties.OpcRateMS, tagGroup.isAsync() ? 0 : tagGroup.getLeasedRate()).build(), tagGroup));
                // Same mode and data mode: both subscriptions keep their actors and only take the
                // new rate and group settings.
                unleasedSubscription.modify(new ExtendedPropertySet(PropertySet.builder().set(OpcTagGroupProperties.OpcRateMS, tagGroup.isAsync() ? 0 : tagGroup.getRate()).build(), tagGroup));
            }
            
            // If the tag group was newly added, then all the orphans need subscribed
            if (newGroup) {
                // The list is copied before orphans is cleared, because bulkSubscribe puts actors
                // straight back into orphans if the new definition is still invalid.
                List<OpcActor> nodes = Lists.newArrayList(orphans);
                orphans.clear();
                bulkSubscribe(nodes);
            }

            // Recorded last so the next call can tell whether the group has just become valid.
            this.tagGroupValid = tagGroup.isValid();
        }

        /**
         * Maps the data mode onto a subscription type. onGroupModified always passes a non-null
         * mode, defaulting to Subscribed.
         */
        private TagGroupSubscription newTagGroupSubscription(
                ProviderContext context,
                String subscriptionName,
                @Nonnull OpcDataMode opcDataMode,
                TagGroupMode tagGroupMode) {

            switch(opcDataMode) {
                case Polled: return new PolledModeSubscription(context, subscriptionName, tagGroupMode);
                case Subscribed: return new SubscribedModeSubscription(context, subscriptionName, tagGroupMode);
                default: throw new RuntimeException("unknown OpcDataMode: " + opcDataMode);
            }
        }

        /**
         * The OPC item is identified by server name and item path. The actor keeps a reference to
         * this group for its logger, settings and subscription names.
         */
        private OpcActor newOpcActor(NodeContext nodeContext, String server, String path) {
            return new OpcActor(nodeContext, this, new BasicServerNodeId(server, path));
        }
        
        /**
         * For example, group "Fast" yields a configuration error reading "Tag Group Invalid,
         * name=Fast".
         */
        private QualityCode invalidTagGroupQuality() {
            return QualityCode.Error_Configuration.derive("Tag Group Invalid, name=" + groupName);
        }

        /**
         * Counts the actors first, then either parks them as orphans with an invalid-group quality
         * or routes them by mode. Driven follows the group lease, Direct sends all to unleased,
         * and Leased splits by each actor's flag, matching the rebuild in onGroupModified.
         */
        private synchronized void bulkSubscribe(List<OpcActor> nodes) {
            nodeCount.addAndGet(nodes.size());
            
            if (!tagGroupValid()) {
                logger.debugf("Subscribed %d orphan nodes. Current count: %d", nodes.size(), nodeCount.get());
                nodes.forEach(node -> node.setQuality(invalidTagGroupQuality()));
                orphans.addAll(nodes);
            }
            else {
                logger.debugf("[%s] Subscribed %d nodes. Current count: %d", tagGroup.getName(), nodes.size(), nodeCount.get());
                
                TagGroupMode mode = tagGroup.getMode();
                if (mode == TagGroupMode.Driven) {
                    if (tagGroup.isGroupLeased()) {
                        leasedSubscription.subscribe(nodes);
                    }
                    else {
                        unleasedSubscription.subscribe(nodes);
                    }
                }
                else if (mode == TagGroupMode.Direct) {
                    unleasedSubscription.subscribe(nodes);
                }
                else {
                    // Assume leased.
                    assert mode == TagGroupMode.Leased;
                    
                    // Multimaps.index groups the actors by each actor's lease flag. get on an
                    // absent key returns an empty list rather than null, so all-leased or
                    // all-unleased input still works.
                    ImmutableListMultimap<Boolean, OpcActor> byLeaseState = Multimaps.index(nodes, actor -> ((OpcActor)actor).isLeased());
                    List<OpcActor> unleased = byLeaseState.get(false);
                    List<OpcActor> leased = byLeaseState.get(true);
                    if (!unleased.isEmpty()) {
                        unleasedSubscription.subscribe(unleased);
                    }
                    if (!leased.isEmpty()) {
                        leasedSubscription.subscribe(leased);
                    }
                }
            }
        }
        
        /**
         * Removes the actors from both subscriptions and from orphans, since the caller does not
         * know where each one currently sits, then lowers the count by the list size.
         */
        private synchronized void bulkUnsubscribe(List<OpcActor> nodes) {
            if (unleasedSubscription != null) {
                unleasedSubscription.unsubscribe(nodes);
            }
            if (leasedSubscription != null) {
                leasedSubscription.unsubscribe(nodes);
            }
            
            orphans.removeAll(nodes);
            
            nodeCount.addAndGet(-1 * nodes.size());
            logger.debugf("[%s] Unsubscribed %d nodes. Current count: %d", tagGroup == null ? "null" : tagGroup.getName(), nodes.size(), nodeCount.get());
        }

        boolean isTrialExpired() {
            return trialExpired;
        }
        
        /**
         * Re-reads the trial state on every license event. On expiry, every actor in the group,
         * orphans included, gets Bad_TrialExpired. When no longer expired, each actor gets back
         * its lastQuality, which setQuality never sets to Bad_TrialExpired.
         */
        @Override
        public synchronized void licenseStateUpdated(LicenseStateUpdateEvent event) {
            LicenseManager licenseManager = getContext().getLicenseManager();
            this.trialExpired = licenseManager.getPlatformLicenseState().isTrialExpired();
            
            if (this.trialExpired) {
                Consumer<OpcActor> expireTrial = actor -> actor.setQuality(QualityCode.Bad_TrialExpired);
                
                orphans.forEach(expireTrial);
                if (leasedSubscription != null) {
                    leasedSubscription.getNodes().forEach(expireTrial);
                }
                if (unleasedSubscription != null) {
                    unleasedSubscription.getNodes().forEach(expireTrial);
                }
            }
            else {
                Consumer<OpcActor> resetTrial = actor -> actor.setQuality(actor.lastQuality.get());
                
                orphans.forEach(resetTrial);
                if (leasedSubscription != null) {
                    leasedSubscription.getNodes().forEach(resetTrial);
                }
                if (unleasedSubscription != null) {
                    unleasedSubscription.getNodes().forEach(resetTrial);
                }
            }
        }
    }
    
    // One OPC item bound to a tag. Values from the subscription arrive through setValue and
    // setQuality, may have their quality overridden for an expired trial or an invalid group, and
    // are stored in lastSubValue and published. Subscription, unsubscription and lease changes go
    // through provider batch operations instead of reaching the group directly.
    protected class OpcActor extends AbstractValueGeneratingActor implements OpcSubscriptionNode, Diagnosable {
        /**
         * Latest value from the subscription, a read-back or a quality change. It starts as
         * INITIAL_VALUE and is the revert target handed over for optimistic writes.
         */
        private final AtomicReference<QualifiedValue> lastSubValue = new AtomicReference<>(QualifiedValue.INITIAL_VALUE.derive());
        /**
         * Quality last reported by the source, never set to Bad_TrialExpired by setQuality. It is
         * used to restore quality once the trial state clears.
         */
        private final AtomicReference<QualityCode> lastQuality = new AtomicReference<>(lastSubValue.get().getQuality());
        private final NodeContext nodeContext;
        private final OpcTagGroup opcTagGroup;
        private final ServerNodeId nodeId;
        private final String batchKey;
        
        OpcActor(NodeContext nodeContext, OpcTagGroup opcTagGroup, ServerNodeId sni) {
            this.nodeContext = nodeContext;
            this.opcTagGroup = opcTagGroup;
            this.nodeId = sni;
            // For example, group key "default_fast" gives "ActorLeaseStateBatch_default_fast".
            // Each group gets its own lease batch within a provider, and that batch is bound to
            // this group.
            this.batchKey = ActorLeaseStateBatch.ID + "_" + opcTagGroup.groupKey;
        }
        
        @Override
        protected LoggerEx getLogger() {
            return opcTagGroup.logger;
        }
        
        @Override
        public ActorClassification actorClassification() {
            return ActorClassification.VALUE;
        }
        
        /**
         * The group definition supplies this actor's subscription settings. It is empty when the
         * group has none.
         */
        public PropertySet getProperties() {
            return opcTagGroup.tagGroup == null ? PropertySet.EMPTY : opcTagGroup.tagGroup;
        }
        
        /**
         * Queues the actor into the provider's shared subscription batch instead of subscribing
         * directly, then publishes the last known value at once (INITIAL_VALUE on first use).
         */
        @Override
        public void initialize(NodeContext context, PropertySet config) {
            opcTagGroup.logger.tracef("[%s] Activating opc actor: nodeId=%s, taggroup=%s", context.getId(), getNodeSubscriptionDefinition().getServerNodeId(), opcTagGroup.groupKey);
            
            // The batch is looked up under OpcSubscriptionBatch.ID, and the supplier builds it
            // when the batch context needs one.
            OpcSubscriptionBatch batch = (OpcSubscriptionBatch)context.getProviderContext()
                    .getBatchContext().
                    getBatchOperation(OpcSubscriptionBatch.ID, () -> new OpcSubscriptionBatch());
            
            batch.subscribe(opcTagGroup.groupKey, this);
            fireValueChange(lastSubValue.get());
        }
        
        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
            opcTagGroup.logger.tracef("Deactivating opc actor: nodeId=%s, taggroup=%s",
                    getNodeSubscriptionDefinition().getServerNodeId(),
                    opcTagGroup.groupKey);

            // Publishes STALE before queuing the unsubscribe. The tag shows stale at once, while
            // removal from the subscription happens when the batch executes.
            fireValueChange(QualifiedValue.STALE.derive());
            
            OpcSubscriptionBatch batch = (OpcSubscriptionBatch)context.getProviderContext()
                    .getBatchContext().
                    getBatchOperation(OpcSubscriptionBatch.ID, () -> new OpcSubscriptionBatch());
            
            batch.unsubscribe(opcTagGroup.groupKey, this);
        }
        
        /**
         * Lease changes are collected per group and applied in bulk by ActorLeaseStateBatch.
         * Within one pending batch, the latest call for an actor wins.
         */
        @Override
        public void setLeased(boolean leased) {
            ActorLeaseStateBatch batch = (ActorLeaseStateBatch)nodeContext.getProviderContext()
                    .getBatchContext().
                    getBatchOperation(batchKey, () -> new ActorLeaseStateBatch(opcTagGroup));
            batch.setLeaseState(this, leased);
        }
        
        /**
         * Current lease flag from the node context. It is read at subscribe time to pick a
         * subscription and when naming the actor's subscription.
         */
        boolean isLeased() {
            return nodeContext.isLeased();
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // Reconfigure in place only if this is still an OPC actor and none of the
            // server, item path or tag group properties changed.
            return OpcActorFactory.this.isApplicable(config) && !PropertyUtils.anyModified(config, RELEVANT_PROPS);
        }
        
        /**
         * Builds the value to send, queues it in a per-server write batch, and, when optimistic
         * writes are on, publishes the expected value before the server answers. The future
         * completes when the batch executes, or at once for an unsupported sub-index, in which
         * case nothing is queued. The method always returns WRITE_HANDLED_SENTINEL.
         */
        @Override
        public Object processWrite(NodeContext context, final CompletableFuture<QualityCode> cf, SecurityContext security, Object value, Optional<SubIndex> subIndex) {
            Object writeVal = null;
            QualifiedValue lastArrayQv = null;
            ArrayIndex ai = null;
            QualifiedValue qv = null;
            
            if (subIndex.isPresent()) {
                // Writes to sub-indexes where possible
                qv = getLastPublishedValue();
                
                SubIndex si = subIndex.get();
                if (si instanceof ArrayIndex) {
                    ai = (ArrayIndex)si;
                    lastArrayQv = qv;

                    // For an array element, the new value is wrapped in a one-element array of the
                    // current value's component type, and the row travels separately as an index
                    // range. For example, writing 5 to row 3 of an Integer[] sends Integer[]{5}
                    // with range "3".
                    Object currentValue = qv.getValue();
                    Object valueToWrite = BasicQualifiedValue.unwrap(value);
                    Object valueAsArray = Array.newInstance(currentValue.getClass().getComponentType(), 1);
                    Array.set(valueAsArray, 0, valueToWrite);
                    qv = BasicQualifiedValue.fromObject(valueAsArray);
                    writeVal = qv.getValue();
                } else if (si instanceof DocumentIndex) {
                    // Document indexes get no special handling.
                } else {
                    // Any other sub-index type completes the future with a type-conversion error,
                    // which skips the write below.
                    cf.complete(QualityCode.Error_TypeConversion.derive("Unknown sub index type."));
                }
            } else {
                // No sub index: write the whole value
                qv = BasicQualifiedValue.fromObject(value);
                writeVal = qv.getValue();
            }
            
            // Skipped when the future already holds a result.
            if (!cf.isDone()) {
                // get the write batch
                String writeBatchId = OpcWriteBatch.ID + "/" + nodeId.getServerName();
                // One write batch per server, for example "OpcWriteBatch/Srv". The ID sits in the
                // logging MDC only while the request is queued and is removed in finally, even if
                // queuing throws.
                try {
                    MDC.put("writeBatchId", writeBatchId);
                    OpcWriteBatch batch = (OpcWriteBatch)context.getProviderContext().getBatchContext().getBatchOperation(writeBatchId, OpcWriteBatch::new);
                    // accumulate the write requests in this batch
                    batch.write(nodeId, writeVal, cf, Optional.ofNullable(ai), opcTagGroup.isReadAfterWrite() ? this : null);
                } finally {
                    MDC.remove("writeBatchId");
                }
                
                // The optimistic value is the whole written value, or, for an array element, a
                // copy of the last published array with that row replaced. If the copy comes back
                // with bad quality, no optimistic value is published.
                int optWrTO = opcTagGroup.getOptimisticWriteTimeout();
                if (optWrTO > 0) {
                    QualifiedValue optimisticValue = qv;
                    if (lastArrayQv != null && ai != null) {
                        QualifiedValue arryClone = TagUtilities.cloneAndSetArrayValue(lastArrayQv, value, ai.getRow());
                        if (!arryClone.getQuality().isGood()) {
                            getLogger().debugf("Cannot process optimistic write. Result: %s", arryClone.getQuality());
                            optimisticValue = null;
                        } else {
                            optimisticValue = arryClone;
                        }
                    }

                    // An expired trial turns the optimistic value into the sent value with
                    // Bad_TrialExpired quality and qv's timestamp.
                    if (opcTagGroup.isTrialExpired()) {
                        optimisticValue = new BasicQualifiedValue(writeVal, QualityCode.Bad_TrialExpired, qv.getTimestamp());
                    }
                    
                    // lastSubValue as read before this write is handed over as the revert value,
                    // along with the tag path, data type and timeout.
                    if (optimisticValue != null) {
                        // Revert through the fallback if the optimistic value times out
                        optimisticWrites.registerWrite(nodeContext.getPath(),
                                nodeContext.getPropertyModel().getOrDefault(WellKnownTagProps.DataType),
                                lastSubValue.get(), optimisticValue, optWrTO, this::fallback);
            
                        fireValueChange(optimisticValue);
                    }
                }
            }
            
            return WRITE_HANDLED_SENTINEL;
        }
        
        /**
         * Publishes the reverted value without changing lastSubValue, which already holds the
         * latest value from the source.
         */
        protected void fallback(QualifiedValue value) {
            opcTagGroup.logger.debugf("Reverting value due to optimistic write timeout. Tag=%s", nodeContext.getPath());
            fireValueChange(value);
        }
        
        /**
         * A setter for incoming values from OPC.
         */
        public synchronized void setValue(QualifiedValue value) {
            SUBSCRIPTION_LOGGER.tracef("[%s] Value change=%s, nodeid=%s", nodeContext.getPath(), value, nodeId);
            // Records the source quality before any override, so it can be restored later.
            lastQuality.set(value.getQuality());

            // An expired trial takes precedence over an invalid group. Either one replaces only
            // the quality; the value is kept.
            if (opcTagGroup.isTrialExpired()) {
                value = new BasicQualifiedValue(value.getValue(), QualityCode.Bad_TrialExpired);
            } else if (!opcTagGroup.tagGroupValid()) {
                value = new BasicQualifiedValue(value.getValue(), opcTagGroup.invalidTagGroupQuality());
            }

            lastSubValue.set(value);
            fireValueChange(value);
            
            // Passes the stored value to the optimistic-write manager only while optimistic writes
            // are enabled for the group.
            if (opcTagGroup.getOptimisticWriteTimeout() > 0) {
                optimisticWrites.update(nodeContext.getPath(), value);
            }
        }
        
        /**
         * Applies a read-back value only when its timestamp is later than the last value's, so a
         * read that lost the race with a subscription update does not overwrite it. For example, a
         * read stamped t=3 s against a last value at t=5 s is dropped, and so is a read when
         * either timestamp is null.
         */
        synchronized void setReadAfterWriteValue(QualifiedValue value) {
            QualifiedValue lastValue = lastSubValue.get();
            if (lastValue == null) {
                setValue(value);
                return;
            }
            
            Date timestamp = value.getTimestamp();
            Date lastTimestamp = lastValue.getTimestamp();
            if (timestamp != null && lastTimestamp != null && timestamp.after(lastTimestamp)) {
                setValue(value);
            }
        }
        
        @Override
        public synchronized void setQuality(QualityCode quality) {
            SUBSCRIPTION_LOGGER.debugf("[%s] Quality received=%s, nodeid=%s", nodeContext.getPath(), quality, nodeId);
            QualifiedValue lastValue = lastSubValue.get();

            if (quality.isNot(QualityCode.Bad_TrialExpired)) {
                lastQuality.set(quality);
            }

            if (opcTagGroup.isTrialExpired()) {
                quality = QualityCode.Bad_TrialExpired;
            }

            QualifiedValue nextValue = new BasicQualifiedValue(
                    lastValue == null ? null : lastValue.getValue(),
                    quality,
                    lastValue == null ? new Date() : lastValue.getTimestamp());
            
            lastSubValue.set(nextValue);
            fireValueChange(nextValue);
        }
        
        public QualifiedValue getLastSubscriptionValue() {
            return lastSubValue.get();
        }
        
        public ServerNodeId getServerNodeId() {
            return nodeId;
        }

        /**
         * For example, group key "default_fast" gives "tag-group-default_fast-leased" or
         * "tag-group-default_fast-unleased", depending on the actor's current lease flag.
         */
        public String getSubscriptionName() {
            // Group subscription name with a suffix for the actor's lease state
            String subscriptionName = opcTagGroup.subscriptionName;
            return isLeased() ? subscriptionName + "-leased" : subscriptionName + "-unleased";
        }
        
        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            DiagnosticsSample opc = sample.getSubSample("OPC");
            
            String serverName = nodeId.getServerName();
            // Reports an error when no OPC connection with the item's server name exists.
            OpcConnection connection = nodeContext.getProviderContext().getGatewayContext().getOpcManager().getConnection(serverName);
            if (connection != null) {
                opc.addMessage("Server Name", serverName, DiagnosticsSample.DiagnosticLevel.INFO);
            } else {
                opc.addMessage("Server Name", String.format("Server \"%s\" does not exist.", serverName), DiagnosticsSample.DiagnosticLevel.ERROR);
            }

            opc.addMessage("Subscription Name", getSubscriptionName(), DiagnosticsSample.DiagnosticLevel.INFO);

            // Attempt to sample the last subscription value, but type-check the value in case
            // it was set externally or modified without going through the setValue() method.
            QualifiedValue lastQV = getLastSubscriptionValue();
            if (lastQV != null && lastQV.getValue() != null && !(lastQV.getValue() instanceof Serializable)) {
                lastQV = new BasicQualifiedValue(null, QualityCode.Error_TypeConversion.derive("Illegal non-serializable value"));
            }
            opc.addValue("Last Subscription Value", lastQV);

            opcTagGroup.sampleDiagnostics(opc);
        }

        /**
         * Builds a new definition on every call. It names the base group subscription, without any
         * lease suffix.
         */
        public NodeSubscriptionDefinition getNodeSubscriptionDefinition() {
            return new NodeSubscriptionDefinition() {
                @Override
                public ServerNodeId getServerNodeId() {
                    return nodeId;
                }

                public String getSubscriptionName() {
                    return opcTagGroup.subscriptionName;
                }
            };
        }
        
        @Override
        public String toString() {
            return String.format("OpcActor[%s]", nodeId); 
        }
    }

    /**
     * A batch operation that handles subscription and unsubscription operations for opc nodes.
     * This is a bulk operation to avoid the overhead of having one opc call per node.
     */
    private class OpcSubscriptionBatch extends AbstractBatchOperation {
        /**
         * The batch is shared per provider batch context. Queued nodes are grouped by group key,
         * so one execute serves every group.
         */
        public static final String ID = "opc";

        /**
         * Replaced rather than cleared in execute, so the queued work can be handed out without
         * holding the lock.
         */
        private ListMultimap<String, OpcActor> nodesToSubscribe = ArrayListMultimap.create();
        private ListMultimap<String, OpcActor> nodesToUnsubscribe = ArrayListMultimap.create();

        @Override
        public boolean shouldSchedule() {
            synchronized (this) {
                return !nodesToSubscribe.isEmpty() || !nodesToUnsubscribe.isEmpty();
            }
        }

        /**
         * requestExecution is called outside the lock, after the node is queued.
         */
        public void subscribe(String groupKey, OpcActor node) {
            synchronized (this) {
                nodesToSubscribe.put(groupKey, node);
            }
            requestExecution();
        }

        public void unsubscribe(String groupKey, OpcActor node) {
            synchronized (this) {
                nodesToUnsubscribe.put(groupKey, node);
            }
            requestExecution();
        }

        @Override
        public void execute(ProviderContext context) {
            ListMultimap<String, OpcActor> nodesToSubscribeCopy = null;
            ListMultimap<String, OpcActor> nodesToUnsubscribeCopy = null;

            // copy and clear the subscribe and unsubscribe nodes
            synchronized (this) {
                if (!nodesToSubscribe.isEmpty()) {
                    nodesToSubscribeCopy = nodesToSubscribe;
                    nodesToSubscribe = ArrayListMultimap.create();
                }
                if (!nodesToUnsubscribe.isEmpty()) {
                    nodesToUnsubscribeCopy = nodesToUnsubscribe;
                    nodesToUnsubscribe = ArrayListMultimap.create();
                }
            }

            // Subscriptions are applied before unsubscriptions. An actor initialized and then
            // destroyed within one cycle is therefore subscribed first and then removed.
            if (nodesToSubscribeCopy != null) {
                for (String key : nodesToSubscribeCopy.keySet()) {
                    internalSubscribe(key, nodesToSubscribeCopy.get(key));
                }
            }
            if (nodesToUnsubscribeCopy != null) {
                for (String key : nodesToUnsubscribeCopy.keySet()) {
                    internalUnsubscribe(key, nodesToUnsubscribeCopy.get(key));
                }
            }
        }
    }
    
    /**
     * A batch operation for setting the lease state of multiple actors.
     */
    private static class ActorLeaseStateBatch extends AbstractBatchOperation {
        /**
         * Prefix of the batch key; each actor appends its group key to it.
         */
        public static final String ID = ActorLeaseStateBatch.class.getSimpleName();
        
        /**
         * Identity sets: setLeaseState keeps each actor in at most one of the two, so the latest
         * requested state per actor is the one applied.
         */
        private final Set<OpcActor> leasedActors = Sets.newIdentityHashSet();
        private final Set<OpcActor> unleasedActors = Sets.newIdentityHashSet();
        private final OpcTagGroup opcTagGroup;
        
        ActorLeaseStateBatch(OpcTagGroup opcTagGroup) {
            this.opcTagGroup = opcTagGroup;
        }
        
        @Override
        public boolean shouldSchedule() {
            synchronized (this) {
                return !leasedActors.isEmpty() || !unleasedActors.isEmpty();
            }
        }

        public void setLeaseState(OpcActor actor, boolean leased) {
            synchronized (this) {
                if (leased) {
                    leasedActors.add(actor);
                    unleasedActors.remove(actor);
                }
                else {
                    unleasedActors.add(actor);
                    leasedActors.remove(actor);
                }
                LEASE_LOGGER.tracef("Actor '%s' setLeased=%s", actor, leased);
            }

            requestExecution();
        }
        
        @Override
        public void execute(ProviderContext context) {
            List<OpcActor> leasedActorsCopy = null;
            List<OpcActor> unleasedActorsCopy = null;

            // copy and clear the pending lease changes
            synchronized (this) {
                if (!leasedActors.isEmpty()) {
                    // Copies are taken under the lock so the group can be updated without holding
                    // it, while new lease changes keep queuing.
                    leasedActorsCopy = Lists.newArrayList(leasedActors);
                    leasedActors.clear();
                }
                if (!unleasedActors.isEmpty()) {
                    unleasedActorsCopy = Lists.newArrayList(unleasedActors);
                    unleasedActors.clear();
                }
                
                LEASE_LOGGER.debugf("Executing leased changes. Leased: %s, unleased: %s", 
                        leasedActorsCopy == null ? 0 : leasedActorsCopy.size(),
                        unleasedActorsCopy == null ? 0 : unleasedActorsCopy.size());
                LEASE_LOGGER.tracef("Executing leased changes. Leased: %s, unleased: %s", leasedActorsCopy, unleasedActorsCopy);
            }

            // Leased actors are applied before unleased ones. The group then drops any actor that
            // is no longer subscribed.
            if (leasedActorsCopy != null) {
                opcTagGroup.setLeaseState(leasedActorsCopy, true);
            }
            if (unleasedActorsCopy != null) {
                opcTagGroup.setLeaseState(unleasedActorsCopy, false);
            }
        }
    }

    // Collects write requests for one server and sends them in a single OPC manager call,
    // completing each caller's future with its own result. It then reads back the nodes of actors
    // that asked for read-after-write.
    private static class OpcWriteBatch extends AbstractBatchOperation {

        public static final String ID = OpcWriteBatch.class.getSimpleName();

        private final LoggerEx logger = LoggerEx.newBuilder().build("Tags.Opc.Writes");
        /**
         * Both lists are swapped for fresh ones in execute. Actors in readAfterWrite are read back
         * in queue order.
         */
        private List<OPCWriteRequest> writes = new ArrayList<>();
        private List<OpcActor> readAfterWrite = new ArrayList<>();

        public OpcWriteBatch() {
        }

        @Override
        public boolean shouldSchedule() {
            synchronized (this) {
                return !writes.isEmpty() || !readAfterWrite.isEmpty();
            }
        }

        public void write(ServerNodeId nodeId, Object value, CompletableFuture<QualityCode> cf, Optional<ArrayIndex> arrayIndex, OpcActor readAfterWriteActor) {
            // The array row index is passed on as a generic index range, which is always
            // treated as an array index here.
            IndexRange indexRange = null;
            if (arrayIndex.isPresent()) {
                // For example, row 3 becomes an IndexRange of "3" with no second part.
                indexRange = new IndexRange(Integer.toString(arrayIndex.get().getRow()), null);
            }

            synchronized (this) {
                writes.add(new WriteRequest(nodeId, value, cf, indexRange));
                if (readAfterWriteActor != null) {
                    readAfterWrite.add(readAfterWriteActor);
                }

                logger.debugf("Write added, nodeId=%s, writes size=%s, read-after-writes size=%s", nodeId, writes.size(), readAfterWrite.size());
            }
            requestExecution();
            logger.debugf("Execution requested");
        }
        
        /**
         * Same as the other write, for a request that already carries its node, value, future and
         * range.
         */
        public void write(WriteRequest wr, OpcActor readAfterWriteActor) {
            synchronized (this) {
                writes.add(wr);
                if (readAfterWriteActor != null) {
                    readAfterWrite.add(readAfterWriteActor);
                }

                logger.debugf("Write added, nodeId=%s, writes size=%s, read-after-writes size=%s", wr.getNodeId(), writes.size(), readAfterWrite.size());
            }
            requestExecution();
            logger.debugf("Execution requested");
        }

        @Override
        public void execute(ProviderContext context) {
            List<OPCWriteRequest> writesCopy;
            List<OpcActor> readAfterWriteCopy;
            
            // Swaps the lists under the lock, so new writes can queue while this batch talks to
            // the server.
            synchronized (this) {
                writesCopy = writes;
                writes = Lists.newArrayList();
                readAfterWriteCopy = readAfterWrite;
                readAfterWrite = Lists.newArrayList();
            }

            logger.debugf("Executing, writes size=%s, read-after-writes size=%s", writesCopy.size(), readAfterWriteCopy.size());
            long executionStartNanos = System.nanoTime();

            try {
                // write all collected values at once
                List<QualityCode> res = context.getGatewayContext().getOpcManager().write(writesCopy);
                for (int i = 0; i < res.size(); i++) {
                    ((WriteRequest)writesCopy.get(i)).cf.complete(res.get(i));
                }
                
                if (!readAfterWriteCopy.isEmpty()) {
                    // Read-back happens only after all writes return, and each read value is
                    // matched to its actor by position, then applied only if it is newer.
                    List<ServerNodeId> ids = readAfterWriteCopy.stream().map(a -> a.nodeId).collect(Collectors.toList());
                    List<QualifiedValue> values = context.getGatewayContext().getOpcManager().read(ids);
                    
                    for (int i = 0; i < values.size(); i++) {
                        OpcActor opcActor = readAfterWriteCopy.get(i);
                        opcActor.setReadAfterWriteValue(values.get(i));
                    }
                }
            } catch (Exception e) {
                // Any exception, from the write or the read-back, fails every future in this
                // batch. Futures already completed with a result keep it, because
                // completeExceptionally does not change a completed CompletableFuture.
                logger.error("Unexpected error writing to OPC", e);
                for (OPCWriteRequest wr : writesCopy) {
                    ((WriteRequest)wr).cf.completeExceptionally(e);
                }
            } finally {
                // Elapsed time is logged whether the batch succeeded or failed.
                long executionDurationNanos = System.nanoTime() - executionStartNanos;
                logger.debugf("Execution finished, took %sms", TimeUnit.MILLISECONDS.convert(executionDurationNanos, TimeUnit.NANOSECONDS));
            }
        }
    }

    // Adds the caller's future to the basic request so the result can be delivered after the
    // batched write. execute casts every queued request to this type.
    private static class WriteRequest extends BasicWriteRequest {
        protected final CompletableFuture<QualityCode> cf;
        
        public WriteRequest(ServerNodeId node, Object value, CompletableFuture<QualityCode> cf, IndexRange indexRange) {
            super(node, value, indexRange);
            this.cf = cf;
        }
    }
}
