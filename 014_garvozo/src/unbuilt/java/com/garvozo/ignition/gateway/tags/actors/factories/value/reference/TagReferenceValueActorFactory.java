/*
 * Builds reference actors that mirror another tag. Each actor resolves the configured source path
 * against its own tag's parent, subscribes to it through the gateway tag manager, and republishes
 * every change event as its own value. Changing the path unsubscribes the old source, swaps the
 * path under the actor's lock, publishes a placeholder value and then subscribes the new source;
 * tagChanged checks the path under the same lock to reject stale events. Writes go to the source
 * tag, or a sub-index of it, under the system security context, after the processWriteValue hook
 * may transform them. Subclasses adjust values, writes and the accepted type id through
 * processIncomingValue, processWriteValue and getTypeId.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.reference;

import static com.garvozo.ignition.common.config.PropertyUtils.getPotentiallyBoundDisplayValue;
import static com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.Path;
import static com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.ValueSource;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityCodeException;
import com.garvozo.ignition.common.tags.config.types.ReferenceTagTypeProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractTagTypeValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractValueGeneratingActor;
import com.garvozo.ignition.gateway.tags.evaluation.ConfigurationException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class TagReferenceValueActorFactory extends AbstractTagTypeValueActorFactory {

    /**
     * Shared with subclass actors, which log through the same category.
     */
    protected static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.actors.reference");
    private static final String TYPE_ID = "reference";

    public TagReferenceValueActorFactory() {
        super(TYPE_ID);
    }

    /**
     * Lets a subclass register under its own type id while reusing this actor logic.
     */
    protected TagReferenceValueActorFactory(String typeId) {
        super(typeId);
    }

    protected String getTypeId() {
        return TYPE_ID;
    }

    public QualifiedValue getBrowseValue(PropertySet config) {
        return getPotentiallyBoundDisplayValue(config, ReferenceTagTypeProps.SourceTagPath);
    }

    @Override
    protected void configureKeyProperties( Set<Property<?>> properties ) {
        // The tag's own Path is a key property too, because relative source paths are resolved
        // against the tag's location.
        properties.add(ReferenceTagTypeProps.SourceTagPath);
        properties.add(Path);
    }

    @Override
    public void configureTagModel( MutableConfigurationPropertyModel model ) {
        super.configureTagModel(model);
        // The source path is registered as a dependant of ValueSource, applying only when it is
        // "reference".
        model.addDependantProperties(ValueSource, TYPE_ID, ReferenceTagTypeProps.SourceTagPath);
    }

    public TagActor create( NodeContext context, PropertySet config) throws ConfigurationException {
        return new TagReferenceValueActor();
    }

    protected static class TagReferenceValueActor extends AbstractValueGeneratingActor implements TagChangeListener, Diagnosable {
        /**
         * Resolved absolute source path, or null when unset or blank; written in modifyPath and
         * compared in tagChanged, both under the actor's lock.
         */
        TagPath currentPath;

        @Override
        protected LoggerEx getLogger() {
            return logger;
        }

        @Override
        public void initialize( NodeContext context, PropertySet configuration ) {
            // The path field starts null, so a non-blank source path runs modifyPath's full
            // subscribe sequence.
            modifyPath(context, configuration.getOrDefault(ReferenceTagTypeProps.SourceTagPath));
            logger.debugf("Initialized, current path=%s", currentPath);
        }

        @Override
        public void destroy( NodeContext context, ShutdownReason reason ) {
            // If a source is subscribed, passing null unsubscribes it and publishes the
            // CONFIG_ERROR placeholder.
            modifyPath(context, null);
            logger.debugf("Shutting down, reason=%s", reason);
        }

        protected String getTypeId() {
            return TYPE_ID;
        }

        public boolean isApplicable( PropertySet config ) {
            // Uses the overridable getTypeId, so a subclass decides which ValueSource it accepts.
            return getTypeId().equalsIgnoreCase(config.getOrDefault(ValueSource));
        }

        @Override
        public boolean attemptConfiguration( NodeContext context, VersionedPropertySet config ) {
            if (!isApplicable(config)) {
                // Another value source is configured; the actor declines it and leaves its
                // subscription as it is.
                return false;
            }

            // A change to the tag's own Path re-resolves a relative source even when the source
            // string is unchanged.
            if (config.isModified(ReferenceTagTypeProps.SourceTagPath) || config.isModified(Path)) {
                modifyPath(context, config.getOrDefault(ReferenceTagTypeProps.SourceTagPath));
            }

            return true;
        }

        protected void fireInitialValue() {
            // CONFIG_ERROR when there is no path, UNKNOWN while waiting for the new source's first
            // event; both are stamped with the current time.
            fireValueChange(
                    BasicQualifiedValue.updateTimestamp(currentPath == null ? QualifiedValue.CONFIG_ERROR.derive() : QualifiedValue.UNKNOWN.derive()),
                    true // This is the "initial" value, do not spam advise associations
            );
        }

        protected void modifyPath( NodeContext context, @Nullable String path ) {
            // Blank means no source; otherwise the parsed path is made absolute against the parent
            // of this tag's path.
            TagPath newPath = StringUtils.isBlank(path) ? null : TagPathParser.derelativize(TagPathParser.parseSafe(path), context.getPath().getParentPath());

            // Nothing happens when the resolved path is unchanged, so saving the same source again
            // keeps the existing subscription.
            if (!TypeUtilities.equals(currentPath, newPath)) {
                // The old source is unsubscribed first; events still in flight for it are rejected
                // by tagChanged once the path field changes.
                modifySubscription(context, currentPath, true);

                synchronized (this) {
                    currentPath = newPath;
                }

                // Fire an initial value change as soon as the path changes
                fireInitialValue();

                // Subscribing last means the placeholder is published before any value from the
                // new source can arrive.
                modifySubscription(context, newPath, false);
            }
        }

        protected void modifySubscription( NodeContext context, TagPath path, boolean unsubscribe ) {
            // A null path has no subscription to add or remove.
            if (path == null) {
                return;
            }
            logger.debugf("Modifying subscription '%s', op='%s'", path, unsubscribe ? "unsubscribe" : "subscribe");

            CompletableFuture<?> op;
            if (unsubscribe) {
                op = context.getProviderContext().getGatewayContext().getTagManager().unsubscribeAsync(path, this);
            } else {
                op = context.getProviderContext().getGatewayContext().getTagManager().subscribeAsync(path, this);
            }

            // Blocks until the tag manager finishes, so the unsubscribe, swap, placeholder and
            // subscribe steps in modifyPath happen in that order.
            op.join();
        }

        @Override
        public void setLeased( boolean leased ) {
            // no-op
        }

        @Override
        public SecurityContext getSecurityContext() {
            // This listener reports the system security context rather than any user's.
            return SecurityContext.systemContext();
        }

        @Override
        public void tagChanged( TagChangeEvent e ) throws InvalidListenerException {
            // Verify that we're on the correct tag (if it changed then we are a stale entry that is no longer interested in these events)
            synchronized (this) {
                if (!TypeUtilities.equals(currentPath, e.getTagPath())) {
                    logger.debugf("Received value change for invalid path, path may have changed. Current path=%s, value path=%s", currentPath, e.getTagPath());
                    throw new InvalidListenerException();
                }
            }

            // Called outside the lock, so subclass processing such as expression evaluation does
            // not hold it.
            processIncomingValue(e.getValue());
        }

        protected void processIncomingValue(QualifiedValue value) {
            // The base class publishes the source value unchanged, including its quality and
            // timestamp.
            fireValueChange(value);
        }

        @Override
        public Object processWrite( NodeContext context, CompletableFuture<QualityCode> cf, SecurityContext security, Object value, Optional<SubIndex> subIndex ) {
            logger.debugf("Received write request: %s. Current target: %s", value, currentPath);

            // With no path, the write future cf is completed with the configuration error quality,
            // and the write is reported as handled.
            if (currentPath == null) {
                cf.complete(QualifiedValue.CONFIG_ERROR.getQuality());
            } else {
                TagPath tagPath;
                // A write aimed at a sub-index goes to the matching sub-index path of the source
                // tag.
                if (subIndex.isPresent()) {
                    tagPath = TagPathUtils.getSubIndexPath(currentPath, subIndex.get());
                } else {
                    tagPath = currentPath;
                }

                try {
                    // processWriteValue runs while the arguments are built, so if it throws, no
                    // write is issued and the catch completes cf with its quality code.
                    context.getProviderContext().getGatewayContext().getTagManager().writeAsync(
                        Collections.singletonList(tagPath),
                        Collections.singletonList(processWriteValue(context, value)),
                        SecurityContext.systemContext() // Don't propagate the caller's security context
                    ).whenComplete((r, t) -> {
                        if (t != null) {
                            cf.completeExceptionally(t);
                        } else {
                            // One path was written, so its single result quality completes the
                            // caller's future.
                            cf.complete(r.get(0));
                        }
                    });
                } catch (QualityCodeException qce) {
                    cf.complete(qce.getQualityCode());
                }
            }
            // Returned on every branch; the write's outcome travels only through cf.
            return WRITE_HANDLED_SENTINEL;
        }

        /**
         * Provides a way for subclasses to manipulate the write value before handing it off to the provider. Can throw
         * {@link QualityCodeException} if an exception occurs and a particular quality code should be communicated to
         * listeners.
         * @param context node context
         * @param value raw incoming write value
         * @return modified write value
         * @throws QualityCodeException to drive a non-good result back to the write callers
         */
        protected Object processWriteValue( NodeContext context, Object value ) throws QualityCodeException {
            return value;
        }

        @Override
        public void sampleDiagnostics( DiagnosticsSample sample ) {
            if (currentPath == null) {
                sample.addError("InvalidPath", "The source tag path is not defined, or is invalid.");
            }

            // The sourceTag entry is added even when the path is null, alongside the error.
            sample.addInfo("sourceTag", currentPath);
        }
    }
}
