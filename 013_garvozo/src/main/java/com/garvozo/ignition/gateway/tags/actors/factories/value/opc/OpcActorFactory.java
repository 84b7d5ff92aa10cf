/*
 * Creates tag value actors that read and write OPC items, and gathers them into one OpcTagGroup
 * per provider and tag group name; each group owns a leased and an unleased subscription. Actor
 * activation, deactivation and lease changes are queued in provider batch operations
 * (OpcSubscriptionBatch, ActorLeaseStateBatch), which later call back into the group to place
 * actors in a subscription. Writes are queued in OpcWriteBatch, which sends them to the OPC
 * manager in one call and can read the values back. Groups follow tag group validity, licence
 * trial expiry and redundancy activity, and push the resulting qualities to their actors. Actors
 * that have no usable group wait in the group's orphan list. Compound updates to the shared group
 * map lock on the map, and each group locks on itself while it changes its subscriptions.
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
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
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
import com.garvozo.ignition.gateway.opc.OpcConnectionExtensionPoint;
import com.garvozo.ignition.gateway.opc.OpcConnectionManager;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.slf4j.MDC;

/**
 * Registered under the value source id "opc". It listens for redundancy state so that every group
 * can turn its subscriptions on when the node is warm and off when it is not.
 */
public class OpcActorFactory extends AbstractTagTypeValueActorFactory implements RedundancyStateListener {

    /**
     * Sub-logger for queuing and applying actor lease changes in ActorLeaseStateBatch.
     */
    private static final LoggerEx LEASE_LOGGER =
        TagLoggers.EXEC_ACTORS.createSubLogger("opc").createSubLogger("leasing");
    /**
     * Sub-logger for each value and quality that an actor receives from its subscription.
     */
    private static final LoggerEx SUBSCRIPTION_LOGGER =
        TagLoggers.EXEC_ACTORS.createSubLogger("opc")
                              .createSubLogger("subscription");

    /**
     * Key properties of an OPC actor. A change to any of them makes attemptConfiguration refuse to
     * reconfigure an existing actor in place.
     */
    private static final Set<Property<?>> RELEVANT_PROPS = Sets.newHashSet(
        OpcTagTypeProperties.OPCServer,
        OpcTagTypeProperties.OPCItemPath,
        WellKnownTagProps.TagGroup
    );

    /**
     * Keyed by the lowercase "provider_group" string from getGroupKey. The synchronized wrapper
     * only guards single calls, so check-then-put and iteration also lock on the map itself.
     */
    private final Map<String, OpcTagGroup> opcTagGroups = Collections.synchronizedMap(new HashMap<String, OpcTagGroup>());
    /**
     * Shared by all groups and actors. Entries are keyed by tag path, registered in processWrite
     * and updated in setValue when a subscription value arrives.
     */
    private final OptimisticWriteManagerImpl optimisticWrites = new OptimisticWriteManagerImpl();

    private final GatewayContext context;

    public OpcActorFactory(GatewayContext context) {
        super("opc");
        this.context = context;
        // The factory listens for redundancy changes for its whole life; shutdown removes the
        // listener.
        this.context.getRedundancyManager().addRedundancyStateListener(this);

    }

    /**
     * Builds a "server/path" display string from the two possibly bound properties and gives it
     * the worse of their qualities. For example, server "S1" with good quality and path "Item1"
     * with bad quality give "S1/Item1" with the bad quality.
     */
    public QualifiedValue getBrowseValue(PropertySet config) {
        QualifiedValue svr = PropertyUtils.getPotentiallyBoundDisplayValue(config, OpcTagTypeProperties.OPCServer);
        QualifiedValue path = PropertyUtils.getPotentiallyBoundDisplayValue(config, OpcTagTypeProperties.OPCItemPath);

        return new BasicQualifiedValue(
            String.format("%s/%s", svr.getValue(), path.getValue()),
            QualityCode.worstOf(svr.getQuality(), path.getQuality())
        );
    }

    /**
     * Shuts down each group's subscriptions, orphans and licence listener, then stops listening
     * for redundancy changes.
     */
    @Override
    public void shutdown() {
        opcTagGroups.values().forEach(OpcTagGroup::shutdown);
        context.getRedundancyManager().removeRedundancyStateListener(this);
    }


    @Override
    public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
    }

    /**
     * Holds the map lock so that no group is added while the loop runs. A warm activity level
     * enables both subscriptions of every group; any other level disables them.
     */
    @Override
    public void redundancyStateChanged(RedundancyState newState) {
        synchronized (opcTagGroups) {
            opcTagGroups.values().forEach(g -> g.setRedundancyWarm(newState.getActivityLevel().isWarm()));
        }
    }

    /**
     * Adds the server, item path and tag group properties to the key set used by the base factory.
     */
    @Override
    protected void configureKeyProperties(Set<Property<?>> properties) {
        properties.addAll(RELEVANT_PROPS);
    }

    /**
     * Describes OPC tags in the configuration model. The value source is restricted to "opc", and
     * the OPC properties are shown only for that source. Each connection type's extra tag
     * properties are classified by the type id. Each configured connection name is classified with
     * its type, so the model can tell which extra properties apply to the chosen server.
     */
    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        model.registerAllowedValues(WellKnownTagProps.ValueSource, List.of("opc"));

        model.addDependantProperties(WellKnownTagProps.ValueSource, "opc", OpcTagTypeProperties.values());

        // Types of OPC property configurations
        List<OpcConnectionExtensionPoint<?>> types = getContext().getOpcManager().getExtensionPointCollection().getTypes();
        // Extension points without tag extension properties return an empty Optional and add
        // nothing.
        for (OpcConnectionExtensionPoint<?> type : types) {
            type.getTagExtensionProperties()
                .ifPresent(properties -> model.addClassifiedProperties(
                    type.typeId(),
                    OpcTagTypeProperties.OPCServer,
                    properties
                ));
        }

        // OPC connections mapped as the "classification" of the OPCServer property
        List<OpcConnectionManager.ConfiguredConnection> connections  = getContext().getOpcManager().getConnections();
        // Maps each connection name to its connection type id, the same id used to classify the
        // extension properties above.
        for (OpcConnectionManager.ConfiguredConnection connection : connections) {
            String type = connection.resource().config().type();
            model.addClassifiedValue(connection.resource().name(), OpcTagTypeProperties.OPCServer, type);
        }

        // The allowed server list is reset before it is registered, so it is rebuilt from the
        // connections configured now.
        model.setAllowedValues(OpcTagTypeProperties.OPCServer, null);
        model.registerAllowedValues(OpcTagTypeProperties.OPCServer, connections.stream().map(conn -> conn.resource().name()).toList());
    }

    /**
     * Adds, for each connection type that supplies them, tag group properties classified under the
     * TagGroup property.
     */
    @Override
    public void configureTagGroupModel(MutableConfigurationPropertyModel model) {
        super.configureTagGroupModel(model);
        List<OpcConnectionExtensionPoint<?>> types = getContext().getOpcManager().getExtensionPointCollection().getTypes();
        for (OpcConnectionExtensionPoint<?> type : types) {
            type.getTagGroupExtensionProperties()
                .ifPresent(properties -> model.addClassifiedProperties(
                    type.typeId(),
                    WellKnownTagProps.TagGroup,
                    properties));
        }

    }

    /**
     * Lowercases the key, so groups whose names differ only in case share one OpcTagGroup.
     * Provider "Default" and group "Fast" give "default_fast".
     */
    private String getGroupKey(ProviderContext ctx, String groupName) {
        return String.format("%s_%s", ctx.getName(), groupName).toLowerCase();
    }

    /**
     * Look-up and creation happen under the map lock, so concurrent calls for the same key get a
     * single group, and that group registers as a tag group listener only once.
     */
    private OpcActorFactory.OpcTagGroup getOrCreateGroup(ProviderContext providerContext, String groupName) {
        synchronized (opcTagGroups) {
            String groupKey = getGroupKey(providerContext, groupName);
            OpcTagGroup opcTagGroup = opcTagGroups.get(groupKey);
            if (opcTagGroup == null) {
                opcTagGroup = new OpcTagGroup(
                    providerContext.getGatewayContext(),
                    groupKey,
                    groupName
                );

                opcTagGroups.put(groupKey, opcTagGroup);

                // If the provider already knows the tag group, its config is applied at once so
                // the subscriptions exist before any actor arrives. Otherwise the group waits for
                // onGroupModified, and its actors stay orphaned until then.
                var tagGroup = providerContext.getTagGroupManager().addListener(groupName, opcTagGroup);
                if (tagGroup != null) {
                    opcTagGroup.onGroupModified(tagGroup);
                }
            }

            return opcTagGroup;
        }
    }

    /**
     * Returns an ErrorValueActor with a configuration error when the server, path or tag group is
     * blank. Otherwise it returns an actor bound to its group. The actor is not subscribed yet;
     * that is queued later in initialize.
     */
    public TagActor create(NodeContext context, PropertySet config) {
        String server = config.getOrDefault(OpcTagTypeProperties.OPCServer);
        String path = config.getOrDefault(OpcTagTypeProperties.OPCItemPath);
        String tagGroup = config.getOrDefault(WellKnownTagProps.TagGroup);

        if (StringUtils.isBlank(server) || StringUtils.isBlank(path) || StringUtils.isBlank(tagGroup)) {
            return new ErrorValueActor(QualifiedValue.CONFIG_ERROR.derive());
        }
        else {
            // Reads the provider from the node context, so the same tag group name in two
            // providers gives two separate groups.
            OpcTagGroup group = getOrCreateGroup(context.getProviderContext(), tagGroup);
            return group.newOpcActor(context, server, path);
        }
    }

    /**
     * Called from OpcSubscriptionBatch.execute. Nodes for a key with no group in the map are
     * dropped without notice.
     */
    private void internalSubscribe(String groupKey, List<OpcActor> nodes) {
        OpcTagGroup group = opcTagGroups.get(groupKey);
        if (group != null) {
            group.bulkSubscribe(nodes);
        }
    }

    /**
     * Same look-up as internalSubscribe. A missing group means there is nothing to remove the
     * nodes from.
     */
    private void internalUnsubscribe(String groupKey, List<OpcActor> nodes) {
        OpcTagGroup group = opcTagGroups.get(groupKey);
        if (group != null) {
            group.bulkUnsubscribe(nodes);
        }
    }

    /**
     * Per-provider runtime state for one tag group. The leased subscription runs at the group's
     * leased rate and the unleased one at its normal rate. Actors move between them according to
     * the group mode and lease state. Methods that change subscriptions or orphans are
     * synchronized on the group.
     */
    protected class OpcTagGroup implements TagGroupListener, Diagnosable, LicenseStateUpdateListener {
        private final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.actors.opc.group");
        /**
         * Adds the size of each bulkSubscribe and subtracts the size of each bulkUnsubscribe. It
         * is only logged.
         */
        private final AtomicInteger nodeCount = new AtomicInteger();
        /**
         * Null until the first onGroupModified and again after deletion or shutdown. It is
         * volatile because actors read it without the group lock.
         */
        private volatile TagGroup tagGroup;

        /**
         * Both subscriptions are replaced together in onGroupModified and cleared in
         * onGroupDeleted and shutdown. They are volatile for lock-free reads from actors and from
         * requestEvaluation.
         */
        private volatile TagGroupSubscription leasedSubscription;
        private volatile TagGroupSubscription unleasedSubscription;
        /**
         * Nodes that exist outside the scope of {@link #unleasedSubscription} and
         * {@link #leasedSubscription} since they are either awaiting the tagGroup to be
         * created OR they are awaiting the tagGroup to be valid again (became invalid
         * due to config issues, for example).
         */
        private final List<OpcActor> orphans = Lists.newArrayList();
        private final String subscriptionName;
        private final String groupName;
        private final GatewayContext context;
        private final String groupKey;
        /**
         * Set only from licence events and read by actors on every value, quality and write.
         */
        private boolean trialExpired;
        /**
         * Validity of the last config applied, unlike tagGroupValid(), which checks the current
         * object. onGroupModified compares the two to spot an invalid-to-valid change.
         */
        private boolean tagGroupValid;


        OpcTagGroup(GatewayContext context, String groupKey, String groupName) {
            this.context = context;
            this.groupKey = groupKey;
            // Base name for both subscriptions; key "default_fast" gives "tag-group-default_fast".
            // The leased subscription adds "-leased", or "-driven" in Driven mode.
            this.subscriptionName = String.format("tag-group-%s", groupKey);
            this.groupName = groupName;

            // Each group listens for licence changes until shutdown removes it.
            getContext().getLicenseManager().addLicenseStateUpdateListener(this);
        }

        /**
         * Live check against the current tag group object. It is false while no group is known.
         */
        public boolean tagGroupValid() {
            return tagGroup != null && tagGroup.isValid();
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            sample.addMessage("Valid Tag Group?", Boolean.toString(tagGroupValid()), tagGroupValid() ? DiagnosticsSample.DiagnosticLevel.INFO : DiagnosticsSample.DiagnosticLevel.ERROR);

            if (!orphans.isEmpty())
                sample.addError("Orphaned tag count", orphans.size());
        }

        /**
         * Holds the group lock so a rebuild in onGroupModified cannot swap the subscriptions
         * during the call.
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
         * Clears all state and orphans. The orphaned actors are no longer tracked by this group.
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
         * Zero means optimistic writes are off. With OptimisticWrites true and no timeout set, the
         * result is 60000 ms.
         */
        public int getOptimisticWriteTimeout() {
            return (tagGroup == null || !tagGroup.getNonNull(OpcTagGroupProperties.OptimisticWrites, false))
                ? 0
                : tagGroup.getNonNull(OpcTagGroupProperties.OptimisticWriteTimeoutMS, 60000);
        }

        /**
         * False while no tag group is known. When true, processWrite has each write read its value
         * back.
         */
        public boolean isReadAfterWrite() {
            return tagGroup != null && tagGroup.getNonNull(OpcTagGroupProperties.ReadAfterWrite, false);
        }

        /**
         * Runs a polled pass on both subscriptions. Each call has its own try, so a failure in the
         * leased one does not skip the unleased one.
         */
        @Override
        public void requestEvaluation(TagGroup group) {
            logger.tracef("[%s] Running polled group execution", group.getName());
            try {
                leasedSubscription.polledExecute();
            }
            catch (Exception e) {
                logger.errorf("[%s] Error executing polled tag group.", group.getName(), e);
            }

            try {
                unleasedSubscription.polledExecute();
            }
            catch (Exception e) {
                logger.errorf("[%s] Error executing polled tag group.", group.getName(), e);
            }
        }

        /**
         * Moves every subscribed actor into orphans, shuts down both subscriptions and marks the
         * orphans with the invalid-group quality. Because tagGroup is then null, a later
         * onGroupModified treats the group as new and resubscribes them.
         */
        @Override
        public void onGroupDeleted(TagGroup group) {
            if (group != null) {
                getLogger().debugf("[%s] Tag group deleted.", group.getName());
                synchronized (this) {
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
                    // Applies to every orphan, including those orphaned before the deletion.
                    orphans.forEach(actor -> actor.setQuality(invalidTagGroupQuality()));
                }
            }
            // Runs even when a null group is passed, so the next valid config counts as a change
            // to valid.
            tagGroupValid = false;
        }

        /**
         * True if either current subscription holds the node. Orphans are not counted.
         */
        private boolean containsNode(OpcActor node) {
            return ((leasedSubscription != null && leasedSubscription.contains(node))
                || (unleasedSubscription != null && unleasedSubscription.contains(node)));
        }

        /** modifies the set of leased nodes and the set of unleased nodes */
        protected synchronized void setLeaseState(List<OpcActor> actorNodes, boolean leased) {
            // Keeps only actors that are now in a subscription, so orphans and actors already
            // unsubscribed are ignored. Only Leased mode reacts, because Direct and Driven modes
            // place nodes by group settings rather than per actor. Each move subscribes the nodes
            // to the target subscription before removing them from the other one.
            List<OpcActor> nodes = actorNodes == null
                ? null
                : actorNodes.stream()
                            .filter(this::containsNode)
                            .collect(Collectors.toList());
            if (nodes == null || nodes.isEmpty())
                return;

            if (tagGroup == null || tagGroup.getMode() != TagGroupMode.Leased)
                return;

            logger.debugf("[%s] Setting %d tag leased state = %s", tagGroup.getName(), nodes.size(), leased);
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

        /** modifies the set of leased nodes and the set of unleased nodes */
        @Override
        public synchronized void onGroupLeaseStateChanged(TagGroup group, boolean leased) {
            // Expects onGroupModified to have set tagGroup and both subscriptions. For an async
            // (polled) group, a change to leased runs one evaluation at once and nothing moves.
            // Otherwise every node moves to the subscription that matches the group's new lease
            // state.
            logger.debugf("[%s] Setting group leased state = %s", tagGroup.getName(), leased);
            if (tagGroup.isAsync()) {
                // async aka polled works a bit differently
                if (leased) {
                    requestEvaluation(group);
                }
            }
            else {
                // move all nodes over to the subscription matching the group's lease state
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

        /** modifies the set of leased nodes and the set of unleased nodes */
        @Override
        public synchronized void onGroupModified(TagGroup tagGroup) {

            // The held group is replaced only when none is held or the group has just become
            // valid. Either case sets newGroup, which resubscribes the orphans at the end. Mode,
            // data mode and rates below are always read from the argument.
            boolean newGroup = false;
            boolean becameValid = !tagGroupValid && tagGroup.isValid();
            if (this.tagGroup == null || becameValid) {
                this.tagGroup = tagGroup;
                newGroup = true;
            }

            // If the data mode or subscription type changed, we're going to need to rebuild our subscription.
            TagGroupMode oldMode = unleasedSubscription == null ? null : unleasedSubscription.getMode();
            // The unleased subscription records the mode and data mode it was built with. Null
            // means no subscription exists yet and always forces a build.
            final TagGroupMode newMode = tagGroup.getMode();

            OpcDataMode opcDataMode = tagGroup.getNonNull(
                OpcTagGroupProperties.OPC_DATA_MODE,
                OpcDataMode.Subscribed);
            OpcDataMode oldDataMode = unleasedSubscription == null ? null : unleasedSubscription.getDataMode();

            // Async groups are always polled, whatever data mode is configured.
            if (tagGroup.isAsync()) {
                opcDataMode = OpcDataMode.Polled;
            }

            // A rebuild is needed when no subscription exists or the mode or data mode changed. A
            // rebuild gathers all nodes, shuts down the old pair, builds a new pair and spreads
            // the nodes again. Otherwise only the rates change, in place.
            if (unleasedSubscription == null
                || oldMode != newMode
                || opcDataMode != oldDataMode) {

                TagGroupSubscription previousLeased = this.leasedSubscription;
                TagGroupSubscription previousUnleased = this.unleasedSubscription;

                List<OpcActor> allCurrentNodes = new LinkedList<>();
                if (previousLeased != null) {
                    allCurrentNodes.addAll(previousLeased.getNodes());
                    previousLeased.shutdown();
                }

                if (previousUnleased != null) {
                    allCurrentNodes.addAll(previousUnleased.getNodes());
                    previousUnleased.shutdown();
                }

                logger.debugf("[%s] Rebuilding tag group subscriptions. Mode=%s->%s, data mode=%s->%s. Current node count=%d.", tagGroup.getName(), oldMode, newMode, oldDataMode, opcDataMode, allCurrentNodes.size());

                // In Driven mode the leased subscription is named "-driven", because it serves the
                // whole group while the group is leased.
                String noun = newMode == TagGroupMode.Driven ? "driven" : "leased";
                leasedSubscription = newTagGroupSubscription(
                    context,
                    subscriptionName + "-" + noun,
                    opcDataMode,
                    newMode
                );
                // Async groups get rate 0 on both subscriptions, since evaluation comes from
                // requestEvaluation. Otherwise, for example, rate 1000 and leased rate 250 give
                // 250 ms here and 1000 ms for the unleased subscription.
                leasedSubscription.startup(new ExtendedPropertySet(
                    PropertySet.builder()
                               .set(OpcTagGroupProperties.OpcRateMS, tagGroup.isAsync() ? 0 : tagGroup.getLeasedRate())
                               .build(), tagGroup));

                unleasedSubscription = newTagGroupSubscription(
                    context,
                    subscriptionName,
                    opcDataMode,
                    newMode
                );
                unleasedSubscription.startup(new ExtendedPropertySet(
                    PropertySet.builder()
                               .set(OpcTagGroupProperties.OpcRateMS, tagGroup.isAsync() ? 0 : tagGroup.getRate())
                               .build(), tagGroup));

                // Direct mode puts every node in the unleased subscription. Driven mode puts every
                // node in one subscription chosen by the group's lease state. Leased mode splits
                // nodes by each actor's own lease state.
                if (newMode == TagGroupMode.Direct) {
                    unleasedSubscription.subscribe(allCurrentNodes);
                }

                else if (newMode == TagGroupMode.Driven) {
                    TagGroupSubscription subscription = tagGroup.isGroupLeased() ? leasedSubscription : unleasedSubscription;
                    subscription.subscribe(allCurrentNodes);
                }

                else {
                    // Leased mode.
                    // calculate which nodes should be in the leased subscription, and which in the unleased
                    List<OpcActor> newLeased = new ArrayList<OpcActor>();
                    List<OpcActor> newUnleased = new ArrayList<OpcActor>();

                    for (OpcActor actor : allCurrentNodes) {
                        if (actor.isLeased())
                            newLeased.add(actor);
                        else
                            newUnleased.add(actor);
                    }

                    if (!newLeased.isEmpty())
                        leasedSubscription.subscribe(newLeased);
                    if (!newUnleased.isEmpty())
                        unleasedSubscription.subscribe(newUnleased);
                }
            }
            else {
                // The nodes stay where they are; only the rates and group properties are passed to
                // the running subscriptions.
                leasedSubscription.modify(new ExtendedPropertySet(
                    PropertySet.builder()
                               .set(OpcTagGroupProperties.OpcRateMS, tagGroup.isAsync() ? 0 : tagGroup.getLeasedRate())
                               .build(), tagGroup));

                unleasedSubscription.modify(new ExtendedPropertySet(
                    PropertySet.builder()
                               .set(OpcTagGroupProperties.OpcRateMS, tagGroup.isAsync() ? 0 : tagGroup.getRate())
                               .build(), tagGroup));
            }

            // Orphans are drained before bulkSubscribe. If the group is still invalid,
            // bulkSubscribe puts them straight back in the list with the invalid-group quality.
            if (newGroup) {
                List<OpcActor> nodes = Lists.newArrayList(orphans);

                orphans.clear();

                bulkSubscribe(nodes);
            }

            // Stored last, so becameValid at the top compares against the previous call.
            this.tagGroupValid = tagGroup.isValid();
        }

        private TagGroupSubscription newTagGroupSubscription(
            GatewayContext context,
            String subscriptionName,
            @NonNull
            OpcDataMode opcDataMode,
            TagGroupMode tagGroupMode) {
            switch (opcDataMode) {
                case Polled -> {
                    return new PolledModeSubscription(context, subscriptionName, tagGroupMode);
                }
                case Subscribed -> {
                    return new SubscribedModeSubscription(context, subscriptionName, tagGroupMode);
                }
                default -> throw new RuntimeException("unknown OpcDataMode: " + opcDataMode);
            }
        }

        private OpcActor newOpcActor(NodeContext nodeContext, String server, String path) {
            return new OpcActor(nodeContext, this, new ServerNodeId(server, path));
        }

        private QualityCode invalidTagGroupQuality() {
            return QualityCode.Error_Configuration.derive("Tag Group Invalid, name=" + groupName);
        }

        /**
         * With no valid group, nodes get the invalid-group quality and join orphans. Otherwise
         * they are routed the same way as in a rebuild. The count goes up in both cases.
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
                    if (tagGroup.isGroupLeased())
                        leasedSubscription.subscribe(nodes);
                    else
                        unleasedSubscription.subscribe(nodes);
                }
                else if (mode == TagGroupMode.Direct) {
                    unleasedSubscription.subscribe(nodes);
                }
                else {
                    // Make sure this is explicit
                    assert mode == TagGroupMode.Leased;
                    // Subscribe new nodes based on their leased state
                    ImmutableListMultimap<Boolean, OpcActor> byLeaseState =
                        Multimaps.index(nodes, OpcActor::isLeased);

                    // Multimaps.index returns an empty list for a key with no entries, so the
                    // isEmpty checks skip subscribing nothing.
                    List<OpcActor> unleased = byLeaseState.get(false);
                    List<OpcActor> leased = byLeaseState.get(true);

                    if (!unleased.isEmpty())
                        unleasedSubscription.subscribe(unleased);

                    if (!leased.isEmpty())
                        leasedSubscription.subscribe(leased);
                }
            }
        }

        /**
         * Removes the nodes from both subscriptions and from orphans, so the caller need not know
         * where each node is. A null tagGroup is only logged as "null".
         */
        private synchronized void bulkUnsubscribe(List<OpcActor> nodes) {
            if (unleasedSubscription != null)
                unleasedSubscription.unsubscribe(nodes);

            if (leasedSubscription != null)
                leasedSubscription.unsubscribe(nodes);

            orphans.removeAll(nodes);
            nodeCount.addAndGet(-1 * nodes.size());

            logger.debugf("[%s] Unsubscribed %d nodes. Current count: %d",
                tagGroup == null ? "null" : tagGroup.getName(),
                nodes.size(),
                nodeCount.get());
        }

        boolean isTrialExpired() {
            return trialExpired;
        }

        /**
         * Reads the platform licence state itself rather than the event. On expiry every known
         * actor gets Bad_TrialExpired. On renewal each actor gets back lastQuality, the last
         * quality it held before expiry, because setQuality does not store the trial quality
         * there.
         */
        @Override
        public synchronized void licenseStateUpdated(LicenseStateUpdateEvent event) {
            LicenseManager licenseManager = getContext().getLicenseManager();

            trialExpired = licenseManager.getPlatformLicenseState().isTrialExpired();
            if (trialExpired) {
                Consumer<OpcActor> expireTrial = (actor) -> actor.setQuality(QualityCode.Bad_TrialExpired);
                orphans.forEach(expireTrial);
                if (leasedSubscription != null)
                    leasedSubscription.getNodes().forEach(expireTrial);
                if (unleasedSubscription != null)
                    unleasedSubscription.getNodes().forEach(expireTrial);
            }
            else {
                Consumer<OpcActor> resetTrial = actor -> actor.setQuality(actor.lastQuality.get());
                orphans.forEach(resetTrial);
                if (leasedSubscription != null)
                    leasedSubscription.getNodes().forEach(resetTrial);
                if (unleasedSubscription != null)
                    unleasedSubscription.getNodes().forEach(resetTrial);
            }
        }
    }

    /**
     * Value actor for one server and item path. Values and qualities from the subscription arrive
     * through setValue and setQuality. They are filtered by the enabled flag, licence state and
     * group validity before being published. Writes go through processWrite into an OpcWriteBatch.
     */
    protected class OpcActor extends AbstractValueGeneratingActor implements OpcSubscriptionNode, Diagnosable {
        /**
         * The last value published from the subscription side, starting at the initial value. It
         * is also the revert target passed to optimistic writes.
         */
        private final AtomicReference<QualifiedValue> lastSubValue =
            new AtomicReference<QualifiedValue>(QualifiedValue.INITIAL_VALUE.derive());
        /**
         * The last real quality received, never Bad_TrialExpired. It is used to restore quality
         * when the licence becomes valid again.
         */
        private final AtomicReference<QualityCode> lastQuality = new AtomicReference<>(lastSubValue.get().getQuality());
        /**
         * While false, setValue drops incoming values. Redundancy and subscriptions toggle it
         * through setEnabled.
         */
        private final AtomicBoolean enabled = new AtomicBoolean(true);
        private final NodeContext nodeContext;
        private final OpcTagGroup opcTagGroup;
        private final ServerNodeId nodeId;
        /**
         * One ActorLeaseStateBatch per group in each batch context; key "default_fast" gives
         * "ActorLeaseStateBatch_default_fast".
         */
        private final String batchKey;

        /**
         * Writes that expect a read-back and have not yet got one. Only the read that brings it to
         * zero is applied.
         */
        private final AtomicInteger pendingWrites = new AtomicInteger();

        OpcActor(NodeContext nodeContext, OpcTagGroup opcTagGroup, ServerNodeId sni) {
            this.nodeContext = nodeContext;
            this.opcTagGroup = opcTagGroup;
            this.nodeId = sni;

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
         * Exposes the group's config, or an empty set while no tag group is known.
         */
        public PropertySet getProperties() {
            return opcTagGroup.tagGroup == null ? PropertySet.EMPTY : opcTagGroup.tagGroup;
        }

        /**
         * Disabling also marks the current value Uncertain_LastKnownValue.
         */
        public void setEnabled(boolean enabled) {
            this.enabled.set(enabled);

            if (!enabled) {
                setQuality(QualityCode.Uncertain_LastKnownValue);
            }
        }

        @Override
        public void initialize(NodeContext context, BoundPropertySet config) {
            opcTagGroup.logger.tracef("[%s] Activating opc actor: nodeId=%s, taggroup=%s",  context.getId(), getNodeSubscriptionDefinition().getServerNodeId(), opcTagGroup.groupKey);

            OpcSubscriptionBatch batch = context.getProviderContext().getBatchContext().getBatchOperation(
                OpcSubscriptionBatch.ID,
                OpcSubscriptionBatch::new);

            // The subscribe is only queued; the group adds this actor later, when the batch runs.
            batch.subscribe(opcTagGroup.groupKey, this);

            // after we subscribe, fire our initial value
            fireValueChange(lastSubValue.get());
        }

        /**
         * Publishes STALE at once so the subscription's quality does not reach the tag after
         * deactivation, then queues the unsubscribe.
         */
        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
            opcTagGroup.logger.tracef("Deactivating opc actor: nodeId=%s, taggroup=%s", getNodeSubscriptionDefinition().getServerNodeId(), opcTagGroup.groupKey);

            // immediately publish a "STALE" quality
            // so we don't propagate the quality of the underlying OPC actor
            fireValueChange(QualifiedValue.STALE.derive());

            OpcSubscriptionBatch batch = context.getProviderContext().getBatchContext().getBatchOperation(
                OpcSubscriptionBatch.ID,
                OpcSubscriptionBatch::new);

            batch.unsubscribe(opcTagGroup.groupKey, this);
        }

        /**
         * The lease change is batched per group and applied later by OpcTagGroup.setLeaseState,
         * which ignores it unless the group is in Leased mode.
         */
        @Override
        public void setLeased(boolean leased) {
            ActorLeaseStateBatch batch = nodeContext.getProviderContext().getBatchContext().getBatchOperation(
                batchKey,
                () -> new ActorLeaseStateBatch(opcTagGroup));
            batch.setLeaseState(this, leased);
        }

        /**
         * Read from the node context each time it is called, so batch code and rebuilds see the
         * current lease state.
         */
        boolean isLeased() {
            return nodeContext.isLeased();
        }

        /**
         * Accepts an in-place reconfiguration only if this factory still applies and none of the
         * server, item path or tag group properties changed.
         */
        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            return isApplicable(config)
                && !PropertyUtils.anyModified(config, RELEVANT_PROPS);
        }

        /**
         * Builds the value to send, queues it in a per-thread, per-server write batch, and may
         * publish an optimistic value at once. The future is completed by the batch or, for an
         * unknown sub-index, here. Array element example: current int[]{1,2,3}, writing 6 to row
         * 1, sends int[]{6} with index range "1".
         */
        @Override
        public Object processWrite(
            NodeContext context,
            CompletableFuture<QualityCode> cf,
            SecurityContext security,
            Object value,
            Optional<SubIndex> subIndex) {

            QualifiedValue qv = null;
            Object writeVal = null;
            QualifiedValue lastArrayQv = null;
            ArrayIndex ai = null;

            if (subIndex.isPresent()) { // This is a write to a sub-index
                // get the last value, and set the value of the sub-index before we attempt the optimistic write
                qv = getLastPublishedValue();
                SubIndex si = subIndex.get();
                if (si instanceof ArrayIndex) {
                    ai = (ArrayIndex) si;

                    lastArrayQv = qv; // save this to build the optimistic array value

                    // build the value to be written...
                    Object currentValue = qv.getValue(); // {int}
                    // Removes any QualifiedValue wrapper so that only the raw element value goes
                    // into the one-element array.
                    Object valueToWrite = BasicQualifiedValue.unwrap(value); // 6

                    // make it {int} and with a value of {6}
                    Object valueAsArray = Array.newInstance(currentValue.getClass().getComponentType(), 1);
                    // Builds a one-element array of the current array's component type; the row
                    // travels separately as an IndexRange.
                    Array.set(valueAsArray, 0, valueToWrite);

                    // and at this point, we can use this as the write value properly
                    qv = BasicQualifiedValue.fromObject(valueAsArray);
                    // Both the value sent and qv now hold the one-element array. lastArrayQv keeps
                    // the full array for the optimistic value.
                    writeVal = qv.getValue();
                }
                else if (si instanceof DocumentIndex) {
                    // no value changes when writing to a member of a json object
                }
                else
                    cf.complete(QualityCode.Error_TypeConversion.derive("Unknown sub index type."));
            }
            else {
                qv = BasicQualifiedValue.fromObject(value);
                writeVal = qv.getValue();
            }

            // Skipped when an unknown sub-index already completed the future with an error.
            if (!cf.isDone()) {
                // Writes from the same thread to the same server share one batch, e.g.
                // "OpcWriteBatch/S1/42".
                String writeBatchId = OpcWriteBatch.ID + "/" + nodeId.serverName() + "/" + Thread.currentThread()
                                                                                                  .getId();
                try {
                    // Tags log lines written while the batch is fetched and filled; it is removed
                    // in finally.
                    MDC.put("writeBatchId", writeBatchId);
                    OpcWriteBatch batch = context.getProviderContext().getBatchContext().getBatchOperation(
                        writeBatchId,
                        OpcWriteBatch::new
                    );
                    // Counts the write before queuing it. A write that fails never brings a
                    // read-back, so an exceptional completion undoes the count.
                    if (opcTagGroup.isReadAfterWrite()) {
                        pendingWrites.incrementAndGet();
                        cf.whenComplete((qc, ex) -> {
                            if (ex != null) {
                                pendingWrites.decrementAndGet();
                            }
                        });
                    }
                    // The actor is passed only for read-after-write, so the batch reads the node
                    // back after writing.
                    batch.write(nodeId, writeVal, cf, Optional.ofNullable(ai),
                        (opcTagGroup.isReadAfterWrite()) ? this : null);

                } finally {
                    MDC.remove("writeBatchId");
                }

                // The optimistic value is published before the device confirms the write. The
                // manager gets the previous subscription value and fallback, to republish if no
                // update arrives within the timeout.
                int optWrTO = opcTagGroup.getOptimisticWriteTimeout();
                if (optWrTO > 0) {
                    // if value is not null, we'll do an optimistic write
                    QualifiedValue optimisticValue = qv;
                    // For an array element, the full last array is cloned with the new element
                    // set, e.g. {1,2,3} with row 1 set to 6 gives {1,6,3}. A clone with bad
                    // quality cancels the optimistic value.
                    if (lastArrayQv != null && ai != null) {
                        // Array element write
                        QualifiedValue arryClone = TagUtilities.cloneAndSetArrayValue(lastArrayQv, value, ai.getRow());
                        if (!arryClone.getQuality().isGood()) {
                            getLogger().debugf("Cannot process optimistic write. Result: %s", arryClone.getQuality());
                            optimisticValue = null;
                        }
                        else {
                            optimisticValue = arryClone;
                        }
                    }

                    // An expired trial keeps the written value but marks it Bad_TrialExpired.
                    if (opcTagGroup.isTrialExpired()) {
                        optimisticValue = new BasicQualifiedValue(writeVal, QualityCode.Bad_TrialExpired, qv.getTimestamp());
                    }

                    if (optimisticValue != null) {

                        optimisticWrites.registerWrite(
                            nodeContext.getPath(),
                            nodeContext.getPropertyModel().getOrDefault(WellKnownTagProps.DataType),
                            lastSubValue.get(),
                            optimisticValue,
                            optWrTO,
                            this::fallback
                        );

                        // If we have one, publish the value immediately, then let the upstream quality override it when we get one.
                        fireValueChange(optimisticValue);

                    }
                }


            }


            // The result reaches the caller only through the future, completed by the batch or
            // above.
            return WRITE_HANDLED_SENTINEL;
        }

        /**
         * Called by the optimistic write manager with the value to restore when the timeout passes
         * without confirmation.
         */
        protected void fallback(QualifiedValue value) {
            opcTagGroup.logger.debugf("Reverting value due to optimistic write timeout. Tag=%s", nodeContext.getPath());

            fireValueChange(value);
        }

        /**
         * Stores the raw quality first, so licence recovery can restore it. The published value
         * then takes the trial-expired or invalid-group quality if either applies. Updates are
         * dropped while the actor is disabled.
         */
        public synchronized void setValue(QualifiedValue value) {
            final boolean isEnabled = enabled.get();

            SUBSCRIPTION_LOGGER.tracef("[%s] Value change=%s, nodeid=%s, isEnabled=%s", nodeContext.getPath(), value, nodeId, isEnabled);

            if (!isEnabled)
                return;

            lastQuality.set(value.getQuality());

            if (opcTagGroup.isTrialExpired()) {
                value = new BasicQualifiedValue(value.getValue(), QualityCode.Bad_TrialExpired);
            }
            else if (!opcTagGroup.tagGroupValid()) {
                value = new BasicQualifiedValue(value.getValue(), opcTagGroup.invalidTagGroupQuality());
            }

            lastSubValue.set(value);

            fireValueChange(value);

            // The incoming value goes to the optimistic write manager only while optimistic writes
            // are on for the group.
            boolean optimistic = opcTagGroup.getOptimisticWriteTimeout() > 0;

            if (optimistic) {
                optimisticWrites.update(nodeContext.getPath(), value);
            }
        }

        /**
         * Every read-back lowers the pending count, but only the one that brings it to zero is
         * used. For two overlapping writes, the first read leaves 1 and is ignored; the second
         * leaves 0. It is applied only if its timestamp is strictly later than the last
         * subscription value.
         */
        synchronized void setReadAfterWriteValue(QualifiedValue value) {
            int pendingWriteCount = pendingWrites.decrementAndGet();
            if (pendingWriteCount != 0) {
                opcTagGroup.logger.debugf("Ignoring Read After Write, pending writes %s. Tag=%s", pendingWriteCount, nodeContext.getPath());
                return;
            }
            QualifiedValue lastValue = lastSubValue.get();
            // lastValue should never be null but just in case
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

        /**
         * Keeps the last value and replaces its quality with the current time as timestamp. The
         * quality is stored in lastQuality unless it is the trial quality. An expired trial
         * overrides whatever quality was passed.
         */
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
                new Date());

            lastSubValue.set(nextValue);

            fireValueChange(nextValue);
        }

        /**
         * Returns the value after licence and group-validity overrides, not the raw subscription
         * value.
         */
        public QualifiedValue getLastSubscriptionValue() {
            return lastSubValue.get();
        }

        public ServerNodeId getServerNodeId() {
            return nodeId;
        }

        /**
         * The name shown in diagnostics adds "-leased" or "-unleased" to the group's base name,
         * depending on the actor's current lease state.
         */
        public String getSubscriptionName() {
            String subscriptionName = opcTagGroup.subscriptionName;
            return isLeased()
                ? subscriptionName + "-leased"
                : subscriptionName + "-unleased";
        }

        /**
         * Reports the server name, or an error if no such connection exists, plus the subscription
         * name, the last value and the group's diagnostics.
         */
        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            DiagnosticsSample opc = sample.getSubSample("OPC");
            String serverName = nodeId.serverName();

            OpcConnection connection = nodeContext.getProviderContext().getGatewayContext().getOpcManager()
                                                  .getConnection(serverName);
            if (connection != null) {
                opc.addMessage("Server Name", serverName, DiagnosticsSample.DiagnosticLevel.INFO);
            }
            else {
                opc.addMessage("Server Name", String.format("Server \"%s\" does not exist.", serverName), DiagnosticsSample.DiagnosticLevel.ERROR);

            }
            opc.addMessage("Subscription Name", getSubscriptionName(), DiagnosticsSample.DiagnosticLevel.INFO);

            QualifiedValue lastQV = getLastSubscriptionValue();
            // A value that is not Serializable is replaced with a type-conversion error in the
            // sample only; the actor's stored value stays as it is.
            if (lastQV != null && lastQV.getValue() != null && !(lastQV.getValue() instanceof Serializable)) {
                lastQV = new BasicQualifiedValue(
                    null,
                    QualityCode.Error_TypeConversion.derive("Illegal non-serializable value"));
            }
            opc.addValue("Last Subscription Value", lastQV);

            opcTagGroup.sampleDiagnostics(opc);
        }

        /**
         * Returns a new anonymous definition on each call, carrying the group's base subscription
         * name without any suffix.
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

    } // end opc actor

    /**
     * One per batch context under id "opc", shared by all groups. Actors are queued per group key.
     * execute swaps the queues under the lock, then calls the groups outside it. Subscribes run
     * before unsubscribes, so an actor queued for both ends up removed.
     */
    private class OpcSubscriptionBatch extends AbstractBatchOperation {
        public static final String ID = "opc";
        /**
         * Replaced, not cleared, in execute, so a new subscribe can be queued while the old map is
         * processed.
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
         * Queues under the batch lock, then asks for execution outside it.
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

        /**
         * Takes the queued maps only if they are non-empty. The group calls then run without the
         * batch lock, so new requests do not wait for subscription work.
         */
        @Override
        public void execute(ProviderContext context) {
            ListMultimap<String, OpcActor> nodesToSubscribeCopy = null;
            ListMultimap<String, OpcActor> nodesToUnsubscribeCopy = null;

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
     * One per group in each batch context. The identity sets keep only the latest state per actor,
     * so leased then unleased in one batch leaves the actor only in the unleased set.
     */
    private static class ActorLeaseStateBatch extends AbstractBatchOperation {

        public static final String ID = ActorLeaseStateBatch.class.getSimpleName();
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

        /**
         * Adding to one set and removing from the other keeps each actor in at most one set.
         */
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

        /**
         * Copies and clears both sets under the lock. Leased actors are applied first, then
         * unleased, both outside the lock.
         */
        @Override
        public void execute(ProviderContext context) {
            List<OpcActor> leasedActorsCopy = null;
            List<OpcActor> unleasedActorsCopy = null;
            synchronized (this) {
                if (!leasedActors.isEmpty()) {
                    leasedActorsCopy = Lists.newArrayList(leasedActors);
                    leasedActors.clear();
                }

                if (!unleasedActors.isEmpty()) {
                    unleasedActorsCopy = Lists.newArrayList(unleasedActors);
                    unleasedActors.clear();
                }

                LEASE_LOGGER.debugf(
                    "Executing leased changes. Leased: %s, unleased: %s",
                    leasedActorsCopy == null ? 0 : leasedActorsCopy.size(),
                    unleasedActorsCopy == null ? 0 : unleasedActorsCopy.size()
                );

                LEASE_LOGGER.tracef("Executing leased changes. Leased: %s, unleased: %s", leasedActorsCopy, unleasedActorsCopy);
            }
            if (leasedActorsCopy != null) {
                opcTagGroup.setLeaseState(leasedActorsCopy, true);
            }
            if (unleasedActorsCopy != null) {
                opcTagGroup.setLeaseState(unleasedActorsCopy, false);
            }
        }
    }

    /**
     * One batch per write batch id, that is per thread and server. It gathers write requests and
     * the actors that want read-back, then sends them all in one manager write followed by one
     * read.
     */
    private static class OpcWriteBatch extends AbstractBatchOperation {
        public static final String ID = OpcWriteBatch.class.getSimpleName();
        private final LoggerEx logger = LoggerEx.newBuilder().build("Tags.Opc.Writes");

        /**
         * Both lists are swapped for new ones in execute rather than cleared, so writes queued
         * during execution go to the next run.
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

        /**
         * An array index becomes an index range holding the row only, e.g. row 1 gives "1".
         */
        public void write(
            ServerNodeId nodeId,
            Object value,
            CompletableFuture<QualityCode> cf,
            Optional<ArrayIndex> arrayIndex,
            OpcActor readAfterWriteActor) {
            IndexRange indexRange = null;
            if (arrayIndex.isPresent()) {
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
         * Queues a ready request. It takes the same lock and requests execution like the other
         * overload.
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

        /**
         * Results are matched to requests and actors by position: the i-th write result completes
         * the i-th future, and the i-th read value goes to the i-th actor. Every queued write is
         * completed with the exception on failure; a future already completed keeps its first
         * result.
         */
        @Override
        public void execute(ProviderContext context) {
            List<OPCWriteRequest> writesCopy;
            List<OpcActor> readAfterWriteCopy;
            synchronized (this) {
                writesCopy = writes;
                writes = Lists.newArrayList();
                readAfterWriteCopy = readAfterWrite;
                readAfterWrite = Lists.newArrayList();
            }
            logger.debugf("Executing, writes size=%s, read-after-writes size=%s", writesCopy.size(), readAfterWriteCopy.size());
            long executionStartNanos = System.nanoTime();
            boolean writesDone = false;
            int readsHandled = 0;
            try {
                // All queued writes go to the OPC manager in one call.
                List<QualityCode> res = context.getGatewayContext().getOpcManager().write(writesCopy);

                for (int i = 0; i < res.size(); i++) {
                    ((WriteRequest) writesCopy.get(i)).cf.complete(res.get(i));
                }
                writesDone = true;
                // The read runs only after every write future is completed, so each read-back
                // follows its write.
                if (!readAfterWriteCopy.isEmpty()){
                    List<ServerNodeId> ids = readAfterWriteCopy.stream().map(actor -> actor.nodeId).collect(Collectors.toList());
                    List<QualifiedValue> values = context.getGatewayContext().getOpcManager().read(ids);
                    for (int i = 0; i < values.size(); i++) {
                        OpcActor opcActor = readAfterWriteCopy.get(i);
                        opcActor.setReadAfterWriteValue(values.get(i));
                        readsHandled++;
                    }
                }
            }
            catch (Exception e) {
                logger.error("Unexpected error writing to OPC", e);
                for (OPCWriteRequest wr : writesCopy) {
                    ((WriteRequest) wr).cf.completeExceptionally(e);
                }
                // If the writes succeeded but the read-back failed, actors whose reads were not
                // handled lower their pending count here. If the write itself failed, the
                // exceptional completion above lowers it through processWrite's handler.
                if (writesDone) {
                    for (int i = readsHandled; i < readAfterWriteCopy.size(); i++) {
                        readAfterWriteCopy.get(i).pendingWrites.decrementAndGet();
                    }
                }
            }
            finally {
                // Logs the duration whether the run succeeded or failed.
                long executionDurationNanos = System.nanoTime() - executionStartNanos;
                logger.debugf("Execution finished, took %sms",
                    TimeUnit.MILLISECONDS.convert(executionDurationNanos, TimeUnit.NANOSECONDS));
            }
        }
    }

    /**
     * Adds the caller's future to the basic request, so OpcWriteBatch can complete it with the
     * result of the matching write.
     */
    private static class WriteRequest extends BasicWriteRequest {
        protected final CompletableFuture<QualityCode> cf;

        public WriteRequest(ServerNodeId node, Object value, CompletableFuture<QualityCode> cf, IndexRange indexRange) {
            super(node, value, indexRange);
            this.cf = cf;
        }
    }
}
