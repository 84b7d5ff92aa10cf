/*
 * Adapts the modern tag provider service interface onto an older remote provider service. Reads,
 * writes and browses downgrade modern tag paths to legacy paths, call the target, and convert the
 * answers back into qualified values, quality codes and node descriptions. modifySubscription
 * groups the subscribed modern paths by legacy path in validSubscriptions and forwards legacy adds
 * and removes to the target under the name of the adapter's own receiver intent. The remote's
 * updates then arrive at ReceiverIntent, which maps each update through the matching
 * AdaptedSubscription into value changes for the caller's intent. The constructor registers that
 * receiver with the gateway network manager, and shutdown unregisters it.
 */
package com.garvozo.ignition.gateway.tags.distributed.client.compatibility;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.browsing.TagInfoResult;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagInfo;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.tags.tagpaths.SimplifiedTagPath;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.distributed.TagProviderService;
import com.garvozo.ignition.gateway.sqltags.distributed.common.PropertyChange;
import com.garvozo.ignition.gateway.sqltags.distributed.common.SubscriptionIntent;
import com.garvozo.ignition.gateway.sqltags.distributed.common.TagChange;
import com.garvozo.ignition.gateway.sqltags.distributed.common.TagUpdate;
import com.garvozo.ignition.gateway.sqltags.model.BasicWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2;
import com.garvozo.ignition.gateway.tags.distributed.common.SubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.common.ValueChange;
import com.garvozo.metro.api.ServerId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The instance monitor guards validSubscriptions: modifySubscription, cancelSubscription and
 * ReceiverIntent.receive all synchronize on this object.
 */
public class TagProviderServiceV7Adapter implements TagProviderService2 {
    LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Remote.TagProviderGW.LegacyAdapter");

    GatewayContext context;
    /**
     * Legacy service that every supported operation is delegated to after paths are downgraded.
     */
    TagProviderService target;
    String providerName;
    ServerId remoteGateway;

    /**
     * Caller's intent that receives adapted SubscriptionUpdates; fireValueChanges skips delivery
     * when it is null.
     */
    SubscriptionIntent targetIntent;
    /**
     * Intent the remote gateway calls back; its name is sent to the target in place of the
     * caller's intent name.
     */
    ReceiverIntent localReceiver;
    /**
     * CRC over the keys of validSubscriptions, recomputed on every modifySubscription and sent to
     * the target in validateSubscription.
     */
    long localCrc = 0;

    /**
     * Legacy tag path mapped to the subscription state for all modern paths under it; an entry
     * exists while at least one of those modern paths is still subscribed.
     */
    private final Map<TagPath, AdaptedSubscription> validSubscriptions = new HashMap<>();

    public TagProviderServiceV7Adapter(GatewayContext context, ServerId remoteGateway, TagProviderService target, SubscriptionIntent newIntent) {
        this.context = context;
        this.remoteGateway = remoteGateway;
        this.target = target;
        this.targetIntent = newIntent;
        // The receiver's name is derived from the caller's intent name, so newIntent must be
        // non-null here even though fireValueChanges later checks for null.
        this.localReceiver = new ReceiverIntent(targetIntent.getName() + "-vadapter");
        // Registration makes the receiver reachable for the remote's callbacks; it stays
        // registered until shutdown.
        context.getGatewayAreaNetworkManager().registerIntent(localReceiver);
    }

    public void shutdown() {
        context.getGatewayAreaNetworkManager().unregisterIntent(localReceiver.getName());
    }

    /**
     * Builds a node description from a legacy tag; the tag's core type supplies both the object
     * type and whether the node has children. Used for UDT definitions, their members and UDT
     * browsing.
     */
    protected NodeDescription nodeDescriptionFromTag(Tag tag) {
        NodeDescription.NodeDescriptionBuilder b = NodeDescription.newBuilder();
        b.name(tag.getName());
        b.objectType(tag.getType().getCoreType().toTagObjectType());
        b.dataType(tag.getDataType());
        b.value(tag.getCurrentValue());
        b.hasChildren(tag.getType().getCoreType().hasSubTags());
        return b.build();
    }

    @Override
    public TagProviderProps getProperties(String provider) {
        logger.debugf("getProperties(%s)", provider);
        TagProviderMeta meta = target.getInformation(provider);
        // Every result carries the provider name and attribute 64; attribute 512 and the UDT types
        // are added only when the legacy flags carry 512.
        TagProviderProps.Builder builder = TagProviderProps.newBuilder()
                .name(provider)
                .attribute(64);
        // UDT support on the legacy provider enables the UDT tag types
        if (meta.getFlags().hasFlag(512)) {
            builder.allowedTypes(TagTypeDescriptor.UDT_TYPE)
                    .allowedTypes(TagTypeDescriptor.UDT_INST);
            builder.attribute(512);
        }
        return builder.build();
    }

    /**
     * Passes straight through to the legacy service.
     */
    public List<String> getProviders() {
        logger.debug("getProviders()");
        return target.getProviders();
    }

    @Override
    public List<QualifiedValue> read(List<com.garvozo.ignition.common.tags.model.TagPath> paths, SecurityContext security) {
        logger.debugf("read(%s)", paths);
        // Group the paths by the kind of read: UDT definition info, type definitions, or a plain value read.
        OperationAggregator<com.garvozo.ignition.common.tags.model.TagPath, Property<?>, QualifiedValue> readTypes = new OperationAggregator<>();
        // Paths are grouped by property: DefinitionInfo and TypeDefinitions get their own keys,
        // and every other property, not only Value, is keyed as Value and read from the target.
        // For example, reading A.Value, B.DefinitionInfo and C.Quality yields a Value group {A, C}
        // and a DefinitionInfo group {B}.
        readTypes.put(paths, tagPath -> {
            com.garvozo.ignition.common.tags.model.TagPath path = (com.garvozo.ignition.common.tags.model.TagPath) tagPath;
            if (RuntimeTagProps.DefinitionInfo.equals(path.getProperty())) {
                return RuntimeTagProps.DefinitionInfo;
            } else if (RuntimeTagProps.TypeDefinitions.equals(path.getProperty())) {
                return RuntimeTagProps.TypeDefinitions;
            } else {
                return WellKnownTagProps.Value;
            }
        });

        // Now delegate all the simple reads to the target, and do our own for the magic UDT things.
        readTypes.forEach(aggSet -> {
            // Each group has its own try, so an exception marks only that group's paths with an
            // error and the other groups still get their results.
            try {
                if (RuntimeTagProps.DefinitionInfo.equals(aggSet.getKey())) {
                    aggSet.setResults(readUdtDefinitions((List<com.garvozo.ignition.common.tags.model.TagPath>) aggSet.getValues()));
                } else if (RuntimeTagProps.TypeDefinitions.equals(aggSet.getKey())) {
                    // Type definitions are not provided by the older gateway; answer with empty lists.
                    aggSet.setResults(Collections.nCopies(aggSet.getValues().size(), BasicQualifiedValue.fromObject(new ArrayList<>())));
                } else {
                    // The whole Value group is downgraded and sent to the target in a single read
                    // call.
                    aggSet.setResults(target.read(TagPathUtils.downgrade((List<com.garvozo.ignition.common.tags.model.TagPath>) aggSet.getValues())));
                }
            } catch (Exception e) {
                logger.errorf("Error reading tag values.", e);
                // The error quality carries the exception message, and the full exception goes to
                // the log.
                aggSet.setErrorResult(new BasicQualifiedValue(null, QualityCode.Error_Exception.derive(e.getMessage())));
            }
        });

        return readTypes.getResults();
    }

    /**
     * Produces exactly one value per input path, in input order; each path has its own try, so one
     * failing UDT does not affect the others.
     */
    protected List<QualifiedValue> readUdtDefinitions(List<com.garvozo.ignition.common.tags.model.TagPath> tagPaths) {
        List<QualifiedValue> ret = new ArrayList<>();
        for (com.garvozo.ignition.common.tags.model.TagPath udtPath : tagPaths) {
            // The property is cleared so the path names the UDT itself rather than its
            // DefinitionInfo property.
            com.garvozo.ignition.common.tags.model.TagPath udt = new PropertyAlteredTagPath(udtPath, null);
            logger.debugf("Requested UDT info for '%s'", udt);

            try {
                TagPath tp = TagPathUtils.downgrade(udt);
                Tag res = target.getTag(tp);
                // Stays empty when the tag is not a ComplexTag, so a plain tag yields a definition
                // with no members.
                Map<com.garvozo.ignition.common.tags.model.TagPath, NodeDescription> memberDescriptions = new HashMap<>();
                // get the type's members
                if (res instanceof ComplexTag) {
                    ComplexTag cpx = (ComplexTag) res;
                    Collection<Member> members = cpx.getMembers(false);
                    for (Member m : members) {
                        // member names are relative; append them to the UDT's path
                        com.garvozo.ignition.common.tags.model.TagPath memPath = TagPathUtils.upgrade(m.getQualifiedName());
                        // Member names are relative, so a member Amps of a UDT at path X is keyed
                        // as X/Amps.
                        memberDescriptions.put(BasicTagPath.append(udt, memPath), nodeDescriptionFromTag(m.getObject()));
                    }
                }
                // If getTag returned null, nodeDescriptionFromTag throws here and the catch
                // records an error value for this path.
                ret.add(BasicQualifiedValue.fromObject(new UdtDefinitionInfo(udt, nodeDescriptionFromTag(res), memberDescriptions)));
            } catch (Exception e) {
                logger.errorf("Error reading tag", e);
                // The value carries only a generic message; the cause is in the gateway log.
                ret.add(new BasicQualifiedValue(null, QualityCode.Error_Exception.derive("Error retrieving UDT definition from remote. See gateway log for details.")));
            }
        }

        return ret;
    }

    @Override
    public List<QualityCode> write(List<com.garvozo.ignition.common.tags.model.TagPath> writes, List<QualifiedValue> values, SecurityContext securityContext) {
        logger.debug("write()");

        List<WriteRequest<TagPath>> reqs = new ArrayList<>();
        for (int i = 0; i < writes.size(); i++) {
            reqs.add(new BasicWriteRequest(TagPathUtils.downgrade(writes.get(i)), values.get(i).getValue()));
        }
        // Each legacy Quality is converted to its QualityCode, in the order of the target's result
        // list.
        return target.write(reqs).stream().map(Quality::getQualityCode).collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public Results<NodeDescription> browse(com.garvozo.ignition.common.tags.model.TagPath tagPath, BrowseFilter filter, SecurityContext security) {
        try {
            logger.debugf("browse(%s)", tagPath);
            if (TagConstants.isTypePath(tagPath)) {
                return browseUdts(tagPath);
            } else {
                return browseRegularTags(tagPath, filter);
            }
        } catch (Exception e) {
            logger.error("Error executing browse.", e);
            return new Results<>(QualityCode.Error_Exception.derive("Error executing remote browse. See gateway log for details."));
        }
    }

    protected Results<NodeDescription> browseRegularTags(com.garvozo.ignition.common.tags.model.TagPath tagPath, BrowseFilter filter) {
        // the legacy browse takes a qualified path
        QualifiedPath qp = new QualifiedPath.Builder().setProvider(tagPath.getSource()).setTag(tagPath.toStringPartial()).build();
        // A null filter is replaced by a default one so isRecursive can be called.
        if (filter == null) {
            filter = new BrowseFilter();
        }

        BrowseResults<TagInfoResult> res = target.browseTagInfo(qp, filter.isRecursive(), filter);
        // A bad legacy result quality yields no nodes, only a Bad code derived from the quality's
        // text.
        if (!res.getResultQuality().isGood()) {
            return new Results<>(QualityCode.Bad.derive(res.getResultQuality().toString()));
        }

        List<NodeDescription> nbi = new ArrayList<>();
        for (TagInfoResult r : res.getResults()) {
            TagInfo info = r.getTagInfo();
            NodeDescription.NodeDescriptionBuilder b = NodeDescription.newBuilder();
            // TagInfo holds the full path, so only its last component becomes the node name.
            b.name(info.getPath().getLastPathComponent());
            b.objectType(info.getTagType().getCoreType().toTagObjectType());
            b.dataType(info.getDataType());
            b.value(info.getValue());
            b.hasChildren(info.getTagType().getCoreType().hasSubTags());

            nbi.add(b.build());
        }
        Results<NodeDescription> ret = new Results<>(nbi);
        // The continuation point and total size are copied so that paging across calls still
        // works.
        ret.setContinuationPoint(res.getContinuationPoint());
        ret.setTotalAvailableResults(res.getTotalAvailableSize());

        return ret;
    }

    protected Results<NodeDescription> browseUdts(com.garvozo.ignition.common.tags.model.TagPath tagPath) {
        // The filter does not apply here; the legacy browse returns whole Tag objects.
        List<Tag> tags = target.browse(TagPathUtils.downgrade(tagPath));
        List<NodeDescription> nodes = new ArrayList<>();
        for (Tag t : tags)
            nodes.add(nodeDescriptionFromTag(t));

        return new Results<>(nodes);
    }

    // Subscriptions are tracked per legacy tag path; each subscribed modern path becomes
    // an adapted property of that tag's subscription.

    @Override
    public void modifySubscription(String callbackServer, String callbackIntent, long currentId, SecurityTagPath[] addedPaths, SecurityTagPath[] removedPaths) {
        List<TagPath> legacyAdded = new ArrayList();
        List<TagPath> legacyRemoved = new ArrayList<>();
        // The lock covers map updates, the CRC and scheduling of initial values, but not the
        // remote call at the end of the method.
        synchronized (this) {
            List<ValueChange> toFire = new ArrayList<>();
            if (addedPaths != null) {
                for (SecurityTagPath p : addedPaths) {
                    // Different modern paths can downgrade to the same legacy path and then share
                    // one AdaptedSubscription.
                    TagPath oldPath = TagPathUtils.downgrade(new SimplifiedTagPath(p.getPath()));
                    // Every added path is forwarded to the target, even when its legacy path was
                    // already tracked, so the list can hold duplicates.
                    legacyAdded.add(oldPath);
                    AdaptedSubscription s = validSubscriptions.computeIfAbsent(oldPath, k -> new AdaptedSubscription());
                    // If the tag has already reported a definition, an initial value is built at
                    // once from the cached definition.
                    ValueChange initialChange = s.add(p.getPath());
                    if (initialChange != null) {
                        toFire.add(initialChange);
                    }
                }
            }
            if (removedPaths != null) {
                for (SecurityTagPath p : removedPaths) {
                    TagPath oldPath = TagPathUtils.downgrade(new SimplifiedTagPath(p.getPath()));
                    AdaptedSubscription s = validSubscriptions.get(oldPath);
                    // The legacy path is dropped, locally and at the remote, only when its last
                    // modern path goes; removing an untracked path changes nothing.
                    if (s != null && s.remove(p.getPath())) {
                        validSubscriptions.remove(oldPath);
                        legacyRemoved.add(oldPath);
                    }
                }
            }
            // CRC of the tracked legacy paths, used when validating against the remote
            localCrc = CRCUtil.crc(validSubscriptions.keySet());
            if (!toFire.isEmpty()) {
                // Initial values are delivered on the execution manager rather than under this
                // lock; delivery exceptions are logged only.
                context.getExecutionManager().executeOnce(() -> {
                    try {
                        fireValueChanges(toFire, currentId);
                    } catch (Exception e) {
                        logger.error("Error delivering initial values", e);
                    }
                });
            }
        }
        // Empty lists become null arrays for the legacy call.
        TagPath[] adaptedAdd = legacyAdded.isEmpty() ? null : legacyAdded.toArray(new TagPath[0]);
        TagPath[] adaptedRemoved = legacyRemoved.isEmpty() ? null : legacyRemoved.toArray(new TagPath[0]);
        // The caller's intent is replaced by the local receiver, so the remote's updates reach the
        // adapter for translation; currentId is passed through unchanged.
        target.modifySubscription(callbackServer, localReceiver.getName(), currentId, adaptedAdd, adaptedRemoved);
    }

    @Override
    public void cancelSubscription(String callbackServer, String callbackIntent) {
        // Clears all tracked state no matter which callback server or intent is named.
        logger.debugf("Adapter cancel sub [%s, %s->%s]", callbackServer, callbackIntent, localReceiver.getName());
        synchronized (this) {
            validSubscriptions.clear();
        }
        // forward to the remote with the address of the local intent
        target.cancelSubscription(callbackServer, localReceiver.getName());
    }

    @Override
    public TagProviderService2.SubscriptionState validateSubscription(String callbackServer, String callbackIntent, long currentId, long crc) {
        // localCrc is sent because the remote's subscription holds the legacy paths the adapter
        // computed; the caller's crc is only logged.
        TagProviderService.SubscriptionState res = target.validateSubscription(callbackServer, localReceiver.getName(), currentId, localCrc);

        logger.debugf("Adapter validation of subscription [%s, %s->%s, %s, %s->%s] resulted in %s", callbackServer, callbackIntent, localReceiver.getName(), currentId, crc, localCrc, res);
        // Every legacy state other than the two mismatches maps to OK.
        switch (res) {
            case CRCMismatch:
                return TagProviderService2.SubscriptionState.CRCMismatch;
            case UnknownSubscription:
                return TagProviderService2.SubscriptionState.UnknownSubscription;
            default:
                return TagProviderService2.SubscriptionState.OK;
        }
    }

    /**
     * Returns the Integer that the caller's intent returns, or 0 when there are no changes or no
     * intent.
     */
    protected int fireValueChanges(List<ValueChange> newValues, long subId) throws Exception {
        if (!newValues.isEmpty()) {
            if (targetIntent != null) {
                // All changes go out in one SubscriptionUpdate carrying the given subscription id.
                return (Integer) targetIntent.receive(remoteGateway, new SubscriptionUpdate(subId, newValues.toArray(new ValueChange[0])));
            } else {
                logger.debugf("Unabled to deliver subscription updates: values are not valid or subscription target not set.");
            }
        }
        return 0;
    }

    @Override
    public Results<BrowseElement> browseTagDataSources(String provider, BrowseElement root, BrowseFilter filter) {
        // The legacy service offers no data-source browse, so this always answers Bad_Unsupported.
        return new Results<>(QualityCode.Bad_Unsupported);
    }

    @Override
    public TagDiagnostics getTagDiagnostics(com.garvozo.ignition.common.tags.model.TagPath tagPath) {

        // Built only from the path, with no call to the remote.
        return new TagDiagnostics(tagPath, true);
    }


    @Override
    public List<QualityCode> importTagsAsync(com.garvozo.ignition.common.tags.model.TagPath basePath, String importText, String importType, CollisionPolicy c, SecurityContext security) {
        // All tag and tag-group editing operations throw, since the legacy service has no editing
        // calls.
        throw new UnsupportedOperationException("Tag editing is not available when targeting an older gateway.");
    }

    @Override
    public Integer getTagCount(String provider) {
        // No count is available from the legacy service; callers must handle null.
        return null;
    }

    @Override
    public List<TagConfigurationModel> getTagConfigs(String provider, List<com.garvozo.ignition.common.tags.model.TagPath> tagPaths, boolean recursive, boolean localPropsOnly) {
        throw new UnsupportedOperationException("Tag editing is not available when targeting an older gateway.");
    }

    @Override
    public List<QualityCode> saveTagConfigs(String provider, List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy, SecurityContext security) {
        throw new UnsupportedOperationException("Tag editing is not available when targeting an older gateway.");
    }

    @Override
    public List<QualityCode> moveTags(String provider, List<com.garvozo.ignition.common.tags.model.TagPath> tags, com.garvozo.ignition.common.tags.model.TagPath destination, CollisionPolicy collisionPolicy, SecurityContext security) {
        throw new UnsupportedOperationException("Tag editing is not available when targeting an older gateway.");
    }

    @Override
    public List<QualityCode> removeTagConfigs(String provider, List<com.garvozo.ignition.common.tags.model.TagPath> tagPaths, SecurityContext security) {
        throw new UnsupportedOperationException("Tag editing is not available when targeting an older gateway.");
    }

    @Override
    public List<TagGroupConfiguration> getTagGroups(String provider) {
        throw new UnsupportedOperationException("Tag editing is not available when targeting an older gateway.");
    }

    @Override
    public List<QualityCode> saveTagGroups(String provider, List<TagGroupConfiguration> tagGroups) {
        throw new UnsupportedOperationException("Tag editing is not available when targeting an older gateway.");
    }

    @Override
    public List<QualityCode> removeTagGroups(String provider, List<String> tagGroupNames) {
        throw new UnsupportedOperationException("Tag editing is not available when targeting an older gateway.");
    }

    @Override
    public ConfigurationPropertyModel getTagGroupConfigModel(String provider) {
        throw new UnsupportedOperationException("Tag editing is not available when targeting an older gateway.");
    }

    @Override
    public ConfigurationPropertyModel getTagConfigModel(String provider) {
        throw new UnsupportedOperationException("Tag editing is not available when targeting an older gateway.");
    }

    /**
     * Registered under the adapter-derived name; the remote delivers legacy subscription updates
     * here.
     */
    protected class ReceiverIntent extends SubscriptionIntent {
        public ReceiverIntent(String id) {
            super(id);
        }

        @Override
        public Integer receive(ServerId sourceServerAddr, Object data) throws Exception {
            // The reflective dump is built only when debug logging is on.
            if (logger.isDebugEnabled()) {
                logger.debugf("[%s] Version adapter received data update: %s", sourceServerAddr, ToStringBuilder.reflectionToString(data));
            }
            // Only legacy SubscriptionUpdate objects are handled; any other data is traced and
            // answered with 0.
            if (data instanceof com.garvozo.ignition.gateway.sqltags.distributed.common.SubscriptionUpdate) {
                com.garvozo.ignition.gateway.sqltags.distributed.common.SubscriptionUpdate su = (com.garvozo.ignition.gateway.sqltags.distributed.common.SubscriptionUpdate) data;
                List<ValueChange> newValues = new ArrayList<>();
                // Locks the outer adapter, the same monitor modifySubscription uses, so the map
                // cannot change during adaptation.
                synchronized (TagProviderServiceV7Adapter.this) {
                    for (TagUpdate tu : su.getUpdates()) {
                        // Updates for legacy paths that are no longer tracked are dropped.
                        AdaptedSubscription modernSub = validSubscriptions.get(tu.getPath());
                        if (modernSub != null) {
                            modernSub.adapt(newValues, tu);
                        }
                    }
                }
                // Delivery happens outside the lock, using the subscription id from the legacy
                // update.
                return fireValueChanges(newValues, su.getSubscriptionId());
            } else {
                logger.tracef("Received unexpected data: %s", data);
            }
            return 0;
        }
    }

    /**
     * Identifies all sub-properties of a subscribed object of any type.
     * Allows re-categorizing legacy subscription updates into the subscribed properties' changes.
     */
    protected class AdaptedSubscription {
        // last known definition of the tag; null until the first tag change arrives
        TagDefinition tag = null;
        /**
         * Keyed by full modern path, so adding the same path again replaces its property object.
         */
        Map<com.garvozo.ignition.common.tags.model.TagPath, AdaptedProperty> subProps = new HashMap<>();

        public AdaptedSubscription() {
        }

        /**
         * Add a new incoming tag path as an adapted property.
         *
         * @param path Tag path
         * @return an initial value if the tag has already reported an update, otherwise null
         */
        public ValueChange add(com.garvozo.ignition.common.tags.model.TagPath path) {
            // The created property's class depends on the path, as the trace message shows.
            AdaptedProperty newProp = AdaptedProperty.create(path);
            subProps.put(path, newProp);
            logger.tracef("Added adapted property for path '%s', type: %s", path, newProp.getClass().getSimpleName());

            // Returns null until a full tag change has cached a definition.
            return tag == null ? null : newProp.handleTagChange(tag);
        }

        /**
         * Remove incoming - of a property, or a tag.
         *
         * @param path tag path
         * @return true if no subscribed properties remain
         */
        public boolean remove(com.garvozo.ignition.common.tags.model.TagPath path) {
            // Removing an absent path is harmless; the result only reports whether the map is now
            // empty.
            subProps.remove(path);
            return subProps.isEmpty();
        }

        /**
         * PropertyChange and TagChange are handled; other update types add nothing. The same list
         * is returned.
         */
        public List<ValueChange> adapt(List<ValueChange> changes, TagUpdate update) {
            if (update instanceof PropertyChange) {
                handlePropertyChange(changes, (PropertyChange) update);
            } else if (update instanceof TagChange) {
                handleTagChange(changes, (TagChange) update);
            }
            return changes;
        }

        /**
         * Property changes that arrive before any tag change are dropped; the values come with the
         * next full TagChange.
         */
        protected void handlePropertyChange(List<ValueChange> changes, PropertyChange pc) {
            if (tag != null) {
                // A change with no property is treated as a Value change.
                TagProp p = pc.getProp() == null ? TagProp.Value : pc.getProp();
                // The cached definition is updated first, so properties added later get current
                // values from it.
                tag.setAttribute((Property) p, pc.getValue());
                for (AdaptedProperty ap : subProps.values()) {
                    ValueChange v = ap.handlePropertyChange(pc);
                    if (v != null) {
                        changes.add(v);
                    }
                }
            } // else no full tag change has arrived yet.
        }

        protected void handleTagChange(List<ValueChange> changes, TagChange tc) {
            // convert to a definition for the adapted properties
            if (tc.getTag() instanceof TagDefinition) {
                // A TagDefinition is used as is; any other tag is wrapped in a new TagDefinition.
                tag = (TagDefinition) tc.getTag();
            } else {
                tag = new TagDefinition(tc.getTag());
            }

            // Each property is given the new definition, and only non-null changes are collected.
            for (AdaptedProperty ap : subProps.values()) {
                ValueChange v = ap.handleTagChange(tag);
                if (v != null) {
                    changes.add(v);
                }
            }
        }
    }
}
