/*
 * Picks a write-gating actor for each tag from its access-rights setting. The factory watches the
 * access-rights and permission-model properties, and reports itself applicable only when the
 * rights are not read/write. create hands back either a shared pass-through actor, a shared
 * read-only actor, or a new custom-permission actor bound to the tag's configuration. Every actor
 * passes values read from the tag through unchanged. On a write, an actor either returns the value
 * so the write goes on, or completes the future with a bad quality code and returns the handled
 * sentinel.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.security;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.WriteProcessor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Implements {@link com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps#AccessRights}.
 */
public class SecurityActorFactory implements TagActorFactory {

    /**
     * These two properties decide which actor a tag gets, so a change to either one means an
     * existing actor cannot simply absorb the new configuration.
     */
    private static final Set<Property<?>> KEY_PROPS = Sets.newHashSet(new Property[]{
        WellKnownTagProps.AccessRights,
        WellKnownTagProps.PermissionModel});

    /**
     * Neither this actor nor the one below holds per-tag state, so one instance of each is shared
     * by every tag that selects it.
     */
    private static final ReadOnly RO = new ReadOnly();
    private static final DefaultSecurityActor RW = new DefaultSecurityActor();

    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }

    @Override
    public ActorClassification getActorClassification() {
        return ActorClassification.SECURITY;
    }

    @Override
    public void startup(GatewayContext gwContext) {
        // currently nothing to do here.
    }

    @Override
    public void shutdown() {
        // currently nothing to do here.
    }

    /**
     * The enum constant is compared by identity, so any other value, Custom included, makes the
     * factory apply.
     */
    public boolean isApplicable(PropertySet config) {
        // applicable if access rights differ from read/write.
        return config.getOrDefault(WellKnownTagProps.AccessRights) != AccessRightsType.Read_Write;
    }

    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc, PropertySet config) {
        desc.attributes(new NodeAttribute[]{CommonTagAttributes.Security});
    }

    public TagActor create(NodeContext context, PropertySet config) {
        TagActor actor;

        AccessRightsType rights = config.getOrDefault(WellKnownTagProps.AccessRights);
        switch (rights) {
            case Read_Only:
                actor = RO;
                break;
            case Custom:
                // A new instance per tag is needed because it keeps that tag's property set for
                // later permission lookups.
                actor = new CustomPermissionsActor(config);
                break;
            // Read_Write and any constant not listed above share the pass-through actor.
            case Read_Write:
                // fallthrough
            default:
                actor = RW;
        }

        return actor;
    }

    protected static class DefaultSecurityActor implements TagActor, WriteProcessor, Diagnosable {

        public DefaultSecurityActor() {
        }

        @Override
        public void initialize(NodeContext context, BoundPropertySet config) {
        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // Returns false if either key property was modified, because that may call for a
            // different actor type (for example Read_Only becoming Custom). Edits to any other
            // property keep this actor.
            return !PropertyUtils.anyModified(config, KEY_PROPS);
        }

        @Override
        public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
            desc.attributes(new NodeAttribute[]{CommonTagAttributes.Security});
        }

        @Override
        public QualifiedValue processValue(QualifiedValue value) {
            // Security gates only writes, so values read from the tag are returned as they are.
            return value;
        }

        @Override
        public Object processWrite(NodeContext context, CompletableFuture<QualityCode> cf, SecurityContext security, Object value,
            Optional<SubIndex> explicitIndex) {
            // Returning the value unchanged lets the write go ahead with no check.
            return value;
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            // nothing to do here
        }

        @Override
        public ActorClassification actorClassification() {
            return ActorClassification.SECURITY;
        }
    }

    protected static class ReadOnly extends DefaultSecurityActor {
        @Override
        public Object processWrite(NodeContext context, CompletableFuture<QualityCode> cf,
            SecurityContext security, Object value, Optional<SubIndex> explicitIndex) {

            // Every write is refused. The future is completed with Bad_ReadOnly, and the sentinel
            // is returned in place of a value to mark the write as already handled.
            cf.complete(QualityCode.Bad_ReadOnly);
            return WRITE_HANDLED_SENTINEL;
        }
    }

    protected class CustomPermissionsActor extends DefaultSecurityActor {

        private final PropertySet tagProps;

        public CustomPermissionsActor(PropertySet config) {
            tagProps = config;
        }

        @Override
        public Object processWrite(NodeContext context, CompletableFuture<QualityCode> cf, SecurityContext security, Object value,
            Optional<SubIndex> explicitIndex) {
            // The model is fetched from the captured property set on each write, not once at
            // construction.
            TagPermissionsModel permissions = tagProps.get(WellKnownTagProps.PermissionModel);

            TagPermissionsModel.PermissionResult result;

            // A system context is allowed without any role check. A tag with no model denies
            // everyone else with NO_ROLE. Otherwise the caller's roles and security zones are
            // tested against the model. For example, a non-system caller on a tag with no model
            // ends in the Bad_AccessDenied branch.
            if (security.isSystem()) {
                result = TagPermissionsModel.PermissionResult.OK;
            } else if (permissions == null) {
                result = TagPermissionsModel.PermissionResult.NO_ROLE;
            } else {
                Collection<String> roles = security.getRoles();
                Collection<String> zones = security.getSecurityZones();
                result = permissions.hasWriteAccess(roles, zones);
            }

            // Only OK lets the write through. Every other result, NO_ROLE included, completes the
            // future with Bad_AccessDenied.
            if (result == TagPermissionsModel.PermissionResult.OK) {
                return value;
            } else {
                cf.complete(QualityCode.Bad_AccessDenied);
                return WRITE_HANDLED_SENTINEL;
            }
        }
    }
}
