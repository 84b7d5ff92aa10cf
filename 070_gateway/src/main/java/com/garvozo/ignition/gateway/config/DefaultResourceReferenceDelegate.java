package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Finds references from resources of resourceType to resources of other types through declared
 * ReferenceProperty entries. It also builds updates that rewrite those references.
 */
public class DefaultResourceReferenceDelegate<R> implements ResourceReferenceDelegate<R> {

    protected final ResourceType resourceType;
    protected final JsonResourceCodec<R> codec;
    protected final List<ReferenceProperty<R>> properties;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Creates a new ResourceReferenceDelegate for the given resource type.
     *
     * @param resourceType   the type this delegate is for, will not be null.
     * @param codec          a codec used for parsing this resource type.
     * @param properties the properties within this resource type
     */
    public DefaultResourceReferenceDelegate(ResourceType resourceType, JsonResourceCodec<R> codec, List<ReferenceProperty<R>> properties) {
        this.resourceType = Objects.requireNonNull(resourceType, "'resourceType' cannot be null");
        this.codec = Objects.requireNonNull(codec, "'codec' cannot be null");
        // Takes an immutable copy, so changes to the caller's list or the Builder list afterwards
        // have no effect here.
        this.properties = List.copyOf(Objects.requireNonNull(properties, "'properties' cannot be null"));
    }


    /**
     * @deprecated As of 8.3.2, please implement {@link #getResourceReferences(ConfigurationManager, ResourcePath)}.
     */
    @Override
    @Deprecated(since="8.3.2")
    public Collection<Reference> getReferences(ConfigurationManager manager, ResourcePath targetResource) {
        /*
            Fetch all the instances of the source type present in the collection, and for each one,
            check all the declared reference properties for references to the target resource.  If any are
            found, build a tuple of the source resource, and the property name that it occurred on.

            If the resource being requested doesn't match the target type, then we can bail early, as there can be no
            actual references from our resource to the target.
         */
        var propsForTarget = getReferencePropsForTarget(targetResource.getResourceType());
        // No declared property points at the target's type, so no resource needs to be decoded.
        if (propsForTarget.isEmpty()) {
            return Collections.emptyList();
        }

        // Resources that fail to decode are skipped silently and produce no references.
        return manager.getResources(resourceType)
            .stream()
            .map(codec::decodeIfValid)
            .flatMap(Optional::stream)
            .flatMap(resource -> findReferences(propsForTarget, resource, targetResource))
            .toList();
    }

    @Override
    public boolean resourceReferencesSupported() {
        return true;
    }

    @Override
    public Collection<ResourceReferences<R>> getResourceReferences(
        ConfigurationManager manager,
        ResourcePath targetResource
    ) {
        /*
            Fetch all the instances of the source type present in the collection, and for each one,
            check all the declared reference properties for references to the target resource.
            For each resource that has a reference, add all of its references to a list.
         */
        var propsForTarget = getReferencePropsForTarget(targetResource.getResourceType());
        if (propsForTarget.isEmpty()) {
            return Collections.emptyList();
        }

        return manager.getResources(resourceType)
            .stream()
            .map(codec::decodeIfValid)
            .flatMap(Optional::stream)
            .flatMap(resource -> findResourceReferences(propsForTarget, resource, targetResource))
            .toList();
    }

    @Override
    public Collection<ReferenceProperty<R>> getReferenceProperties() {
        return this.properties;
    }

    protected Collection<ReferenceProperty<R>> getReferencePropsForTarget(ResourceType type) {
        return getReferenceProperties().stream().filter(prop -> prop.getTargetType().equals(type))
            .toList();
    }

    protected Stream<Reference> findReferences(
        Collection<ReferenceProperty<R>> properties,
        DecodedResource<R> resource,
        ResourcePath targetResource
    ) {
        return properties.stream()
            // Find updater functions for the main and backup configs, or null if there are no matching references
            .map(prop -> Updaters.find(resource, targetResource, prop))
            // Filter out any that don't have either
            .filter(Updaters::hasEither)
            .map(updaters -> Reference.create(
                resource.resource().getResourcePath(),
                updaters.propertyName(),
                targetResource,
                (newTargetReferencePath) -> {
                    ResourceBuilder builder = resource.resource()
                        .toBuilder()
                        .setResourceCollectionName(resource.resource().getDefiningCollectionName());
                    // The signature is taken when the reference is found. If the resource changes
                    // before the operation is pushed, the modify uses an out-of-date signature.
                    ResourceSignature trueSignature = ResourceUtil.getTrueSignature(resource.resource());
                    if (updaters.mainConfigUpdater() != null) {
                        R updatedMain = updaters.mainConfigUpdater()
                            .update(resource.config(), newTargetReferencePath.getName());
                        // The config is re-encoded in a deterministic, pretty-printed form, so the
                        // same config always serializes to the same bytes.
                        builder.putData(
                            "config.json",
                            gson.toJson(JsonUtilities.createDeterministicCopy(codec.encodeToJson(updatedMain)))
                        );
                    }
                    // The backup is rewritten only if it exists and holds a reference to the
                    // target. When only the main config refers to the target, the backup is left
                    // untouched.
                    if (updaters.backupConfigUpdater() != null && resource.backupConfig().isPresent()) {
                        R updatedBackup = updaters.backupConfigUpdater()
                            .update(resource.backupConfig().get(), newTargetReferencePath.getName());
                        builder.putData(
                            "backupConfig.json",
                            gson.toJson(JsonUtilities.createDeterministicCopy(codec.encodeToJson(updatedBackup)))
                        );
                    }
                    return ChangeOperation.newModifyOp(builder.build(), trueSignature);
                }
            ));
    }

    /**
     * Yields at most one ResourceReferences per resource, which groups every matching property. A
     * resource with no matches yields nothing.
     */
    protected Stream<ResourceReferences<R>> findResourceReferences(
        Collection<ReferenceProperty<R>> properties,
        DecodedResource<R> resource,
        ResourcePath targetResource
    ) {
        var resourceReferences = properties.stream()
            // Find updater functions for the main and backup configs, or null if there are no matching references
            .map(prop -> Updaters.find(resource, targetResource, prop))
            // Filter out any that don't have either
            .filter(Updaters::hasEither)
            .map(updaters -> ResourceReference.<R>create(
                resource.resource().getResourcePath(),
                updaters.propertyName(),
                targetResource,
                ((newTargetReferencePath, currentResource) -> {
                    // The update works on the currentResource passed in, not on the copy decoded
                    // at search time. This lets several updates be applied one after another to
                    // the same resource.
                    ResourceBuilder builder = currentResource.resource()
                        .toBuilder()
                        .setResourceCollectionName(currentResource.resource().getDefiningCollectionName());
                    R updatedMain;
                    if (updaters.mainConfigUpdater() != null) {
                        updatedMain = updaters.mainConfigUpdater()
                            .update(currentResource.config(), newTargetReferencePath.getName());
                        builder.putData(
                            "config.json",
                            gson.toJson(JsonUtilities.createDeterministicCopy(codec.encodeToJson(updatedMain)))
                        );
                    } else {
                        // Parts with no reference to update are carried over unchanged, so the
                        // returned DecodedResource stays complete.
                        updatedMain = currentResource.config();
                    }
                    R updatedBackup;
                    if (updaters.backupConfigUpdater() != null && currentResource.backupConfig().isPresent()) {
                        updatedBackup = updaters.backupConfigUpdater()
                            .update(currentResource.backupConfig().get(), newTargetReferencePath.getName());
                        builder.putData(
                            "backupConfig.json",
                            gson.toJson(JsonUtilities.createDeterministicCopy(codec.encodeToJson(updatedBackup)))
                        );
                    } else {
                        // When the resource has no backup, updatedBackup stays null.
                        updatedBackup = currentResource.backupConfig().orElse(null);
                    }
                    return new DecodedResourceImpl<>(builder.build(), updatedMain, updatedBackup);
                })
            )).toList();
        return resourceReferences.isEmpty()
            ? Stream.empty()
            : Stream.of(new ResourceReferences<>(resourceReferences, resource));
    }

    /**
     * Either updater may be null, meaning that config, or the backup, has no reference for the
     * property.
     */
    private record Updaters<R>(
        ReferenceUpdater<R> mainConfigUpdater,
        ReferenceUpdater<R> backupConfigUpdater
    ) {

        static <R> Updaters<R> find(
            DecodedResource<R> resource,
            ResourcePath targetResource,
            ReferenceProperty<R> prop
        ) {
            ReferenceUpdater<R> mainUpdater = prop.findReference(resource.config(), targetResource)
                .orElse(null);
            ReferenceUpdater<R> backupUpdater = resource.backupConfig()
                .flatMap(backupConfig -> prop.findReference(backupConfig, targetResource))
                .orElse(null);
            return new Updaters<>(mainUpdater, backupUpdater);
        }

        /**
         * Must only be called when hasEither() is true. When both updaters exist, the main
         * config's property name is used.
         */
        String propertyName() {
            assert hasEither();
            return mainConfigUpdater != null
                ? mainConfigUpdater.propertyName()
                : backupConfigUpdater.propertyName();
        }

        boolean hasEither() {
            return mainConfigUpdater != null || backupConfigUpdater != null;
        }
    }

    public static class Builder<T> {
        private final ResourceType resourceType;
        private final JsonResourceCodec<T> codec;
        private final List<ReferenceProperty<T>> referenceProperties = new ArrayList<>();

        public Builder(ResourceType resourceType, JsonResourceCodec<T> codec) {
            this.resourceType = resourceType;
            this.codec = codec;
        }

        /**
         * A property built here always uses this builder's resourceType as its source, so it skips
         * the check that the other overload makes.
         */
        public Builder<T> referenceProperty(String propertyName, Consumer<ReferencePropertyBuilder<T>> builderConsumer) {
            var builder = new ReferencePropertyBuilder<T>(resourceType, propertyName);
            builderConsumer.accept(builder);
            referenceProperties.add(builder.build());
            return this;
        }

        public Builder<T> referenceProperty(ReferenceProperty<T> refProp) {
            // Rejects properties whose source is a different type. Such a property would be tested
            // against configs decoded with this codec.
            if (!resourceType.equals(refProp.getSourceType())) {
                throw new IllegalArgumentException(
                    String.format("Mis-matched source type. Expected '%s' received '%s'.", resourceType,
                        refProp.getSourceType()));
            }
            referenceProperties.add(refProp);
            return this;
        }

        public ResourceReferenceDelegate<T> build() {
            return new DefaultResourceReferenceDelegate<>(resourceType, codec, referenceProperties);
        }
    }
}
