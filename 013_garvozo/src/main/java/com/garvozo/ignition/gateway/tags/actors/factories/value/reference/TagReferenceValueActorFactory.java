/*
 * Builds actors for tags whose value mirrors another tag named by a source path. Each actor
 * resolves that path against the tag's parent, rejects targets that would recurse through the tag
 * itself or contain wildcards, subscribes to the resolved path through the tag manager and
 * forwards each incoming value. Writes go to the current target under a system security context
 * extended with this actor's reference location. The resolved target is held in currentPath, which
 * is written under the actor's lock in modifyPath and checked under the same lock in tagChanged,
 * so events from a path no longer referenced are dropped.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.reference;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityCodeException;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.ReferenceTagTypeProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractTagTypeValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractValueGeneratingActor;
import com.garvozo.ignition.gateway.tags.evaluation.ConfigurationException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ext.SecureJsonValueNode;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class TagReferenceValueActorFactory extends AbstractTagTypeValueActorFactory {
    protected static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.actors.reference");
    public static final String TYPE_ID = "reference";

    public TagReferenceValueActorFactory() {
        super(TYPE_ID);
    }

    protected TagReferenceValueActorFactory(String typeId) {
        super(typeId);
    }

    protected String getTypeId() {
        return TYPE_ID;
    }

    /**
     * The browse value is the source path setting itself, shown through the helper that also
     * handles a bound property, rather than any value read from the target tag.
     */
    public QualifiedValue getBrowseValue(PropertySet config) {
        return PropertyUtils.getPotentiallyBoundDisplayValue(config, ReferenceTagTypeProps.SourceTagPath);
    }

    @Override
    protected void configureKeyProperties(Set<Property<?>> properties) {
        properties.add(ReferenceTagTypeProps.SourceTagPath);
        properties.add(WellKnownTagProps.Path);
    }

    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        super.configureTagModel(model);
        // Registers the source path as a property that depends on the value source being set to
        // this type id.
        model.addDependantProperties(
                WellKnownTagProps.ValueSource,
                TYPE_ID, ReferenceTagTypeProps.SourceTagPath
        );
    }

    /**
     * The configuration is not read here; the new actor takes its settings in initialize and
     * attemptConfiguration.
     */
    public TagActor create(NodeContext context, PropertySet config) throws ConfigurationException {
        return new TagReferenceValueActor(context);
    }

    protected static class TagReferenceValueActor extends AbstractValueGeneratingActor implements
            TagChangeListener, Diagnosable {

        /**
         * Kept from construction for getReferenceLocation, while the other methods use the context
         * passed to them.
         */
        private NodeContext context;
        /**
         * Null when the source path is blank, recursive or a wildcard, and after destroy.
         */
        TagPath currentPath;

        protected TagReferenceValueActor(NodeContext context) {
            this.context = context;
        }

        @Override
        protected LoggerEx getLogger() {
            return logger;
        }

        @Override
        public void initialize(NodeContext context, BoundPropertySet configuration) {
            modifyPath(context, configuration.getOrDefault(ReferenceTagTypeProps.SourceTagPath));
            logger.debugf("Initialized, current path=%s", currentPath);
        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
            // Passing null unsubscribes from the current target and leaves currentPath null.
            modifyPath(context, null);
            logger.debugf("Shutting down, reason=%s", reason);
        }

        protected String getTypeId() {
            return TYPE_ID;
        }

        public boolean isApplicable(PropertySet config) {
            // The comparison ignores case, so a value source of "Reference" also matches.
            return getTypeId().equalsIgnoreCase(config.getOrDefault(WellKnownTagProps.ValueSource));
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // A configuration for another value source is declined without touching the
            // subscription.
            if (!isApplicable(config))
                return false;

            // A change to the tag's own path is checked too, because moving the tag can change
            // what a relative source path resolves to even when the source text is unchanged.
            if (config.isModified(ReferenceTagTypeProps.SourceTagPath) ||
                    config.isModified(WellKnownTagProps.Path)) {
                modifyPath(context, config.getOrDefault(ReferenceTagTypeProps.SourceTagPath));
            }

            return true;
        }

        protected void fireInitialValue(QualifiedValue qv) {
            // The value's timestamp is refreshed before it is fired, so the placeholder carries
            // the time of the path change.
            fireValueChange(BasicQualifiedValue.updateTimestamp(qv), true);
        }

        protected void modifyPath(NodeContext context, @Nullable String path) {
            // Null, empty or whitespace-only text yields no target; any other text is parsed and
            // made absolute relative to the tag's parent path.
            TagPath newPath = StringUtils.isBlank(path)
                    ? null
                    : TagPathParser.derelativize(TagPathParser.parseSafe(path), context.getPath().getParentPath());

            // When the resolved path is unchanged, nothing is resubscribed and no placeholder
            // value is fired.
            if (!TypeUtilities.equals(currentPath, newPath)) {
                // Unsubscribe from the current/old path
                modifySubscription(context, currentPath, true);

                boolean isRecursivePath = newPath != null && isRecursiveReference(context, newPath);
                boolean isWildcardPath = TagPathUtils.isWildcardPath(newPath);

                // Only a usable path is stored; setting it under the lock makes tagChanged reject
                // late events from the old target.
                synchronized (this) { currentPath = !isRecursivePath && !isWildcardPath ? newPath : null; }

                if (isRecursivePath) {
                    String msg = String.format("Recursive reference prevented. Source path '%s' for tag '%s' would recurse through itself.",
                                               newPath.toStringFull(), context.getPath().toStringFull());
                    logger.warn(msg);
                    // A recursive target fires a cycle-detected error value and is never
                    // subscribed.
                    fireInitialValue(QualityCode.Error_CycleDetected.derive(msg).toValue());
                } else if (isWildcardPath) {
                    var qv = QualifiedValue.CONFIG_ERROR.derive(
                            String.format(
                                    "Wildcard paths not supported. [%s]",
                                    newPath.toStringFull()
                            )
                    );
                    fireInitialValue(qv);
                } else {
                    // In this branch currentPath is null only when the source was blank, giving a
                    // configuration error; otherwise the tag reads as unknown until the first
                    // subscribed value arrives.
                    var qv = (currentPath == null ? QualifiedValue.CONFIG_ERROR.derive() : QualifiedValue.UNKNOWN.derive());
                    fireInitialValue(qv);

                    // Subscribe to the new path
                    modifySubscription(context, newPath, false);
                }
            }
        }

        /**
         * Determines if this path reference will recurse back onto itself, preventing an infinite loop.
         */
        protected boolean isRecursiveReference(NodeContext context, @Nullable TagPath targetPath) {
            // No target cannot recurse.
            if (targetPath == null) {
                return false;
            }

            // Only a path naming no property, the Value property or the JSON-values property can
            // feed back into this tag; any other property returns false.
            var prop = targetPath.getProperty();
            if (prop != null &&
                    !WellKnownTagProps.Value.equals(prop) &&
                    !isJsonValuesProperty(prop)) {
                return false;
            }

            TagPath selfPath = context.getPath();

            // Direct recursion: path references itself
            if (TypeUtilities.equals(selfPath, targetPath)) {
                return true;  // recursive reference, cancel subscription
            }

            // If the target tag is an ancestor of the current tag, and it's a UDT instance, that could lead to infinite loops
            // where the presence of the UDT can change the value of the nested tag edited within
            if (!targetPath.isAncestorOf(selfPath)) {
                return false;  // new tag isn't in the path of self, cant cause recursion
            }

            // The JSON values of an ancestor are treated as recursive whatever the ancestor's
            // type.
            if (isJsonValuesProperty(prop)) {
                return true;
            }

            // Now specifically check under the root to see if we're nested under a UDT instance
            var sourceType = readTagType(context, targetPath);
            return sourceType == TagObjectType.UdtInstance;
        }

        private boolean isJsonValuesProperty(@Nullable Property<?> prop) {
            return SecureJsonValueNode.PROPERTY.equals(prop);
        }

        @SuppressWarnings("unchecked")
        protected @Nullable TagObjectType readTagType(NodeContext context, TagPath path) {
            try {
                // Reads the target's TagType child with the system context and blocks until the
                // read completes.
                List<QualifiedValue> qvs = Futures.getSafe(
                        context.getProviderContext()
                               .getGatewayContext()
                               .getTagManager()
                               .readAsync(
                                       Collections.<TagPath>singletonList(path.getChildPath(WellKnownTagProps.TagType)),
                                       SecurityContext.systemContext()
                               )
                );
                // An empty result or a result without good quality gives null instead of a guessed
                // type.
                if (qvs == null || qvs.isEmpty()) return null;
                QualifiedValue qv = qvs.get(0);
                if (qv == null || !qv.getQuality().isGood()) return null;
                Object val = qv.getValue();
                if (val instanceof TagObjectType type) {
                    return type;
                }

                // A value that is not already a TagObjectType is converted, so a stored type name
                // or code still resolves.
                return (TagObjectType) TypeUtilities.coerce(val, TagObjectType.class);
            } catch (Exception e) {
                // Any failure during the read or conversion is logged at debug level and treated
                // as an unknown type.
                logger.debug("Failed reading source tag type while checking for recursive reference.", e);
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        protected void modifySubscription(NodeContext context, TagPath path, boolean unsubscribe) {
            // Null paths are ignored, which lets callers pass currentPath or newPath without
            // checking them first.
            if (path == null) {
                return;
            }

            logger.debugf("Modifying subscription '%s', op='%s'", path, unsubscribe ? "unsubscribe" : "subscribe");

            CompletableFuture<?> op;

            if (unsubscribe) {
                op = context.getProviderContext()
                        .getGatewayContext()
                        .getTagManager()
                        .unsubscribeAsync(path, this);
            } else {
                op = context.getProviderContext()
                        .getGatewayContext()
                        .getTagManager()
                        .subscribeAsync(path, this);
            }

            // join blocks the calling thread until the tag manager finishes, so the subscription
            // change is complete before modifyPath returns; a failed future surfaces as a
            // CompletionException.
            op.join();
        }

        @Override
        public void setLeased(boolean leased) {
            // No behavioral change when un-leased
        }

        @Override
        public SecurityContext getSecurityContext() {
            // Giving the system's security context access to the path this actor is exposing.
            return SecurityContext.systemContext()
                    .addTagReferencePath(getReferenceLocation());
        }

        protected TagReferenceLocation getReferenceLocation() {
            // The location is built from the tag's provider source, its partial path string and
            // the type id.
            return TagSystemTagReferenceLocation.actorSub(
                    this.context.getPath().getSource(),
                    this.context.getPath().toStringPartial(),
                    getTypeId()
            );
        }

        @Override
        public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
            // Check to make sure we still need to be listening to this event.
            // This prevents a race condition if the subscription is unsubscribed from before the event makes it back to this pool thread
            synchronized (this) {
                // An event whose path differs from the current target raises
                // InvalidListenerException instead of updating this tag.
                if (!TypeUtilities.equals(currentPath, e.getTagPath())) {
                    logger.debugf("Received value change for invalid path, path may have changed. Current path=%s, value path=%s", currentPath, e.getTagPath());
                    throw new InvalidListenerException();
                }
            }

            // Runs outside the lock, so value processing does not block modifyPath.
            processIncomingValue(e.getValue());
        }

        protected void processIncomingValue(QualifiedValue value) {
            fireValueChange(value);
        }

        @Override
        public Object processWrite(NodeContext context, CompletableFuture<QualityCode> cf, SecurityContext security, Object value, Optional<SubIndex> subIndex) {
            logger.debugf("Received write request: %s. Current target: %s", value, currentPath);
            // With no usable target, the write fails with Bad_ReferenceNotFound.
            if (currentPath != null) {
                TagPath tagPath;
                // A sub-index write goes to the corresponding element path of the target instead
                // of the whole target.
                if (subIndex.isPresent())
                    tagPath = TagPathUtils.getSubIndexPath(currentPath, subIndex.get());
                else
                    tagPath = currentPath;

                try {
                    // The write is sent asynchronously and cf is completed from the single result
                    // or with the failure.
                    context.getProviderContext()
                            .getGatewayContext()
                            .getTagManager()
                            .writeAsync(
                                    Collections.singletonList(tagPath),
                                    Collections.singletonList(processWriteValue(context, value)),
                                    SecurityContext.systemContext()
                                            .addTagReferencePath(getReferenceLocation())
                            )
                            .whenComplete((r, t) -> {
                                if (t != null)
                                    cf.completeExceptionally(t);
                                else
                                    cf.complete(r.get(0));
                            });
                } catch (QualityCodeException qce) {
                    // If processWriteValue throws a QualityCodeException, complete with that QualityCode
                    cf.complete(qce.getQualityCode());
                }
            } else {
                cf.complete(QualityCode.Bad_ReferenceNotFound);  // AKA We can't find a path to write to
            }

            // The sentinel returns at once; the caller receives the outcome only through cf.
            return WRITE_HANDLED_SENTINEL;
        }

        /**
         * Returns the value unchanged; an override may transform it or throw QualityCodeException,
         * which processWrite reports as that quality code.
         */
        protected Object processWriteValue(NodeContext context, Object value) throws QualityCodeException {
            return value;
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            // A missing target is reported as an error, and the target is recorded as info in
            // every sample, even when null.
            if (currentPath == null) {
                sample.addError("InvalidPath", "The source tag path is not defined, or is invalid.");
            }

            sample.addInfo("sourceTag", currentPath);
        }
    }
}
