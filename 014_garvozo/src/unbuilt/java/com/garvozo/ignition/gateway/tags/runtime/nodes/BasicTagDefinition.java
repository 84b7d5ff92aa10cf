package com.garvozo.ignition.gateway.tags.runtime.nodes;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.attribute.TagColorAttribute;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownParameters;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.BatchConfigOperation;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.storage.DeletionDescriptor;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ActorManagementFactory;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.AbstractNodePropertyManager;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ext.JsonConfigNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ext.SecureJsonValueNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.NodeRank;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;
import com.garvozo.ignition.gateway.tags.subscriptions.ProviderSubscriptionManager;
import com.garvozo.ignition.gateway.tags.subscriptions.ProviderSubscriptionManagerImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BasicTagDefinition implements TagNode, BrowsableNode, Diagnosable {
    /**
     * Placeholder parent for tags with no owner, so getPath never returns null for them.
     */
    protected final static TagPath INVALID_PATH = new BasicTagPath(StringUtils.EMPTY, Collections.singletonList("_invalid_"));
    protected static final LoggerEx logger = TagLoggers.EXEC_CORE;

    NodeId id;
    GatewayProviderContext context;

    protected final TagPropertySubscriptionManager propertyManager = new TagPropertySubscriptionManager();

    TagPropertyModel propModel;
    StructureNode owner = null;
    TagPath path = null;

    boolean started = false;
    boolean activated = false;
    ValidityState valid = ValidityState.INVALID_TRANSIENT;

    public BasicTagDefinition(NodeId id, GatewayProviderContext context) {
        this.id = id;
        this.context = context;
        this.propModel = instantiatePropertyModel();
        this.propModel.setChangeListener(this::manageChangesFromPropModel);
    }

    @Override
    public boolean isEnabled() {
        return getPropertyModel().getNonNull(WellKnownTagProps.Enabled, true);
    }

    protected ValidityState getValidityState() {
        return valid;
    }

    protected QualifiedValue getDisplayValue() {
        try {
            // Only atomic tags have a browse value. Any exception from the actor factory becomes
            // an error-quality value, and other tag types report UNSUPPORTED.
            if (getCoreType() == TagObjectType.AtomicTag) {
                return getProviderContext()
                    .getActorFactory()
                    .getBrowseValue(ActorClassification.VALUE, getPropertyModel());
            }
        } catch (Exception e) {
            return QualityCode.Error_Exception.derive(e.getMessage()).toValue();
        }

        return QualifiedValue.UNSUPPORTED.derive();
    }

    @Override
    public Optional<PropertyValueSource> getExpressionBindablePropertyModel() {
        return Optional.empty();
    }

    protected TagPropertyModel instantiatePropertyModel() {
        return new TagPropertyModel();
    }

    @Override
    public @NotNull String getName() {
        return StringUtils.defaultString(propModel.getOrDefault(WellKnownTagProps.Name));
    }

    @Override
    public TagPath getPath() {
        // Until a path is cached, the name is placed under the invalid placeholder path.
        return path == null ? INVALID_PATH.getChildPath(getName()) : path;
    }

    protected boolean updatePathCache() {
        // Returns true when the cached path is new or its full string differs. The first call (no
        // cache yet) always reports a change.
        TagPath curPath = path;
        if (owner != null) {
            path = owner.getPath().getChildPath(getName());
        } else {
            path = INVALID_PATH.getChildPath(getName());
        }

        if (curPath == null) {
            return path != null;
        }

        if (path == null) {
            return true;
        }

        return !curPath.toStringFull().equals(path.toStringFull());
    }

    public boolean isLeased() {
        return propertyManager.isLeased();
    }

    /**
     * Updates the full path cache.
     * Re-registers subscription if activated.
     */
    @Override
    public void onPathChanged() {
        Collection<Property<?>> path = Collections.singleton(WellKnownTagProps.Path);

        if (updatePathCache()) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debugf("[%s] Tag path changed to '%s'", getId(), getPath());
            }
            if (isActivated()) {
                registerSubscription();
                getPropertyModel().onPropertiesChanged(path);
            }
        }
    }

    /**
     * Get the runtime provider context for this tag. The context is not owned by the tag, so it may be null.
     *
     * @return The runtime tag provider context for this tag, or null.
     */
    public @Nullable GatewayProviderContext getProviderContext() {
        return context;
    }

    public boolean isActive() {
        GatewayProviderContext pc = getProviderContext();
        return pc != null && pc.isActive();
    }

    public LoggerEx getLogger() {
        return logger;
    }

    @Override
    public NodeId getId() {
        return id;
    }

    public int getPathRank() {
        return getPath().getPathLength();
    }

    public int getHierarchyRank() {
        // UDT instances rank one level above other tags; combined with path depth, this orders
        // commits.
        if (getCoreType() == TagObjectType.UdtInstance) {
            return 1;
        }
        return 0;
    }

    /**
     * Formulates a ranking equal to the hierarchical order in which this tag should be committed to a provider.
     *
     * @return A ranking for the tag, derived from its hierarchy rank and path depth.
     */
    @Override
    public int getNodeOrderRanking() {
        return NodeRank.getRank(getHierarchyRank(), getPathRank());
    }

    /**
     * Persist a property value change to the local configuration and save it.
     * If there is no local configuration defined to persist the value into, a new one will be created.
     *
     * @param prop The property to update the value for.
     * @param value The value to set.
     * @param <T> The underlying type of the property and value being persisted.
     */
    public <T> void persistProperty(Property<T> prop, T value) {
        // Creates a local config if none exists, so a persisted property always has somewhere to
        // live.
        getLocalConfiguration(true).set(prop, value);
        save();
    }

    protected BoundPropertySet getConfigurationToSave() {
        return getLocalConfiguration(false);
    }

    @Override
    public void save() {
        // Only the local config is saved. Without one, nothing is written. getOwner must be
        // non-null here.
        BoundPropertySet cfg = getConfigurationToSave();
        if (cfg != null) {
            BatchConfigOperation op = getProviderContext()
                .getBatchContext()
                .getBatchOperation("cfg", BatchConfigOperation.class);

            op.modified(new TagConfigDefinition(getId(), getOwner().getId(), cfg, getNodeOrderRanking()));
        }
    }

    @Override
    public void delete() {
        deleteInternal();
    }

    protected void deleteInternal() {
        logger.debugf("[%s] Deleting node", getId());

        BatchConfigOperation cfg = getProviderContext().getBatchConfigurationOp();
        try {
            DeletionDescriptor desc = getDeletionDescriptor();
            // Deactivate and clear started before detaching. setOwner(null) can cause a validity
            // change, and a tag that is still started would be reactivated by it.
            deactivate(ShutdownReason.Deleted);
            started = false;
            // With a null owner, the previous owner's removeChild gets true, which marks the
            // removal as a deletion rather than a move.
            setOwner(null);
            cfg.delete(desc);
        } catch (Exception e) {
            logger.error(String.format("Error deleting tag node '%s'.", getId()), e);
        }
    }

    @Override
    public void reinitialize() {
        logger.debugf("Reinitializing tag %s", getPath());
        // shutdown clears started, so the earlier state is captured first to decide whether to
        // start again.
        boolean s = started;
        shutdown(ShutdownReason.Restart);
        if (s) {
            startup();
        }
    }

    protected DeletionDescriptor getDeletionDescriptor() {
        DeletionDescriptor.Scope s;
        // Folders and UDT types use folder scopes; every other type uses tag scopes, inherited or
        // not.
        if (getCoreType() != TagObjectType.Folder && getCoreType() != TagObjectType.UdtType) {
            s = isInheritedNode() ? DeletionDescriptor.Scope.InheritedTag : DeletionDescriptor.Scope.Tag;
        } else {
            s = isInheritedNode() ? DeletionDescriptor.Scope.InheritedFolder : DeletionDescriptor.Scope.Folder;
        }

        return new DeletionDescriptor(getId(), s);
    }

    @Override
    public @NotNull TagObjectType getCoreType() {
        return getPropertyModel().getNonNull(WellKnownTagProps.TagType, TagObjectType.AtomicTag);
    }

    protected boolean shouldBeEnabled(PropertySet versionedConfig) {
        // A tag without an owner, or under a disabled owner, is treated as disabled even when its
        // own Enabled is true.
        return getOwner() != null &&
            getOwner().shouldBeEnabled() &&
            versionedConfig.getNonNull(WellKnownTagProps.Enabled, true);
    }

    @Override
    public final NodeDescription getBrowseInfo() {
        NodeDescription.NodeDescriptionBuilder builder = NodeDescription.newBuilder()
            .name(getName())
            .subTypeId(getPropertyModel().getOrDefault(WellKnownTagProps.ValueSource))
            .fullPath(getPath())
            .objectType(getCoreType())
            .hasChildren(hasChildren())
            .value(getDisplayValue());

        if (!shouldBeEnabled(getPropertyModel())) {
            builder = builder.attributes(CommonTagAttributes.Disabled);
        }

        configureBrowseInfo(builder);

        return builder.build();
    }

    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        if (getCoreType() == TagObjectType.AtomicTag && getProviderContext() != null) {
            ActorManagementFactory registry = getProviderContext().getActorFactory();
            registry.configureBrowseTraits(builder, getPropertyModel());
            applySecurityAttributes(builder);
        }

        // TypeColor is read as an Integer and added only when present.
        Integer hex = (Integer) getPropertyModel().get(WellKnownTagProps.TypeColor);
        if (hex != null) {
            builder.attributes(new TagColorAttribute(hex));
        }
    }

    protected void applySecurityAttributes(NodeDescription.NodeDescriptionBuilder builder) {
        PermissionsConfig rp = getReadPermissions().orElse(PermissionsConfig.DEFAULT);
        PermissionsConfig wp = getWritePermissions().orElse(PermissionsConfig.DEFAULT);
        boolean ro = isReadOnly().orElse(false);

        // Any non-empty read or write permission, or read-only, marks the node as secured in
        // browse results.
        if (!rp.isEmpty() || ro || !wp.isEmpty()) {
            builder.attributes(CommonTagAttributes.Security);
        }
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public Node getChildNode(String name) {
        return null;
    }

    protected Node getDefaultPropertyNode() {
        return this;
    }

    @Override
    public Node getPropertyNode(Property<?> property) {
        if (property == null) {
            return getDefaultPropertyNode();
        }

        return propertyManager.getPropertyNode(property);
    }

    @Override
    public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int givenOffset, AtomicInteger currentOffset) {
        return propertyManager.browse(results, filter, givenOffset, currentOffset);
    }

    @Override
    public void setLeased(boolean value) {
        logger.debugf("[%s] Leased set = %s", getId(), value);
    }

    /**
     * Tags must track their owning structure node references. This is the setter for that with some extra logic
     * to ensure state transitions when parents change.
     *
     * <p>
     * If the node indicated for the "new" parent is null, then it implies the culmination of an operation in which
     * this tag has been *removed* from the tag structure, i.e. deleted. If the new parent is not null, then it
     * implies the tag has been *added* to the tag structure.
     * <p/>
     *
     * @param node The parent to set. May be null.
     */
    @Override
    public void setOwner(StructureNode node) {
        // Old path and validity are read before the owner changes, because the transitions below
        // are decided by comparing before and after.
        TagPath oldPath = getPath();
        boolean oldPathValid = isPathValid();

        // Detach from the previous owner only when it really changes; setting the same owner again
        // leaves its child list alone.
        if (owner != null && owner != node) {
            owner.removeChild(getId(), node == null);
        }

        owner = node;

        if (updatePathCache()) {
            refreshValidity(true);
        }

        // Three cases: valid to valid with a new path re-registers and, under a UDT, reports this
        // member as changed; invalid to valid or valid to invalid goes through
        // onPathValidityChanged; invalid to invalid does nothing.
        if (isPathValid()) {
            if (oldPathValid) {
                TagPath newPath = getPath();
                if (!TypeUtilities.equals(oldPath, newPath)) {
                    onPathChanged();

                    if (getOwner() instanceof UdtNode) {
                        ((UdtNode) getOwner()).fireMembersChanged(
                            null,
                            null,
                            Arrays.asList(this),
                            null,
                            null
                        );
                    }
                }
            } else {
                onPathValidityChanged();
            }
        } else if (oldPathValid) {
            onPathValidityChanged();
        }
    }

    @Override
    public StructureNode getOwner() {
        return owner;
    }

    protected void startPropModel() {
        // calculate the change properties as you start up.
        propModel.startup();
        // Comparing against a null local config reports every property in the model as changed, so
        // the initial state is applied and published in full on activation.
        Set<Property<?>> allProps = new HashSet<>();
        calculateChangedProperties(allProps, null, propModel);
        managePropertyChanges(allProps);
    }

    @Override
    public boolean isInheritedNode() {
        return false;
    }

    @Override
    public boolean isPathValid() {
        return owner != null && owner.isValid() && owner.isPathValid();
    }

    @Override
    public void markAsDuplicate() {
        // Permanent until the tag is renamed in configureTag or removed.
        logger.debugf("[%s] Node is permanently invalid.", getId());
        synchronized (this) {
            valid = ValidityState.DUPLICATE_TAG;
        }
    }

    @Override
    public final boolean isValid() {
        return ValidityState.VALID.equals(valid);
    }

    /**
     * Recalculates the validity state, unless the tag is marked as a duplicate, and activates or deactivates the
     * tag when it changed.
     *
     * @return True if the state changed.
     */
    protected boolean refreshValidity(boolean fireEvent) {
        boolean fireChange;
        //only allow one thread at a time to change the validity state
        synchronized (this) {
            // Without this early return, recalculating would overwrite the duplicate mark with
            // VALID or INVALID_TRANSIENT.
            if (valid == ValidityState.DUPLICATE_TAG) {
                // DUPLICATE_TAG is a permanent invalidity state, only removal of the tag can fix it.
                return false;
            }

            boolean newState = calculateValidity();
            // A change is reported only when shouldRun flips. Both VALID and DUPLICATE_TAG count
            // as running, so INVALID_TRANSIENT to VALID fires and VALID to VALID does not.
            fireChange = valid.shouldRun() != newState;
            valid = newState ? ValidityState.VALID : ValidityState.INVALID_TRANSIENT;
        }

        // The listener runs outside the lock, so activate or deactivate is not called while this
        // node's monitor is held.
        if (fireChange) {
            onValidityChanged(valid.shouldRun());
        }

        return fireChange;
    }

    /**
     * Determine validity for an atomic tag. Basically check to see if there is some core config and then if the path
     * is valid. For inherited nodes, this uses the configuration owned by its parent, whereas for
     * standalone nodes it just needs its own config.
     *
     * @return True if the node is valid.
     */
    protected boolean calculateValidity() {
        if (!isPathValid()) {
            return false;
        }

        // A non-blank TypeId lets a non-inherited tag be treated as inherited, so it is valid with
        // only a parent config. Otherwise a local config is required.
        boolean inherited = isInheritedNode() ||
            !StringUtils.isBlank(getPropertyModel().getOrDefault(WellKnownTagProps.TypeId)); // a type id makes the tag function in this case.  Config still allowed

        return (inherited && (null != propModel.getParent())) || ((!inherited && null != propModel.getLocal()));
    }

    /**
     * Sets the configuration inherited from the owner. It is combined with the node's own "local" configuration.
     * If the tag is started and stays valid, the modified properties are passed to onInheritedPropertiesChanged.
     *
     * @param newConfig The config from the parent to set.
     */
    @Override
    public void setInheritedConfiguration(TagPropertyModel newConfig) {
        // The previous parent config and validity are captured before replacing them, to compute
        // the diff and to detect valid-to-valid transitions.
        PropertySet original = propModel.getParent();
        boolean wasValid = isValid();

        logger.tracef("[%s] Inherited configuration set=%s", getId(), newConfig);
        propModel.setParent(newConfig);
        ensureExtendedValueType(propModel);

        // guard against tags that are not started, allow those to fill in config from parent
        // but don't kick off any behavior
        if (isStarted()) {
            refreshValidity(true);

            if (wasValid && isValid()) {
                onInheritedPropertiesChanged(PropertyUtils.getModifiedProperties(original, newConfig));
            }
        }
    }

    private void ensureExtendedValueType(TagPropertyModel propModel) {
        if (propModel.isExtended(WellKnownTagProps.Value) && !propModel.isBound(WellKnownTagProps.Value)) {
            QualifiedValue qv = (QualifiedValue) propModel.getOrElse(
                WellKnownTagProps.Value,
                QualifiedValue.INITIAL_VALUE.derive()
            );
            DataType dataType = propModel.get(WellKnownTagProps.DataType);

            // An extended, unbound value is coerced to the configured data type. Locale.ENGLISH
            // makes text parsing independent of the gateway locale. Nothing happens without a
            // value or a data type.
            if (qv != null && qv.getValue() != null && dataType != null) {
                Object typed = TypeUtilities.coerceForLocale(qv.getValue(), dataType.getJavaType(), Locale.ENGLISH);
                propModel.set(WellKnownTagProps.Value, BasicQualifiedValue.fromObject(typed));
            }
        }
    }

    protected void calculateChangedProperties(Set<Property<?>> results, BoundPropertySet local, BoundPropertySet config) {
        results.addAll(PropertyUtils.getModifiedProperties(local, config));
    }

    /**
     * Configure the local/edit model definition. If there are property changes, those are applied to the prop model
     * and a configuration change is dispatched.
     *
     * @param newConfig The new configuration.  Passing in the same thing will cause no change.
     * @return True if the config was actually set.
     */
    @Override
    public boolean configureTag(BoundPropertySet newConfig) {
        logger.tracef("[%s] Local configuration set=%s", getId(), newConfig);

        Set<Property<?>> changed = new HashSet<>();
        // Captured before the model is changed, to compare the set of local properties afterwards.
        Collection<Property<?>> initialProps = (propModel.getLocal() != null)
            ? propModel.getLocal().getProperties()
            : Collections.emptySet();

        // check for any changes
        calculateChangedProperties(changed, propModel.getLocal(), newConfig);

        // inherited nodes can't change names, or the entirety of their values.
        // owner is in control of their tagtype
        if (isInheritedNode()) {
            changed.remove(WellKnownTagProps.Name);
            changed.remove(WellKnownTagProps.TagType);
            if (newConfig != null) {
                newConfig.remove(WellKnownTagProps.Name);
                newConfig.remove(WellKnownTagProps.TagType);
            }
        }

        if (changed.contains(WellKnownTagProps.Name)) {
            // refreshValidity never recomputes a DUPLICATE_TAG state, so a rename clears the mark
            // first; otherwise a duplicate could never become valid again.
            if (valid == ValidityState.DUPLICATE_TAG) {
                // a renamed duplicate tag gets its validity recalculated
                valid = ValidityState.INVALID_TRANSIENT;
                refreshValidity(false);
            }
        }

        logger.debugf("[%s] Handling property changes: %s", getId(), changed);

        boolean hasChanges = !changed.isEmpty();

        if (hasChanges) {
            // A diff is merged over the existing local config; any other set replaces it entirely.
            if (newConfig instanceof PropertySetDiff) {
                propModel.merge(newConfig);
            } else {
                propModel.setLocal(newConfig);
            }

            ensureExtendedValueType(propModel);

            if (isStarted()) {
                propModel.onPropertiesChanged(changed);
            }

            // notify about the config change; a change in the set of local properties counts as a structure change
            Collection<Property<?>> currentProps = (propModel.getLocal() != null)
                ? propModel.getLocal().getProperties()
                : Collections.emptySet();
            boolean propCountChanged;

            // Equal sizes can still hide a swap. For example, {Name, Value} to {Name, Enabled} has
            // two entries both times but counts as a structure change.
            if (initialProps.size() == currentProps.size()) {
                propCountChanged = !initialProps.containsAll(currentProps);
            } else {
                propCountChanged = true;
            }

            onConfigurationChanged(propCountChanged);
            return true;
        }

        return false;
    }

    protected void onConfigurationChanged(boolean propertyStructureChanged) {
        if (propertyStructureChanged) {
            dispatchPropSubscription(
                RuntimeTagProps.ConfigurationVersion,
                ConfigVersion.STRUCTURE_CHANGED
            );
        } else {
            dispatchPropSubscription(RuntimeTagProps.ConfigurationVersion);
        }
    }

    @Nullable
    protected BoundPropertySet getLocalConfiguration(boolean create) {
        BoundPropertySet ret = propModel.getLocal();
        if (ret == null && create) {
            ret = new BasicBoundPropertySet();
            propModel.setLocal(ret);
        }
        return ret;
    }

    protected void dispatchPropSubscriptions(Collection<Property<?>> props) {
        if (props == null) {
            return;
        }

        for (Property<?> p : props) {
            dispatchPropSubscription(p);
        }

        // After each property is fired, the whole collection is published once as
        // ModifiedProperties.
        propertyManager.fireSubscription(RuntimeTagProps.ModifiedProperties, () -> BasicQualifiedValue.fromObject(props));
    }

    protected void dispatchPropSubscription(Property<?> property) {
        synchronized (propertyManager) {
            propertyManager.fireSubscription(property);
        }
    }

    protected <T> void dispatchPropSubscription(Property<T> property, T value) {
        synchronized (propertyManager) {
            propertyManager.fireSubscription(property, () -> BasicQualifiedValue.fromObject(value));
        }
    }

    /**
     * Update tag behavior and publish events when inherited properties change. Properties overridden by the local
     * configuration are ignored, except for parameters.
     *
     * @param properties The properties that have changed either by type change or modification of a parent's/type's
     *                   config.
     */
    @Override
    public void onInheritedPropertiesChanged(Collection<Property<?>> properties) {
        if (properties == null || properties.isEmpty()) {
            return;
        }

        logger.debugf("[%s] Inherited properties changed: %s", getId(), properties);

        PropertySet local = getLocalConfiguration(false);
        // properties is filtered in place, so callers must pass a modifiable collection. Locally
        // overridden properties are dropped, but parameters always pass through.
        if (local != null && local.getCount() > 0) {
            // there is some local configuration, that wins (except for parameters)
            properties.removeIf(p ->
                !(p instanceof Parameter) &&
                local.contains(p) &&
                !WellKnownTagProps.Parameters.equals(p)
            );
        }

        if (!properties.isEmpty()) {
            propModel.onPropertiesChanged(properties);
        }
    }

    protected void managePropertyChangesIfStarted(Collection<Property<?>> props) {
        if (isStarted()) {
            managePropertyChanges(props);
        } else {
            getLogger().debugf("[%s] Ignoring property changes for tag that is either not valid or inactive.", getId());
        }
    }

    /**
     * Listener for changes from the property model. Changes are only managed while the tag is activated, or when
     * the type id changed.
     *
     * @param props The properties that changed.
     */
    protected final void manageChangesFromPropModel(Collection<Property<?>> props) {
        // When not activated, a TypeId change is still processed; all other changes are dropped
        // until activation.
        if (isActivated() || props.contains(WellKnownTagProps.TypeId)) {
            managePropertyChanges(props);
        }
    }

    /**
     * Applies a set of changed properties to the tag, dispatches them to subscribers and informs an owning UdtNode.
     *
     * @param props The properties that changed either by type/parent change or local config/property modification.
     */
    protected final void managePropertyChanges(Collection<Property<?>> props) {
        // The order is apply to the tag, then notify subscribers, then tell an owning UDT, so
        // subscribers see state that has already been applied.
        if (props == null || props.isEmpty()) {
            return;
        }

        getLogger().tracef("[%s] Managing property changes: %s", getId(), props);
        applyPropertyChangesToTag(props);
        dispatchPropSubscriptions(props);

        if (getOwner() instanceof UdtNode) {
            ((UdtNode) getOwner()).fireMemberPropertiesChanged(getId(), props, false);
        }
    }

    protected void applyPropertyChangesToTag(Collection<Property<?>> props) {
        // manage name changes
        if (props.contains(WellKnownTagProps.Name)) {
            // keep the owner informed...
            if (getOwner() != null) {
                getOwner().updateChildName(
                    getId(),
                    getName()
                );
                onPathChanged();
            }
        } else if (props.contains(WellKnownTagProps.ReadPermissions)) {
            // re-register when read permissions change
            registerSubscription();
        }
    }

    protected void registerSubscription() {
        // Make sure to check for the existence of the subscriptionManager here.
        if (isStarted() && getProviderContext() != null && getProviderContext().getSubscriptionManager() != null) {
            // Old property subscriptions are cleared before registering again, so they are not
            // kept alongside the new registration.
            safeClearSubscriptions();

            getProviderContext().getSubscriptionManager().register(getPath(), this);
        }
    }

    private void safeClearSubscriptions() {
        ProviderSubscriptionManager subscriptionManager = getProviderContext().getSubscriptionManager();
        // Since we are clearing out the listening properties, we'll lose events coming in during this gap
        // To avoid this, we sync the whole un/re subscription process if we can
        try {
            // Only the known implementation offers runSynchronized. With it, clearing happens
            // while the manager is locked, so no incoming events fall into the gap between
            // clearing and registering.
            if (subscriptionManager instanceof ProviderSubscriptionManagerImpl) {
                ((ProviderSubscriptionManagerImpl) subscriptionManager).runSynchronized(propertyManager::clearSubscriptions);
            } else { // Otherwise, we just do a regular un/re subscription that leaves us prone to missing events
                propertyManager.clearSubscriptions();
            }
        } catch (Exception e) {
            logger.error("Error clearing tag subscriptions.", e);
        }
    }

    @Override
    public TagPropertyModel getPropertyModel() {
        return propModel;
    }

    @Override
    public BasicTagConfigurationModel getEditModel(boolean localOnly) {
        // With localOnly, no parent config is included.
        BoundPropertySet parentModel = null;

        if (!localOnly) {
            parentModel = (propModel.getParent() == null) ? null : new BasicBoundPropertySet(propModel.getParent());
        }

        BoundPropertySet local = propModel.getLocal();
        // Serialization cloning gives the edit model a local config separate from the live model;
        // an absent local config becomes an empty set.
        BoundPropertySet localClone = (local == null) ? new BasicBoundPropertySet() : CloneUtil.cloneBySerialization(local);
        BasicTagConfigurationModel m = new BasicTagConfigurationModel(
            this.getPath(),
            localClone,
            parentModel,
            isInheritedNode(),
            false,
            getCoreType()
        );

        return m;
    }

    @Override
    public final boolean isStarted() {
        return started;
    }

    public final boolean isActivated() {
        return activated;
    }

    /**
     * place to refresh validity and pass events to owner values, or manage
     * any other state dependencies on path validity.
     */
    @Override
    public void onPathValidityChanged() {
        logger.tracef("[%s] path validity changed->%s. Started = %s. %s",
            getId(),
            isPathValid(),
            started,
            started ? "Will refresh validity." : "Won't refresh, not started."
        );

        if (isStarted()) {
            refreshValidity(true);
        }
    }

    /**
     * Activation also requires the tag to be started. Deactivation happens whenever the tag
     * becomes invalid.
     */
    protected void onValidityChanged(boolean valid) {
        logger.debugf("[%s] validity changed -> %s. Started = %s.", getId(), valid, started);

        if (valid) {
            if (started) {
                activate();
            }
        } else {
            deactivate(ShutdownReason.Invalid);
        }
    }

    @Override
    public void startup() {
        try (
            LoggerEx.MDCClosable ignored = logger.mdcPutClosable("tag", getName())
        ) {
            if (!started) {
                startupInternal();
            } else {
                logger.tracef("[%s] Attempted to start already started tag, ignoring.", getId());
            }
        } catch (Exception e) {
            logger.errorf("[%s] Unexpected error during tag startup. Tag will not function correctly. Path: %s",
                getId(),
                getPath(),
                e
            );
        }
    }

    protected void startupInternal() {
        logger.debugf("[%s] Starting tag '%s'.", getId(), getName());

        // Called before started is set, so onValidityChanged does not activate here; activation
        // happens once, just below. An invalid result still passes through deactivate.
        refreshValidity(false);

        if (valid.shouldRun()) {
            activate();
        } else {
            logger.tracef("[%s] Won't activate, invalid state: %s ['%s']",
                getId(),
                valid,
                getName()
            );
        }

        // Set after activation, so validity events raised during activation do not trigger a
        // second activate.
        started = true;
        logger.tracef("[%s] Tag started", getId(), getName());
    }

    protected void activate() {
        // The path is refreshed before registration so the subscription manager gets the current
        // path.
        updatePathCache();
        logger.debugf("[%s] Activating tag '%s'.", getId(), getName());

        startPropModel();
        getProviderContext().getSubscriptionManager().register(getPath(), this);
        activated = true;
    }

    @Override
    public void shutdown(ShutdownReason reason) {
        try (
            LoggerEx.MDCClosable ignored = logger.mdcPutClosable("tag", getName())
        ) {
            if (started) {
                logger.debugf("[%s] Shutdown tag '%s'. Reason=%s", getId(), getName(), reason);
                // Cleared before deactivating, so a validity change raised during deactivation
                // cannot reactivate the tag; onValidityChanged activates only when started.
                started = false;
                deactivate(reason);
            } else {
                logger.tracef("[%s] Attempted to shut down already stopped tag, ignoring.", getId());
            }
        } catch (Exception e) {
            logger.errorf("[%s] Unexpected error during tag shutdown. Path: %s", getId(), getPath(), e);
        }
    }

    protected void deactivate(ShutdownReason reason) {
        safeClearSubscriptions();
        propModel.shutdown();

        activated = false;
        logger.debugf("[%s] Deactivated tag '%s'", getId(), getName());
    }


    /**
     * Sets or clears the subscription on the default property of the property manager.
     *
     * @param subscription The subscription to set, or null to unsubscribe.
     */
    @Override
    public void setSubscription(NodeSubscription subscription) {
        try (
            LoggerEx.MDCClosable ignored = logger.mdcPutClosable("tag", getName())
        ) {
            // A null property key addresses the manager's default subscription.
            if (subscription == null) {
                propertyManager.unsubscribe(null);
            } else {
                propertyManager.subscribe(null, subscription);
            }
        }
    }

    protected QualifiedValue getPropertyQualifiedValue(Property<?> prop) {
        QualifiedValue ret;
        try {
            ret = BasicQualifiedValue.fromObject(getPropertyValue(prop));
        } catch (PropertyNotFoundException e) {
            // A missing property becomes a NOT_FOUND quality with a localized message naming the
            // property path, instead of an exception.
            ret = BasicQualifiedValue.NOT_FOUND.derive(
                BundleUtil.i18n("TagQualities.PathNotFound", getPath().getChildPath(prop))
            );
        }

        return ret;
    }

    protected <T> T getWellKnownPropertyValue(Property<T> prop) {
        try {
            return getPropertyValue(prop);
        } catch (PropertyNotFoundException e) {
            return prop.getDefaultValue();
        }
    }

    @Override
    @Nullable
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        // Answered with the current time on every call, so each read yields a new version.
        if (RuntimeTagProps.ConfigurationVersion.equals(prop)) {
            return (T) Long.valueOf(System.currentTimeMillis());
        }

        if (RuntimeTagProps.Browse_Value.equals(prop)) {
            return (T) new BrowseValue(this.getDisplayValue());
        }

        if (RuntimeTagProps.NodeDescription.equals(prop)) {
            return (T) this.getBrowseInfo();
        }

        if (RuntimeTagProps.ModifiedProperties.equals(prop)) {
            return (T) Collections.emptySet();
        }

        if (WellKnownParameters.TagName.equals(prop)) {
            return (T) this.getName();
        }

        if (WellKnownTagProps.Path.equals(prop)) {
            return (T) getPath();
        }

        // Only untyped properties with no default and no entry in the model count as missing. Any
        // other property falls back to its default value.
        if (prop.getType() == Object.class &&
            prop.getDefaultValue() == null &&
            !getPropertyModel().contains(prop)) {
            throw new PropertyNotFoundException(prop);
        }

        return getPropertyModel().getOrDefault(prop);
    }

    protected Property<?> getDefaultTagSubscriptionProp() {
        return WellKnownTagProps.Value;
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        boolean valid = isValid();

        sample.addMessage(
            "Tag Definition Valid?",
            Boolean.toString(valid),
            valid ? DiagnosticsSample.DiagnosticLevel.INFO : DiagnosticsSample.DiagnosticLevel.WARN
        );
        sample.addMessage(
            "Tag id",
            getId().toString(),
            DiagnosticsSample.DiagnosticLevel.INFO
        );

        propertyManager.sampleDiagnostics(sample);
    }

    protected Collection<Property<?>> getBrowsableProperties() {
        return Collections.emptyList();
    }


    @Override
    public Optional<PermissionsConfig> getReadPermissions() {
        PermissionsConfig readPermissions = getWellKnownPropertyValue(WellKnownTagProps.ReadPermissions);
        return Optional.ofNullable(readPermissions);
    }

    @Override
    public Optional<PermissionsConfig> getWritePermissions() {
        PermissionsConfig writePermissions = getWellKnownPropertyValue(WellKnownTagProps.WritePermissions);
        return Optional.ofNullable(writePermissions);
    }

    @Override
    public Optional<Boolean> isReadOnly() {
        Boolean readOnly = getWellKnownPropertyValue(WellKnownTagProps.ReadOnly);
        return Optional.ofNullable(readOnly);
    }

    /**
     * Nested subscription manager that serves the tag's properties, reads and writes, and keeps the derived
     * browse value, quality and timestamp subscriptions up to date.
     */
    protected class TagPropertySubscriptionManager extends AbstractNodePropertyManager implements Diagnosable {

        protected LoggerEx getLogger() {
            return TagLoggers.EXEC_SUBSCRIPTIONS;
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            sample.addMessage(
                "Is Leased",
                Boolean.toString(isLeased()),
                DiagnosticsSample.DiagnosticLevel.INFO
            );
        }

        protected Collection<Property<?>> getPublishedProperties() {
            return BasicTagDefinition.this.getBrowsableProperties();
        }

        @Override
        protected NodeDescription createDescriptionFor(Property<?> p) {
            // Value gets a special description carrying the data type and the tag's display value;
            // other properties use the inherited description.
            if (WellKnownTagProps.Value.equals(p)) {
                NodeDescription.NodeDescriptionBuilder builder = NodeDescription.newBuilder();
                builder
                    .name(p.getName())
                    .objectType(TagObjectType.Property)
                    .dataType(getKnownPropertyValue(WellKnownTagProps.DataType)) // may be null for BasicTagDefinition
                    .value(BasicTagDefinition.this.getDisplayValue());

                descriptionModifiers.forEach(m -> m.configureDescription(p, builder));
                return builder.build();
            }

            return super.createDescriptionFor(p);
        }

        protected Property<?> getDefaultSubscriptionProp() {
            return BasicTagDefinition.this.getDefaultTagSubscriptionProp();
        }

        public boolean isLeased() {
            // The default subscription, keyed by null, is checked first; otherwise a subscription
            // to Value decides whether the tag is leased.
            NodeSubscription s = getTarget(null);

            if (s != null) {
                return s.isLeased();
            }

            s = getTarget(WellKnownTagProps.Value);
            return s != null && s.isLeased();
        }

        /**
         * Also handles the JSON config and secure JSON value properties.
         */
        @Override
        public Node getPropertyNode(Property<?> prop) {
            // The comparisons below use the instance returned by the directory; each call creates
            // a new node.
            prop = TagPropertyDirectory.getInstance().locateRegistered(prop);

            if (JsonConfigNode.PROPERTY.equals(prop)) {
                return new JsonConfigNode(
                    gatewayContext(),
                    BasicTagDefinition.this.getPath(),
                    getSubscriptionMonitor(prop)
                );
            }

            if (SecureJsonValueNode.PROPERTY.equals(prop)) {
                return new SecureJsonValueNode(
                    gatewayContext(),
                    BasicTagDefinition.this,
                    getSubscriptionMonitor(prop)
                );
            }

            return super.getPropertyNode(prop);
        }

        private GatewayContext gatewayContext() {
            GatewayProviderContext c = BasicTagDefinition.this.getProviderContext();
            return (c == null) ? null : c.getGatewayContext();
        }

        protected <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
            // A null property means the default subscription property, which is Value unless a
            // subclass overrides getDefaultTagSubscriptionProp.
            if (prop == null) {
                prop = (Property<T>) getDefaultSubscriptionProp();
            }

            if (prop == null) {
                return null;
            }

            return BasicTagDefinition.this.getPropertyValue(prop);
        }

        protected <T> T getKnownPropertyValue(Property<T> prop) {
            try {
                return getPropertyValue(prop);
            } catch (PropertyNotFoundException e) {
                return prop.getDefaultValue();
            }
        }

        @Override
        public void readProperty(Property<?> prop, CompletableFuture<QualifiedValue> cf, SecurityContext security) {
            if (WellKnownTagProps.Value.equals(prop)) {
                BasicTagDefinition.this.read(cf, security, Optional.empty());
            } else {
                super.readProperty(prop, cf, security);
            }
        }

        private <T> void doWriteProperty(Property<T> prop, CompletableFuture<QualityCode> cf, Object value) {
            T coerced;
            try {
                if (value instanceof QualifiedValue) {
                    value = ((QualifiedValue) value).getValue();
                }

                // null-safe coercion, the value may be null
                coerced = (T) TypeUtilities.coerceNullSafe(value, prop.getType());
            } catch (ClassCastException cce) {
                cf.complete(QualityCode.Error_TypeConversion.derive(cce.getMessage()));
                return;
            }

            // Compared against the coerced value. Equal values complete Good without touching the
            // configuration.
            boolean valueChanged = !TypeUtilities.equals(BasicTagDefinition.this.propModel.get(prop), coerced);
            if (!valueChanged) {
                cf.complete(QualityCode.Good);
                return;
            }

            // A diff is used so configureTag merges this single property instead of replacing the
            // whole local config.
            BoundPropertySetDiff config = new BoundPropertySetDiff();
            config.set(new PropertyValue(prop, coerced));

            // The future is completed before the value is persisted, so persistence happens after
            // the writer sees Good.
            if (BasicTagDefinition.this.configureTag(config)) {
                cf.complete(QualityCode.Good);
                BasicTagDefinition.this.persistProperty(prop, coerced);
            } else {
                cf.complete(QualityCode.Error.derive(String.format("Error writing to %s.%s", BasicTagDefinition.this.getPath(), prop)));
            }
        }

        public <T> void writeProperty(Property<T> prop, CompletableFuture<QualityCode> cf, SecurityContext security, Object value) {
            if (WellKnownTagProps.Value.equals(prop)) {
                BasicTagDefinition.this.write(cf, security, value, Optional.empty());
            } else {
                doWriteProperty(prop, cf, value);
            }
        }

        /**
         * Fires the subscription for a property, then updates the derived browse value and, for the value property,
         * the quality and timestamp subscriptions.
         *
         * @param prop The property that changed.
         * @param valueSupplier A means to get the value from the property managers owner.
         */
        @Override
        public void fireSubscription(Property<?> prop, Supplier<QualifiedValue> valueSupplier) {
            super.fireSubscription(prop, valueSupplier);

            // check for keys affecting the browse value
            if (RuntimeTagProps.BROWSE_VALUE_PROPS.contains(prop) && hasTarget(RuntimeTagProps.Browse_Value)) {
                BrowseValue bv;
                QualifiedValue v = valueSupplier.get();

                if (RuntimeTagProps.ConfigurationVersion.equals(prop)) {
                    // ConfigurationVersion normally carries getPropertyValue's current time in
                    // milliseconds, so only the -1 sentinel from onConfigurationChanged(true)
                    // marks a structure change. Only then does the browse value carry a fresh
                    // timestamp; any other configuration change sends 0.
                    boolean structureChanged = (Long) v.getValue() == ConfigVersion.STRUCTURE_CHANGED;
                    bv = new BrowseValue(
                        BasicTagDefinition.this.getBrowseInfo(),
                        structureChanged ? System.currentTimeMillis() : 0L
                    );
                } else if (RuntimeTagProps.ChildrenConfigurationVersion.equals(prop)) {
                    bv = new BrowseValue(TypeUtilities.toLong(v.getValue()));
                } else if (RuntimeTagProps.VisualAttributes.contains(prop)) {
                    bv = new BrowseValue(BasicTagDefinition.this.getBrowseInfo());
                } else {
                    bv = new BrowseValue(v);
                }

                fireSubscription(
                    RuntimeTagProps.Browse_Value,
                    () -> BasicQualifiedValue.fromObject(bv)
                );
            }

            // value changes also refresh the quality and timestamp subscribers
            if (WellKnownTagProps.Value.equals(prop)) {
                if (hasTarget(WellKnownTagProps.Quality))
                    fireSubscription(WellKnownTagProps.Quality);
                if (hasTarget(WellKnownTagProps.Timestamp))
                    fireSubscription(WellKnownTagProps.Timestamp);
            }
        }
    }

    private interface ConfigVersion {
        /**
         * Sentinel for "the set of local properties changed". It must stay a value that
         * System.currentTimeMillis() cannot return, because fireSubscription compares against it
         * to tell it apart from an ordinary configuration version.
         */
        long STRUCTURE_CHANGED = -1L;
    }

    /**
     * Validity state of the tag definition. DUPLICATE_TAG stays until the tag is renamed or removed.
     */
    protected enum ValidityState {
        INVALID_TRANSIENT,
        DUPLICATE_TAG,
        VALID;

        /**
         * True for both VALID and DUPLICATE_TAG; only INVALID_TRANSIENT stops the tag from
         * running.
         */
        public boolean shouldRun() {
            return this != INVALID_TRANSIENT;
        }
    }

}
