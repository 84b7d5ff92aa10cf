package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import javax.annotation.Nullable;

/**
 * Helpers for projects: reading their singleton resources, and how they are shown and run.
 */
public final class ProjectUtil {

    private ProjectUtil() {
    }

    /**
     * Decodes the singleton resource of the given type in the project, or returns null if the
     * project has no such resource or it holds no data.
     *
     * @throws Exception if the data cannot be deserialized, or is not a {@code clazz}
     */
    @Nullable
    public static <T> T decodeOrNull(
        ResourceType type, XMLDeserializer deser, Class<T> clazz, ResourceCollection project
    ) throws Exception {
        // A missing resource is passed on as null.
        Resource resource = project.getSingletonResource(type).orElse(null);
        return ResourceUtil.decodeOrNull(resource, deser, clazz);
    }

    /**
     * As {@link #decodeOrCreate(ResourceType, XMLDeserializer, Class, ResourceCollection, LoggerEx)},
     * without logging deserialization warnings.
     */
    public static <T> T decodeOrCreate(
        ResourceType type, XMLDeserializer deser, Class<T> clazz, ResourceCollection project
    ) throws Exception {
        // A null log means deserialization warnings are not logged.
        return decodeOrCreate(type, deser, clazz, project, null);
    }

    /**
     * Decodes the singleton resource of the given type in the project. If the project has no such
     * resource, or it holds no data, a new object is returned: {@link GlobalProps#newInstance()}
     * for global props, otherwise the class's no-argument constructor.
     *
     * @param log if not null, warnings raised while deserializing are logged to it
     * @throws Exception if the data cannot be deserialized, or is not a {@code clazz}
     */
    @SuppressWarnings("unchecked")
    public static <T> T decodeOrCreate(
        ResourceType type, XMLDeserializer deser, Class<T> clazz, ResourceCollection project, @Nullable LoggerEx log
    ) throws Exception {
        Resource resource = project.getSingletonResource(type).orElse(null);
        // A resource without data is treated like a missing one.
        byte[] data = resource == null ? null : resource.getData().map(ImmutableBytes::getBytes).orElse(null);
        // Zero-length data also counts as absent, so an empty resource gives a new object rather
        // than a deserialization error.
        if (data != null && data.length != 0) {
            DeserializationContext ctx = deser.deserialize(data);
            // Data that yields no objects is an error, not a default. Only absent data gets a new
            // object.
            if (ctx.getRootObjects().isEmpty()) {
                throw new SerializationException("No objects found.");
            }
            // Only the first root object is checked and returned. Any further roots are ignored.
            Class<?> realClazz = ctx.getRootObjects().get(0).getClass();
            // isAssignableFrom also accepts subclasses of clazz.
            if (!clazz.isAssignableFrom(realClazz)) {
                throw new SerializationException("Deserialized object does not match desired type. " +
                    clazz + " is not assignable from " + realClazz);
            }
            // Warnings are logged only after the type check passes. A type mismatch throws without
            // logging them.
            if (log != null && ctx.getWarnings() != null) {
                for (SerializationException ex : ctx.getWarnings()) {
                    log.warnf("Warning while deserializing project resource %s", resource.getResourcePath(), ex);
                }
            }
            return clazz.cast(ctx.getRootObjects().get(0));
        } else if (clazz == GlobalProps.class) {
            // Global props come from their own factory rather than the no-argument constructor.
            return (T) GlobalProps.newInstance();
        } else {
            // Throws if clazz has no no-argument constructor or it cannot be called from here.
            return clazz.getDeclaredConstructor().newInstance();
        }
    }

    /**
     * @return true if a project with this manifest runs: it is enabled and not only a parent for
     * others to inherit from.
     */
    public static boolean isRunnable(ResourceCollectionManifest manifest) {
        // An inheritable project never runs, even when enabled.
        return manifest.enabled() && !manifest.inheritable();
    }

    /**
     * @return the project's title, or its name if it has no title.
     */
    public static String displayTitle(Project project) {
        String title = project.getTitle();
        // An empty title counts as no title.
        return title == null || title.isEmpty() ? project.getName() : title;
    }
}
