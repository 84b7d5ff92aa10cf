/*
 * Manages one tag node in a gateway tag provider. It holds the tag's property model, its place
 * under an owning structure node, and its start and activation state. Config arrives through
 * configureTag and setInheritedConfiguration. Changes then flow from the property model's change
 * listener into managePropertyChanges, which applies side effects such as renames and permission
 * changes and then fires property subscriptions through the inner subscription manager. Validity
 * is recomputed when the owner, path or inherited configuration changes, and it decides whether
 * startup activates the tag. The subscription manager also mirrors changes into browse-value
 * subscriptions and routes property reads and writes back into the tag.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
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
import com.garvozo.ignition.gateway.tags.runtime.nodes.ext.PermissionNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ext.SecureJsonValueNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.resource.FolderResources;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;
import com.garvozo.ignition.gateway.tags.subscriptions.ProviderSubscriptionManager;
import com.garvozo.ignition.gateway.tags.subscriptions.ProviderSubscriptionManagerImpl;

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
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class BasicTagDefinition implements TagNode, BrowsableNode, Diagnosable {
    /**
     * Placeholder root for tags with no owner; getPath and updatePathCache put the tag's name
     * under it, so a detached tag still has a path.
     */
    protected static final TagPath INVALID_PATH = new BasicTagPath("", Collections.singletonList("_invalid_"));

    protected static final LoggerEx logger = TagLoggers.EXEC_CORE;

    /**
     * Identity of this node, used to look it up in its owner and in log lines; fixed for the
     * node's lifetime.
     */
    private final NodeId id;
    private final GatewayProviderContext context;

    /**
     * Created as an inner instance, so it can read this tag's path, properties and browse info for
     * every subscription it serves.
     */
    protected final TagPropertySubscriptionManager propertyManager = new TagPropertySubscriptionManager();
    /**
     * Holds local and inherited (parent) config; replaced only through instantiatePropertyModel in
     * the constructor.
     */
    TagPropertyModel propModel;

    private StructureNode owner = null;
    private TagPath path = null;
    /**
     * started means startup was requested and not yet undone by shutdown or delete; activated
     * means the property model is running and the path is registered with the provider's
     * subscription manager.
     */
    boolean started = false;
    boolean activated = false;
    /**
     * Starts invalid until refreshValidity finds an owner with a valid path and the needed config.
     */
    ValidityState valid = ValidityState.INVALID_TRANSIENT;

    public BasicTagDefinition(NodeId id, GatewayProviderContext context) {
        this.id = id;
        this.context = context;
        // The overridable factory runs inside this constructor, so a subclass override executes
        // before that subclass's own field initializers.
        this.propModel = instantiatePropertyModel();
        // Every change the model reports goes through manageChangesFromPropModel, which filters by
        // activation state.
        propModel.setChangeListener(this::manageChangesFromPropModel);
    }

    /**
     * Reads the tag's own Enabled flag, defaulting to true; the owner chain is not consulted here,
     * unlike shouldBeEnabled.
     */
    @Override
    public boolean isEnabled() {
        return getPropertyModel().getNonNull(WellKnownTagProps.Enabled, true);
    }

    /**
     * Exposes the raw state so subclasses can tell a duplicate from a transient invalid state,
     * which isValid cannot.
     */
    protected ValidityState getValidityState() {
        return valid;
    }

    /**
     * Only atomic tags ask the actor factory for a browse value; other types report an unsupported
     * value, and any exception becomes an error-quality value carrying the exception message.
     */
    protected QualifiedValue getDisplayValue() {
        try {
            if (getCoreType() == TagObjectType.AtomicTag) {
                return getProviderContext().getActorFactory().getBrowseValue(ActorClassification.VALUE, getPropertyModel());
            } else {
                return QualifiedValue.UNSUPPORTED.derive();
            }
        }
        catch (Exception e) {
            return QualityCode.Error_Exception.derive(e.getMessage()).toValue();
        }
    }

    @Override
    public Optional<PropertyValueSource> getExpressionBindablePropertyModel() {
        return Optional.empty();
    }

    /**
     * Extensible way of constructing the property model - can be overridden to provide
     * a custom instance.
     * @return an instance of TagPropertyModel or a subclass.
     */
    protected TagPropertyModel instantiatePropertyModel() {
        // The constructor calls this once, so an override decides the model type for the node's
        // whole life.
        return new TagPropertyModel();
    }

    /**
     * Gets the core name from the property model.
     * @return the name
     */
    @Override
    public @NonNull String getName() {
        // defaultString maps a missing name to an empty string, so callers building paths never
        // receive null.
        return StringUtils.defaultString(propModel.getOrDefault(WellKnownTagProps.Name));
    }

    /**
     * @return a direct reference to the full path
     */
    @Override
    public TagPath getPath() {
        // Returns the cached path once one exists; before that it builds a throwaway child of
        // INVALID_PATH on every call.
        return path == null ? INVALID_PATH.getChildPath(getName()) : path;
    }

    @Override
    public DataType getDataType() {
        // Falls back to Int4 when the model has no DataType.
        return getPropertyModel().getNonNull(WellKnownTagProps.DataType, DataType.Int4);
    }

    // If true, we need to change the subscription structure.
    protected boolean updatePathCache() {
        // Compares full string forms of old and new path. For example, a tag named B moving from
        // owner A to owner C changes A/B to C/B and returns true, while a recomputation that
        // yields the same string returns false; the first computation (no previous cache) returns
        // true.
        TagPath curPath = path;
        if (owner != null) {
            path = owner.getPath().getChildPath(getName());
        }
        else {
            path = INVALID_PATH.getChildPath(getName());
        }

        if (curPath == null) {
            return path != null;
        }
        else if (path == null) {
            return true;
        }
        else {
            return !curPath.toStringFull().equals(path.toStringFull());
        }
    }

    /**
     * Lease state is read from the subscription manager; setLeased only logs.
     */
    public boolean isLeased() {
        return propertyManager.isLeased();
    }

    // Called by the owner when this tag's path is changed.
    @Override
    public void onParentPathChanged() {
        // Subscriptions are rebuilt only when the recomputed path differs from the cached one.
        if (updatePathCache()) {
            updateSubscriptionSystemWithPath();
        }
    }

    /**
     * Re-registers under the new path and reports Path as a changed property; nothing happens on
     * an inactive tag beyond the log line, since the path is registered again on activation.
     */
    private void updateSubscriptionSystemWithPath() {
        if (getLogger().isDebugEnabled()) {
            getLogger().debugf("[%s] Tag path changed to '%s'", getId(), getPath());
        }
        Collection<Property<?>> path = Collections.singleton(WellKnownTagProps.Path);

        if (isActivated()) {
            syncSubscriptions(true);
            getPropertyModel().onPropertiesChanged(path);
        }
    }

    public GatewayProviderContext getProviderContext() {
        return context;
    }

    public boolean isActive() {
        // Treats a missing provider context as inactive rather than failing.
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

    /**
     * Reads owner once into a local so a concurrent setOwner cannot null it between the check and
     * the call.
     */
    public @Nullable NodeId getFolderId() {
        StructureNode finalOwner = owner;
        return finalOwner != null ? finalOwner.getId() : null;
    }

    /**
     * Stores the value in local config, creating local config if absent, and immediately asks the
     * storage manager to save the whole node.
     */
    public <T> void persistProperty(Property<T> prop, T value) {
        persistProperty(PropertyValue.of(prop, value));
    }

    public void persistProperty(PropertyValue pv) {
        getOrCreateLocalConfiguration().set(pv);
        save();
    }

    /**
     * Same as persistProperty but stores a binding rather than a fixed value.
     */
    public void persistBoundProperty(Property<?> prop, BoundValue value) {
        getOrCreateLocalConfiguration().setBoundValue(prop, value);
        save();
    }

    /**
     * Hook for subclasses to choose what gets saved; the default is the local config, which may be
     * null for a tag that has none.
     */
    protected @Nullable BoundPropertySet getConfigurationToSave() {
        return getLocalConfiguration();
    }

    @Override
    public void save() {
        context.getStorageManager().save(this);
    }

    @Override
    public @Nullable BoundPropertySet getConfigToPersist() {
        return getConfigurationToSave();
    }

    @Override
    public void delete(boolean save) {
        logger.debugf("[%s] Deleting node", getId());
        FolderResources fr;
        try {
            fr = save ? getFolderResources() : null;
            deactivate(ShutdownReason.Deleted);
            started = false;

            setOwner(null);
            if (fr != null) {
                context.getStorageManager().delete(this, fr, getDeleteScope());
            }
        }
        catch (Exception e) {
            logger.error(String.format("Error deleting tag node '%s'.", getId()), e);
        }
    }

    @Override
    public @Nullable FolderResources getFolderResources() {
        // Walks from this node up through its owners and returns the resources of the nearest
        // FolderNode whose resources are non-null, or null if none is found.
        FolderResources resources = null;

        TagNode node = this;
        while (resources == null && node != null) {
            if (node instanceof FolderNode fn) {
                resources = fn.resources;
            }
            node = node.getOwner();
        }
        return resources;
    }

    private DeletionDescriptor.Scope getDeleteScope() {
        // Folders and UDT types use folder scopes; every other type uses tag scopes, each split by
        // whether the node is inherited.
        boolean folderType = getCoreType() == TagObjectType.Folder || getCoreType() == TagObjectType.UdtType;
        if (folderType) {
            return isInheritedNode() ? DeletionDescriptor.Scope.InheritedFolder : DeletionDescriptor.Scope.Folder;
        }
        else {
            return isInheritedNode() ? DeletionDescriptor.Scope.InheritedTag : DeletionDescriptor.Scope.Tag;
        }
    }

    @Override
    public void reinitialize() {
        logger.debugf("Reinitializing tag %s", getPath());
        // Captures started first because shutdown clears it; a tag that was stopped stays stopped
        // after reinitializing.
        boolean s = started;
        shutdown(ShutdownReason.Restart);
        if (s) startup();
    }

    @Override
    public @NonNull TagObjectType getCoreType() {
        // Defaults to AtomicTag when no TagType is configured.
        return getPropertyModel().getNonNull(WellKnownTagProps.TagType, TagObjectType.AtomicTag);
    }

    /**
     * Enabled only when the tag has an owner, that owner reports enabled, and the given config's
     * Enabled is true or absent; a detached tag is therefore always disabled here.
     */
    protected boolean shouldBeEnabled(PropertySet versionedConfig) {
        return getOwner() != null && getOwner().shouldBeEnabled() &&
            versionedConfig.getNonNull(WellKnownTagProps.Enabled, true);
    }

    /* Browsable Node */
    @Override
    public final NodeDescription getBrowseInfo(BrowseFilter.@Nullable Meta meta) {
        // Final so every subclass reports the same core fields; subclasses add to the description
        // only through configureBrowseInfo, which runs after the Disabled attribute is applied.
        var builder = NodeDescription.newBuilder(meta)
                                     .name(getName())
                                     .subTypeId(getPropertyModel().getOrDefault(WellKnownTagProps.ValueSource))
                                     .fullPath(getPath())
                                     .objectType(getCoreType())
                                     .hasChildren(hasChildren())
                                     .tooltip(getPropertyModel().getOrElse(WellKnownTagProps.Tooltip, null))
                                     .value(getDisplayValue());

        if (!shouldBeEnabled(getPropertyModel())) {
            builder = builder.attributes(CommonTagAttributes.Disabled);
        }

        configureBrowseInfo(builder);
        return builder.build();
    }

    protected long getBrowseVersion() {
        // Uses wall-clock time as the version, so each structure change seen by fireSubscription
        // yields a new, larger version.
        return System.currentTimeMillis();
    }

    /**
     * Allow for subclasses to configure browse information. Called from getBrowseInfo before the
     * description is built.
     *
     * @param builder the NodeDescriptionBuilder
     */
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {

        // If this is an actual value-type tag, derive remaining attributes from the value/providerType.

        if (getCoreType() == TagObjectType.AtomicTag && getProviderContext() != null) {
            // Data-type and value-source traits come from the actor factory only for atomic tags
            // with a provider context, and security attributes are added only in that case.
            ActorManagementFactory registry = getProviderContext().getActorFactory();
            registry.configureBrowseTraits(builder, getPropertyModel());
            applySecurityAttributes(builder);
        }

        // The Override attribute marks an inherited node that has at least one local property
        // overriding its inherited config.
        BoundPropertySet localMap = getPropertyModel().getLocal();
        if (isInheritedNode() && (localMap != null && localMap.getCount() > 0)) {
            builder.attributes(CommonTagAttributes.Override);
        }

        // TypeColor is stored as an integer colour and becomes a colour attribute only when
        // present.
        Integer hex = getPropertyModel().get(WellKnownTagProps.TypeColor);
        if (hex != null) {
            builder.attributes(new TagColorAttribute(hex));
        }
    }

    protected void applySecurityAttributes(NodeDescription.NodeDescriptionBuilder builder) {
        // Missing permissions count as the default config and a missing ReadOnly counts as false,
        // so the Security attribute appears only when read or write permissions are non-empty or
        // the tag is read-only.
        PermissionsConfig readPermissions = getReadPermissions().orElse(PermissionsConfig.DEFAULT);
        PermissionsConfig writePermissions = getWritePermissions().orElse(PermissionsConfig.DEFAULT);
        boolean readonly = isReadOnly().orElse(false);

        if (!readPermissions.isEmpty() || readonly || !writePermissions.isEmpty()) {
            builder.attributes(CommonTagAttributes.Security);
        }
    }

    @Override
    public boolean hasChildren() {
        // Plain tags are leaves; structure subclasses override both this and getChildNode.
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
    public Node getPropertyNode(Property<?> p) {
        // A null property means the tag itself, which by default is this node.
        if (p == null) {
            return getDefaultPropertyNode();
        }
        else {
            return propertyManager.getPropertyNode(p);
        }
    }

    @Override
    public QualityCode browse(List<NodeDescription> nodes, BrowseFilter filter, int givenOffset, AtomicInteger currentOffset) {
        // Browsing beneath a tag lists its properties, delegated to the subscription manager.
        return propertyManager.browse(nodes, filter, givenOffset, currentOffset);
    }

    @Override
    public void setLeased(boolean value) {
        // Only logged; isLeased reads the lease from the current subscriptions instead.
        logger.debugf("[%s] Leased set = %s", getId(), value);
    }

    /**
     * Set the owner of this tag - should be folder or a provider.
     * @param node the owning folder
     */
    @Override
    public void setOwner(StructureNode node) {
        // Old path and old path validity are captured before the owner changes, because both are
        // needed afterwards to decide between a storage move and a validity notification.
        TagPath oldPath = path;
        boolean oldPathValid = isPathValid();

        // The second argument is true when the tag is being detached with no new owner, as opposed
        // to moving elsewhere.
        if (owner != null && owner != node) {
            // We're being removed from the owner
            owner.removeChild(this.getId(), node == null);
        }

        owner = node;

        // Update our path
        boolean pathChanged = updatePathCache();

        // Validity is recomputed only when the path string changed; a same-path reattach keeps its
        // state.
        if (pathChanged) {
            // Update our validity, its one of the things that can be influenced here
            refreshValidity();
        }

        if (isPathValid()) {
            if (oldPathValid) {
                // Make sure the path really changed; if so, tell the storage manager about the move.
                pathChanged |= updatePathCache();
                // Path valid before and after: a changed path means a move, so storage is told the
                // old path and subscriptions are rebuilt. A UDT owner is also told this member
                // changed.
                if (pathChanged) {
                    context.getStorageManager().move(oldPath, this);
                    updateSubscriptionSystemWithPath();
                    onParentPathChanged();

                    // Alert UDT parent that members have changed.
                    if (getOwner() instanceof UdtNode) {
                        ((UdtNode) getOwner()).fireMembersChanged(null, null, List.of(this), null, null);
                    }
                }
            }
            else {
                // Path became valid (for example first attachment under a valid folder), so
                // validity is refreshed if started.
                onPathValidityChanged();
            }
        }
        else if (oldPathValid) {
            // Path became invalid (for example detached or moved under an invalid folder); the
            // same refresh can deactivate the tag.
            onPathValidityChanged();
        }
    }

    @Override
    public StructureNode getOwner() {
        return owner;
    }

    /**
     * Encapsulate the action of starting the property model, then dispatch all of its properties
     * as changed.
     */
    protected void startPropModel() {
        // Comparing against null local config counts every property as changed, so all initial
        // values are dispatched once to subscribers right after startup.
        propModel.startup();
        Set<Property<?>> allProps = new HashSet<>();
        calculateChangedProperties(allProps, null, propModel);
        managePropertyChanges(allProps);
    }

    @Override
    public boolean isInheritedNode() {
        // Base tags are never inherited; subclasses representing UDT members override this.
        return false;
    }

    @Override
    public boolean isPathValid() {
        // Recursive: valid only if every ancestor up to a root reports itself valid with a valid
        // path; a detached node is never path-valid.
        return owner != null && owner.isValid() && owner.isPathValid();
    }

    /**
     * Marks the node invalid as a duplicate. Validity refreshes won't set it valid again; only a name
     * change clears this state.
     */
    @Override
    public void markAsDuplicate() {
        // Locked like refreshValidity so the duplicate mark cannot be overwritten by a concurrent
        // refresh.
        logger.debugf("[%s] Node is permanently invalid.", getId());
        synchronized (this) {
            this.valid = ValidityState.DUPLICATE_TAG;
        }
    }

    /**
     * Get whether this tag is valid - we use this to control whether we run or not.
     *
     * @return whether this tag is valid
     */
    @Override
    public final boolean isValid() {
        // Only VALID counts here, although a duplicate still returns true from shouldRun.
        return ValidityState.VALID.equals(valid);
    }

    protected void refreshValidity() {
        // The state is read and written under the lock, but onValidityChanged runs after the lock
        // is released so activation or deactivation does not run while holding it.
        boolean fireChange;
        synchronized (this) {
            // A duplicate is left untouched; only configureTag clears it on a rename.
            if (valid == ValidityState.DUPLICATE_TAG) return;
            boolean v = calculateValidity();
            // Fires only on a run-state transition. For example INVALID_TRANSIENT (shouldRun
            // false) becoming valid fires true, while VALID staying valid fires nothing.
            fireChange = valid.shouldRun() != v;
            valid = v ? ValidityState.VALID : ValidityState.INVALID_TRANSIENT;
        }
        if (fireChange) {
            onValidityChanged(valid.shouldRun());
        }
    }

    protected boolean calculateValidity() {
        // A tag counts as inherited when it is an inherited node or has a non-blank TypeId.
        // Inherited tags need a parent config and others need a local one. For example, a
        // standalone tag with no local config stays invalid even under a valid path.
        if (!isPathValid()) return false;
        boolean inherited = isInheritedNode() || !StringUtils.isBlank(getPropertyModel().getOrDefault(WellKnownTagProps.TypeId));
        return ((inherited && (propModel.getParent() != null)) || (!inherited && (propModel.getLocal() != null)));
    }

    @Override
    public void setInheritedConfiguration(TagPropertyModel newValues) {
        // The original parent and prior validity are captured before replacement so the changed
        // properties and the transition can be judged afterwards.
        PropertySet original = propModel.getParent();
        boolean wasValid = isValid();
        logger.tracef("[%s] Inherited configuration set=%s", getId(), newValues);
        propModel.setParent(newValues);
        ensureExtendedValueType(propModel);
        refreshValidity();

        // Property-level notifications are sent only when the tag was valid before and after;
        // transitions into or out of validity are handled by refreshValidity through activation or
        // deactivation.
        if (started && wasValid && isValid()) {
            onInheritedPropertiesChanged(PropertyUtils.getModifiedProperties(original, newValues));
        }
    }

    private void ensureExtendedValueType(TagPropertyModel propModel) {
        // Applies only when Value comes from inherited config and is not bound. An inherited value
        // is coerced to the Java type of the current DataType using the English locale, so for
        // example a text value inherited into a numeric tag is stored as a number.
        if (propModel.isExtended(WellKnownTagProps.Value) && !propModel.isBound(WellKnownTagProps.Value)) {
            QualifiedValue qv = propModel.getOrElse(WellKnownTagProps.Value, QualifiedValue.INITIAL_VALUE.derive());
            DataType dataType = propModel.get(WellKnownTagProps.DataType);
            if ((qv != null && qv.getValue() != null) && dataType != null) {
                try {
                    Object typed = TypeUtilities.coerceForLocale(qv.getValue(), dataType.getJavaType(), Locale.ENGLISH);

                    propModel.set(WellKnownTagProps.Value, BasicQualifiedValue.fromObject(typed));
                } catch (Exception e) {
                    // A value that cannot be coerced is logged and the Value property is set to
                    // null.
                    logger.error(String.format("[%s] Unable to set Value", getPath()), e);
                    propModel.set(WellKnownTagProps.Value, null);
                }
            }
        }
    }

    /**
     * Overridable so subclasses can add properties to the change set; the base adds whatever
     * differs between the two sets.
     */
    protected void calculateChangedProperties(Set<Property<?>> results, BoundPropertySet local, BoundPropertySet config) {
        results.addAll(PropertyUtils.getModifiedProperties(local, config));
    }

    /**
     * Returns true only when something changed. Note that Timestamp, Quality and, for inherited
     * nodes, Name and TagType are removed from the caller's newConfig object itself.
     */
    @Override
    public boolean configureTag(@Nullable BoundPropertySet newConfig) {
        logger.tracef("[%s] Local configuration set=%s", getId(), newConfig);
        // Keep references to our existing config.
        Set<Property<?>> changed = new HashSet<>();
        // The old property set is kept to detect later whether the set of local properties
        // changed, as opposed to only their values.
        Collection<Property<?>> initialProps = propModel.getLocal() != null ? propModel.getLocal().getProperties() : Collections.emptySet();

        if (newConfig != null) {
            newConfig.remove(WellKnownTagProps.Timestamp);
            newConfig.remove(WellKnownTagProps.Quality);
        }
        calculateChangedProperties(changed, propModel.getLocal(), newConfig);

        // Inherited nodes take Name and TagType from their definition, so local changes to them
        // are neither reported nor stored.
        if (isInheritedNode()) {
            changed.remove(WellKnownTagProps.Name);
            changed.remove(WellKnownTagProps.TagType);

            if (newConfig != null) {
                newConfig.remove(WellKnownTagProps.Name);
                newConfig.remove(WellKnownTagProps.TagType);
            }
        }

        // On a name change, that might have made us valid if the duplicate name invalidated us.
        if (changed.contains(WellKnownTagProps.Name) && valid == ValidityState.DUPLICATE_TAG) {
            // The state is reset to transient first because refreshValidity skips duplicates;
            // otherwise a rename could never make the tag valid.
            valid = ValidityState.INVALID_TRANSIENT;
            refreshValidity();
        }

        logger.debugf("[%s] Handling property changes: %s", getId(), changed);
        final boolean hasChanges = !changed.isEmpty();
        if (hasChanges) {
            // A diff is merged into the existing local config, while a full set replaces it
            // outright, null included.
            if (newConfig instanceof PropertySetDiff) {
                if (newConfig.contains(WellKnownTagProps.Parameters)) {
                    ensureParametersForDiff();
                }
                propModel.merge(newConfig);
            }
            else {
                propModel.setLocal(newConfig);
            }
            ensureExtendedValueType(propModel);
            // Change dispatch runs only when started; the model listener then routes the changes
            // through manageChangesFromPropModel.
            if (isStarted()) {
                this.propModel.onPropertiesChanged(changed);
            }
            Collection<Property<?>> currentProps = getLocalConfiguration() != null ? getLocalConfiguration().getProperties() : Collections.emptySet();

            boolean propCountChanged;

            // Same size but different members still counts as a structure change. For example
            // {Name, Value} becoming {Name, Tooltip} gives sizes 2 and 2, containsAll false, so
            // the structure changed.
            if (initialProps.size() == currentProps.size()) {
                propCountChanged = !initialProps.containsAll(currentProps);
            }
            else {
                propCountChanged = true;
            }

            onConfigurationChanged(propCountChanged);
            return true;
        }
        return false;
    }

    private void ensureParametersForDiff() {
        // Gives a merged diff that carries Parameters an empty Parameters set in the local config
        // to merge into when the local config has none; a null local config is left alone.
        if ((propModel.getLocal() != null) && !propModel.getLocal().contains(WellKnownTagProps.Parameters)) {
            propModel.getLocal().set(WellKnownTagProps.Parameters, new BasicBoundPropertySet());
        }
    }

    protected void onConfigurationChanged(boolean propertyStructureChanged) {
        // Tell the originator that config has changed.
        if (propertyStructureChanged) {
            // The sentinel value tells fireSubscription to rebuild browse info with a fresh browse
            // version; a plain fire yields version 0 there.
            dispatchPropSubscription(RuntimeTagProps.ConfigurationVersion, ConfigVersion.STRUCTURE_CHANGED);
        }
        else {
            dispatchPropSubscription(RuntimeTagProps.ConfigurationVersion);
        }
    }

    protected @Nullable BoundPropertySet getLocalConfiguration() {
        return propModel.getLocal();
    }

    private BoundPropertySet getOrCreateLocalConfiguration() {
        // Lazily created so a tag without local config can still persist a single property.
        BoundPropertySet ret = propModel.getLocal();
        if (ret == null) {
            ret = new BasicBoundPropertySet();
            propModel.setLocal(ret);
        }
        return ret;
    }

    protected void dispatchPropSubscriptions(Collection<Property<?>> props) {
        // Each property fires individually, then one ModifiedProperties event carries the whole
        // collection for listeners that want the batch.
        if (props == null) return;
        props.forEach(this::dispatchPropSubscription);
        // Notify any listeners of core change
        propertyManager.fireSubscription(RuntimeTagProps.ModifiedProperties, () -> BasicQualifiedValue.fromObject(props));
    }

    protected void dispatchPropSubscription(Property<?> p) {
        // Lock on the subscription manager so single-property fires do not interleave with each
        // other.
        synchronized (propertyManager) {
            propertyManager.fireSubscription(p);
        }
    }

    protected <T> void dispatchPropSubscription(Property<T> p, T value) {
        synchronized (propertyManager) {
            propertyManager.fireSubscription(p, () -> BasicQualifiedValue.fromObject(value));
        }
    }

    @Override
    public void onInheritedPropertiesChanged(Collection<Property<?>> props) {
        // Empty or null input is ignored.
        if ((props == null) || props.isEmpty()) return;
        logger.debugf("[%s] Inherited properties changed: %s", getId(), props);
        PropertySet local = getLocalConfiguration();

        // Locally defined properties override inherited ones, so their inherited changes are ignored.
        if ((local != null) && (local.getCount() > 0)) {
            // Drops inherited changes that a local value overrides, except Parameter instances and
            // the Parameters property itself, which are still passed on. The caller's collection
            // is modified in place.
            props.removeIf(p -> !(p instanceof Parameter) && local.contains(p) && !WellKnownTagProps.Parameters.equals(p));
        }

        if (!props.isEmpty()) {
            this.propModel.onPropertiesChanged(props);
        }

        // Enabled is derived from the owner's state in shouldBeEnabled, so a parent enable change
        // is reported as an Enabled change too.
        if (props.contains(RuntimeTagProps.ParentEnabled)) {
            this.propModel.onPropertiesChanged(List.of(WellKnownTagProps.Enabled));
        }
    }

    /**
     * This is a dispatch that all inheriting tags should use. It checks if we are started and if we should
     * be talking to the nodes at this point.
     *
     * @param props the list of properties.
     */
    protected void managePropertyChangesIfStarted(Collection<Property<?>> props) {
        // Subclasses use this instead of managePropertyChanges so changes arriving before startup
        // are dropped with a debug log.
        if (isStarted()) {
            managePropertyChanges(props);
        }
        else {
            getLogger().debugf("[%s] Ignoring property changes for tag that is either not valid or inactive.", getId());
        }
    }

    protected final void manageChangesFromPropModel(Collection<Property<?>> props) {
        // Model changes are ignored until activation, except a TypeId change, which is always
        // processed.
        if (isActivated() || props.contains(WellKnownTagProps.TypeId)) {
            managePropertyChanges(props);
        }
    }

    protected final void managePropertyChanges(Collection<Property<?>> props) {
        // Side effects are applied before subscribers are notified, so a rename has already moved
        // the path when Path or Name subscribers fire.
        if ((props == null) || props.isEmpty()) return;
        getLogger().tracef("[%s] Managing property changes: %s", getId(), props);

        applyPropertyChangesToTag(props);

        dispatchPropSubscriptions(props);
        // UDT owners receive member property changes so they can propagate them to the structure.
        if (getOwner() instanceof UdtNode) {
            ((UdtNode) getOwner()).fireMemberPropertiesChanged(getId(), props, false);
        }
    }

    protected void applyPropertyChangesToTag(Collection<Property<?>> props) {
        // When storage guarantees load order, changes before startup are skipped because startup
        // dispatches every property anyway.
        if (context.getStorageManager().guaranteeLoadOrder() && !isStarted()) {
            return;     // Not started yet - we ignore changes
        }

        // A rename updates the owner's child index, recomputes the path, and moves the stored tag
        // when the path actually changed. Because this is an else-if, a ReadPermissions change in
        // the same batch is not handled here.
        if (props.contains(WellKnownTagProps.Name)) {
            if (getOwner() != null) {
                getOwner().updateChildName(getId(), getName());
                TagPath oldPath = path;
                onParentPathChanged();

                if (oldPath != null && !oldPath.equals(path)) {
                    context.getStorageManager().move(oldPath, this);
                }
            }
        }
        else if (props.contains(WellKnownTagProps.ReadPermissions)) {
            // Reregister subscriptions and notify listeners
            syncSubscriptions(false);
        }
    }

    /**
     * Subscriptions are cleared and re-registered at the current path; nothing happens when the
     * tag is not started or there is no provider context or subscription manager.
     */
    protected void syncSubscriptions(boolean recursive) {
        if (isStarted() && getProviderContext() != null && getProviderContext().getSubscriptionManager() != null) {
            safeClearSubscriptions(recursive);
            getProviderContext().getSubscriptionManager().register(getPath(), this);
        }
    }

    /**
     * With the standard manager implementation the clear runs inside its synchronized section; any
     * error is logged and not rethrown, so callers continue to register or shut down.
     */
    private void safeClearSubscriptions(boolean recursive) {
        ProviderSubscriptionManager subscriptionManager = getProviderContext().getSubscriptionManager();
        try {
            if (subscriptionManager instanceof ProviderSubscriptionManagerImpl pMgr) {
                pMgr.runSynchronized(() -> propertyManager.clearSubscriptions(recursive));
            }
            else {
                propertyManager.clearSubscriptions(recursive);
            }
        } catch (Exception ex) {
            logger.error("Error clearing tag subscriptions.", ex);
        }
    }

    @Override
    public TagPropertyModel getPropertyModel() {
        return propModel;
    }

    @Override
    public BasicTagConfigurationModel getEditModel(boolean localOnly) {
        // A local-only model leaves the parent out entirely; otherwise the parent is copied so
        // later inherited updates do not alter the returned model.
        BoundPropertySet parentModel = null;
        if (!localOnly) {
            parentModel = propModel.getParent() == null ? null : new BasicBoundPropertySet(propModel.getParent());    // Copy or we will reflect external changes
        }
        // Make a copy so we can safely send to the client.
        BoundPropertySet local = propModel.getLocal();
        // A missing local config becomes an empty set, so the edit model always has a local part.
        BoundPropertySet localClone = local == null ? new BasicBoundPropertySet() : CloneUtil.cloneBySerialization(local);
        return new BasicTagConfigurationModel(getPath(), localClone, parentModel, isInheritedNode(), isUdtMember(), false, getCoreType());
    }

    private boolean isUdtMember() {
        // True when any ancestor, not just the direct owner, is a complex tag type.
        StructureNode current = getOwner();
        while (current != null) {
            if (current.getCoreType().isComplexTag()) {
                return true;
            }
            current = current.getOwner();
        }
        return false;
    }

    @Override
    public final boolean isStarted() { return started; }

    public final boolean isActivated() {
        return activated;
    }

    // Receive notifications from our owner when a validity change propagated down the chain.
    @Override
    public void onPathValidityChanged() {
        logger.tracef("[%s] path validity changed->%s. Started = %s. %s", getId(), isPathValid(), started, started ? "Will refresh validity." : "Won't refresh, not started.");
        // A tag that was never started keeps its validity untouched until startupInternal
        // refreshes it.
        if (isStarted()) {
            refreshValidity();
        }
    }

    // Called when our validity has changed for any reason
    protected void onValidityChanged(boolean valid) {
        // Becoming valid activates only an already started tag, while becoming invalid always
        // deactivates.
        logger.debugf("[%s] validity changed -> %s. Started = %s.", getId(), valid, started);
        // Start or shutdown
        if (valid) {
            if (started) activate();
        }
        else {
            deactivate(ShutdownReason.Invalid);
        }
    }

    @Override
    public void startup() {
        // The tag name is attached to the logging context for the whole startup; a second startup
        // is ignored, and exceptions are logged instead of thrown.
        try (var c = logger.mdcPutClosable("tag", getName())) {
            if (!started) {
                startupInternal();
            }
            else {
                logger.tracef("[%s] Attempted to start already started tag, ignoring.", getId());
            }
        } catch (Exception e) {
            logger.errorf("[%s] Unexpected error during tag startup. Tag will not function correctly. Path: %s", getId(), getPath(), e);
        }
    }

    protected void startupInternal() {
        logger.debugf("[%s] Starting tag '%s'.", getId(), getName());
        // This can run prematurely before our owner is set. If there is no owner, we fail validation, no problem.
        refreshValidity();
        // started is still false during refreshValidity, so onValidityChanged does not activate;
        // activation happens here instead, at most once per startup.
        if (valid.shouldRun()) {
            activate();
        }
        else {
            logger.tracef("[%s] Won't activate, invalid state: %s ['%s']", getId(), valid, getName());
        }
        // Set after activation, so the dispatch inside activate still sees the tag as not started.
        started = true;
        logger.tracef("[%s] Tag started", getId(), getName());
    }

    protected void activate() {
        // Update our path cache
        updatePathCache();
        // The path cache is refreshed first so the path registered below matches the current owner
        // and name.
        logger.debugf("[%s] Activating tag '%s'.", getId(), getName());

        // Start the property model and dispatch its properties before registering for subscriptions.
        startPropModel();

        // Registration comes after the model has started and dispatched, so new subscribers see
        // initial values.
        getProviderContext().getSubscriptionManager().register(getPath(), this);

        // Set last; until here model listener events other than TypeId changes are ignored by
        // manageChangesFromPropModel.
        activated = true;
    }

    @Override
    public void shutdown(ShutdownReason reason) {
        try (var c = logger.mdcPutClosable("tag", getName())) {
            // started is cleared before deactivation so change handling during shutdown treats the
            // tag as stopped.
            if (started) {
                logger.debugf("[%s] Shutdown tag '%s'. Reason=%s", getId(), getName(), reason);
                started = false;
                deactivate(reason);
            }
            else {
                logger.tracef("[%s] Attempted to shut down already stopped tag, ignoring.", getId());
            }
        } catch (Exception e) {
            logger.errorf("[%s] Unexpected error during tag shutdown. Path: %s", getId(), getPath(), e);
        }
    }

    protected void deactivate(ShutdownReason reason) {
        // Deactivation always clears recursively, including nested property subscriptions, before
        // stopping the model.
        boolean recursive = true;

        safeClearSubscriptions(recursive);
        propModel.shutdown();

        activated = false;
        logger.debugf("[%s] Deactivated tag '%s'", getId(), getName());
    }

    /* Node implementations */

    @Override
    public void setSubscription(NodeSubscription subscription) {
        try (var c = logger.mdcPutClosable("tag", getName())) {
            // The null key stands for the tag itself: a null subscription unsubscribes it and
            // anything else subscribes it.
            if (subscription == null) {
                propertyManager.unsubscribe(null);
            }
            else {
                propertyManager.subscribe(null, subscription);
            }
        }
    }

    protected QualifiedValue getPropertyQualifiedValue(Property<?> prop) {
        QualifiedValue ret;
        try {
            // A missing property becomes a NOT_FOUND value whose message names the tag path plus
            // the property.
            ret = BasicQualifiedValue.fromObject(getPropertyValue(prop));
        }
        catch (PropertyNotFoundException e) {
            ret = BasicQualifiedValue.NOT_FOUND.derive(BundleUtil.i18n("TagQualities.PathNotFound", getPath().getChildPath(prop)));
        }
        return ret;
    }

    /**
     * Look up the given property, returning default if not found.
     * @param prop property to look up
     * @param <T> property's type
     * @return found value, or prop's default value if not found.
     */
    protected <T> T getWellKnownPropertyValue(Property<T> prop) {
        // Used by the security getters so a missing property falls back to the property's own
        // default instead of an exception.
        try {
            return getPropertyValue(prop);
        }
        catch (PropertyNotFoundException e) {
            return prop.getDefaultValue();
        }
    }

    /**
     * Runtime properties are computed on each call rather than stored. ConfigurationVersion
     * returns the current time, Enabled reflects the owner chain, and Object-typed properties with
     * no default throw PropertyNotFoundException when absent, so a missing property differs from a
     * stored null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> @Nullable T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        // Handle dynamically generated values
        if (RuntimeTagProps.ConfigurationVersion.equals(prop) || RuntimeTagProps.ChildrenConfigurationVersion.equals(prop)) {
            return (T) (Long) System.currentTimeMillis();
        }
        else if (RuntimeTagProps.Browse_Value.equals(prop)) {
            return (T) new BrowseValue(getDisplayValue());
        }
        else if (RuntimeTagProps.Browse_Value_Legacy.equals(prop)) {
            return (T) new BrowseValue(getBrowseInfo());
        }
        else if (RuntimeTagProps.NodeDescription.equals(prop)) {
            return (T) getBrowseInfo();
        }
        else if (RuntimeTagProps.ModifiedProperties.equals(prop)) {
            return (T) Collections.emptySet();
        }
        else if (WellKnownParameters.TagName.equals(prop)) {
            return (T) getName();
        }
        else if (WellKnownTagProps.Path.equals(prop)) {
            return (T) getPath();
        }
        else if (WellKnownTagProps.TagType.equals(prop)) {
            return (T) getCoreType();
        }
        else if (WellKnownTagProps.Enabled.equals(prop)) {
            return (T) Boolean.valueOf(shouldBeEnabled(propModel));
        }
        else if (((prop.getType() == Object.class) && (prop.getDefaultValue() == null))) {
            // if so, we have a possible Not Found. It could also be a "null". We may currently have a tri-value so
            // if we do, then use it.
            if (!getPropertyModel().contains(prop)) {
                throw new PropertyNotFoundException(prop);
            }
        }
        return getPropertyModel().getOrDefault(prop);

    }

    /**
     * The property served when a subscription names no property; subclasses may change it.
     */
    protected Property<?> getDefaultTagSubscriptionProp() {
        return WellKnownTagProps.Value;
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        // An invalid tag is reported at warning level, a valid one at info.
        boolean valid = isValid();
        sample.addMessage("Tag Definition Valid?",
                Boolean.toString(valid),
                valid ? DiagnosticsSample.DiagnosticLevel.INFO : DiagnosticsSample.DiagnosticLevel.WARN
        );
        sample.addMessage("Tag id", getId().toString(), DiagnosticsSample.DiagnosticLevel.INFO);
        propertyManager.sampleDiagnostics(sample);
    }

    /**
     * Empty by default, so the subscription manager publishes no extra properties unless a
     * subclass overrides this.
     */
    protected Collection<Property<?>> getBrowsableProperties() {
        return Collections.emptyList();
    }

    /* Security */
    @Override
    public Optional<PermissionsConfig> getReadPermissions() {
        // A null result from the property lookup becomes an empty Optional.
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
     * The property manager that handles subscriptions for this tag.
     */
    public class TagPropertySubscriptionManager extends AbstractNodePropertyManager implements Diagnosable {
        /**
         * A non-static inner class, so every instance is bound to the tag that created it and
         * reads that tag's state.
         */
        protected TagPropertySubscriptionManager() {
        }

        protected LoggerEx getLogger() { return TagLoggers.EXEC_SUBSCRIPTIONS; }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            // Reports the same lease check that the tag's isLeased uses.
            sample.addMessage("Is Leased", Boolean.toString(isLeased()), DiagnosticsSample.DiagnosticLevel.INFO);
        }

        protected Collection<Property<?>> getPublishedProperties() {
            return BasicTagDefinition.this.getBrowsableProperties();
        }

        @Override
        protected NodeDescription createDescriptionFor(Property<?> p) {
            // Value is described from the tag itself, with its data type and display value;
            // registered description modifiers run before the description is built.
            if (WellKnownTagProps.Value.equals(p)) {
                NodeDescription.NodeDescriptionBuilder builder = NodeDescription.newBuilder();
                builder.name(p.getName())
                        .objectType(TagObjectType.Property)
                        .dataType(getValueOrDefault(WellKnownTagProps.DataType))
                        .value(BasicTagDefinition.this.getDisplayValue());
                descriptionModifiers.forEach(m -> m.configureDescription(p, builder));
                return builder.build();
            }
            else {
                return super.createDescriptionFor(p);
            }
        }

        protected Property<?> getDefaultSubscriptionProp() {
            return BasicTagDefinition.this.getDefaultTagSubscriptionProp();
        }

        public boolean isLeased() {
            // A subscription on the tag itself wins; otherwise the lease of a Value subscription
            // decides, and with neither the tag is not leased.
            NodeSubscription s = getTarget(null);
            if (s != null) return s.isLeased();
            s = getTarget(WellKnownTagProps.Value);
            return s != null && s.isLeased();
        }

        /**
         * The property is first replaced by its registered instance. JSON config, secure JSON
         * value and read or write permission properties get a new special node on each call; all
         * others use the base lookup.
         */
        @Override
        public Node getPropertyNode(Property<?> property) {
            // In case it's a "custom" property instance - turn it into the known one, tags are `strict`
            property = TagPropertyDirectory.getInstance().locateRegistered(property);

            if (JsonConfigNode.PROPERTY.equals(property)) {
                return new JsonConfigNode(gatewayContext(), BasicTagDefinition.this.getPath(), getSubscriptionMonitor(property));
            }

            if (SecureJsonValueNode.PROPERTY.equals(property)) {
                return new SecureJsonValueNode(gatewayContext(), BasicTagDefinition.this, getSubscriptionMonitor(property));
            }

            if (PermissionNode.CAN_READ.equals(property)) {
                return PermissionNode.createRead(gatewayContext().getTagManager(), BasicTagDefinition.this.getPath(), getSubscriptionMonitor(property));
            }

            if (PermissionNode.CAN_WRITE.equals(property)) {
                return PermissionNode.createWrite(gatewayContext().getTagManager(), BasicTagDefinition.this.getPath(), getSubscriptionMonitor(property));
            }

            return super.getPropertyNode(property);
        }

        private GatewayContext gatewayContext() {
            // Reaches the gateway through the owning tag's provider context, so it requires that
            // context to be set.
            return BasicTagDefinition.this.getProviderContext().getGatewayContext();
        }

        protected <T> T getPropertyValue(@Nullable Property<T> p) throws PropertyNotFoundException {
            // A null property means the default subscription property; if that is also null, null
            // is returned.
            if (p == null) {
                p = (Property<T>) getDefaultSubscriptionProp();
            }
            if (p == null) {
                return null;
            }
            else {
                return BasicTagDefinition.this.getPropertyValue(p);
            }
        }

        protected <T> T getValueOrDefault(Property<T> prop) {
            try {
                // Only a not-found lookup falls back to the property's default; other exceptions
                // propagate.
                return getPropertyValue(prop);
            }
            catch (PropertyNotFoundException ignored) {
            }
            return prop.getDefaultValue();
        }

        @Override
        public void readProperty(Property<?> property, CompletableFuture<QualifiedValue> target, SecurityContext context) {
            // Value reads go to the tag's own read path; every other property uses the base
            // manager.
            if (WellKnownTagProps.Value.equals(property)) {
                BasicTagDefinition.this.read(target, context, Optional.empty());
            }
            else {
                super.readProperty(property, target, context);
            }
        }

        /**
         * Writes a non-Value property by applying a one-property diff through configureTag and
         * then persisting it. The future completes with Good, a type-conversion error, or a
         * general error.
         */
        private <T> void doWriteProperty(Property<T> prop, CompletableFuture<QualityCode> cf, Object value) {
            // Use the property instance held by the model, since the one passed in may be an equal
            // but different instance.

            Property<?> currentProp = propModel.getProperties().stream().filter(localProp -> localProp.equals(prop))
                                                                .findFirst().orElse(prop);
            // Only a ClassCastException from coercion is turned into a type-conversion quality;
            // other exceptions leave this method.
            Object coerced;
            try {
                // A qualified value is written as its bare value, without its quality or
                // timestamp.
                if (value instanceof QualifiedValue) {
                    value = ((QualifiedValue) value).getValue();
                }

                // JSON values need to be unwrapped here.
                if (value instanceof JsonPrimitive) {
                    // JSON primitives become plain Java values so coercion sees, for example, a
                    // number rather than a JSON wrapper.
                    value = JsonUtilities.json2Java((JsonElement) value);
                }

                coerced = TypeUtilities.coerceNullSafe(value, currentProp.getType());
            }
            catch (ClassCastException cce) {
                cf.complete(QualityCode.Error_TypeConversion.derive(cce.getMessage()));
                return;
            }

            // This compares the coerced value. Writing an equal value to a
            // property that is already present completes Good without saving; a missing property
            // is always written.
            boolean valueChanged = !TypeUtilities.equals(propModel.get(currentProp), coerced) || !propModel.contains(currentProp);
            // Example: writing a value equal, after coercion, to the stored one completes Good
            // with no config change and no save.
            if (!valueChanged) { // No need to do anything
                cf.complete(QualityCode.Good);
                return;
            }

            // Rather than setting local we include this property in our diff options
            BoundPropertySetDiff config = new BoundPropertySetDiff();
            // The coerced value goes into the live config, and is also what gets
            // persisted below.
            config.set(new PropertyValue((Property) currentProp, coerced));
            // configureTag returns false when it finds no change; the future then completes with
            // an error naming the tag path and property, and nothing is persisted.
            if (BasicTagDefinition.this.configureTag(config)) {
                cf.complete(QualityCode.Good);
                // The future is completed before the value is persisted to storage.
                BasicTagDefinition.this.persistProperty(new PropertyValue((Property) currentProp, coerced));
            }
            else {
                cf.complete(QualityCode.Error.derive(String.format("Error writing to %s.%s", BasicTagDefinition.this.getPath(), prop)));
            }
        }

        public <T> void writeProperty(Property<T> prop, CompletableFuture<QualityCode> cf, SecurityContext securityContext, Object value) {
            // Value writes go to the tag's write path with the caller's security context; other
            // properties are applied as config changes.
            if (WellKnownTagProps.Value.equals(prop)) {
                BasicTagDefinition.this.write(cf, securityContext, value, Optional.empty());
            }
            else {
                doWriteProperty(prop, cf, value);
            }
        }

        @Override
        public void fireSubscription(Property<?> prop, Supplier<QualifiedValue> p) {
            // Normal subscribers are notified first; browse value mirroring happens only when
            // someone subscribes to either browse value property.
            super.fireSubscription(prop, p);

            boolean browseValueTarget = hasTarget(RuntimeTagProps.Browse_Value);
            boolean browseValueLegacyTarget = hasTarget(RuntimeTagProps.Browse_Value_Legacy);

            if (RuntimeTagProps.BROWSE_VALUE_PROPS.contains(prop) && (browseValueTarget || browseValueLegacyTarget)) {
                QualifiedValue v = p.get();
                BrowseValue bv;

                if (RuntimeTagProps.ConfigurationVersion.equals(prop)) {
                    // The sentinel -1 from onConfigurationChanged produces a fresh browse version
                    // from getBrowseVersion; any other configuration version produces version 0.
                    boolean structureChanged = (long) v.getValue() == ConfigVersion.STRUCTURE_CHANGED;
                    bv = new BrowseValue(BasicTagDefinition.this.getBrowseInfo(),
                        structureChanged ? BasicTagDefinition.this.getBrowseVersion() : 0L);
                }
                else if (RuntimeTagProps.ChildrenConfigurationVersion.equals(prop)) {
                    bv = new BrowseValue(TypeUtilities.toLong(v.getValue()));
                }
                else if (RuntimeTagProps.VisualAttributes.contains(prop)) {
                    bv = new BrowseValue(BasicTagDefinition.this.getBrowseInfo());
                }
                else {
                    bv = new BrowseValue(v);
                }

                // The same BrowseValue is sent to the current and legacy browse properties, each
                // only if it has a subscriber.
                if (browseValueTarget) {
                    fireSubscription(RuntimeTagProps.Browse_Value, () -> BasicQualifiedValue.fromObject(bv));
                }
                if (browseValueLegacyTarget) {
                    fireSubscription(RuntimeTagProps.Browse_Value_Legacy, () -> BasicQualifiedValue.fromObject(bv));
                }
            }

            // A Value change also re-fires Quality and Timestamp for their subscribers, if any.
            if (WellKnownTagProps.Value.equals(prop)) {
                if (hasTarget(WellKnownTagProps.Quality))
                    this.fireSubscription(WellKnownTagProps.Quality);
                if (hasTarget(WellKnownTagProps.Timestamp))
                    this.fireSubscription(WellKnownTagProps.Timestamp);
            }
        }
    }

    /**
     * Validity state kept by refreshValidity, markAsDuplicate and configureTag.
     */
    protected enum ValidityState {
        INVALID_TRANSIENT,   // Invalid due to a transient property - like a path that isn't resolvable, or a Type Id that doesn't exist yet.
        DUPLICATE_TAG,       // Invalid due to being a duplicate path
        VALID;                  // Valid tag

        /**
         * Returns false only for INVALID_TRANSIENT.
         */
        public boolean shouldRun() {
            return this != INVALID_TRANSIENT;
        }
    }

    private interface ConfigVersion {
        /**
         * Negative, so it cannot equal a millisecond time as returned for ConfigurationVersion by
         * getPropertyValue.
         */
        long STRUCTURE_CHANGED = -1L;
    }
}
