/*
 * Turns each stored image row into a create operation for a resource in the "core" collection,
 * skipping any path that already exists as an image resource. Rows with no image type become
 * folders. Other rows carry their bytes, their width, height, size and format attributes, and
 * their description when it is present. The operations are returned with the table names for the
 * caller to push, and nothing is written here.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.common.images.ImageFormat;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.images.ImageRecord;
import com.garvozo.ignition.gateway.images.ImageResource;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

/**
 * Migrates {@link ImageRecord} blobs to their new {@link ImageResource} model.
 */
public class ImageMigrator implements IdbMigrationStrategy {

    /**
     * Memoized, so the logger is created on first use and reused afterwards.
     */
    private final Supplier<Logger> log = Suppliers.memoize(() -> LoggerFactory.getLogger(getClass()));

    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        ConfigurationManager manager = context.getConfigurationManager();

        // Collects the image paths already in configuration, so a rerun after a partial migration
        // creates no duplicates.
        var existingImages = manager.getConfigCollection(ImageResource.TYPE.toFilter())
            .getResourcesOfType(ImageResource.TYPE)
            .stream()
            .map(Resource::getResourcePath)
            .collect(Collectors.toSet());

        PersistenceSession session = context.getPersistenceSession();

        List<ImageRecord> images = session.query(new SQuery<>(ImageRecord.META, SSelectMode.SALL));

        List<ChangeOperation> operations = new ArrayList<>();

        for (ImageRecord imageRec : images) {
            // Built the same way as the existing resource paths, so the contains check compares
            // like with like.
            var path = new ResourcePath(ImageResource.TYPE, imageRec.getString(ImageRecord.Path));

            if (existingImages.contains(path)) {
                log.get().debug("Skipping image '{}' because it already exists", path);

                continue;
            }

            ImageFormat format = imageRec.getEnum(ImageRecord.Type);

            // records without an image type are folders
            if (format == null) {
                // A folder resource carries no data or attributes.
                Resource folder = Resource.newBuilder()
                    .setResourceCollectionName("core")
                    .setResourcePath(path)
                    .setFolder(true)
                    .build();

                operations.add(ChangeOperation.newCreateOp(folder));
            } else {
                // The image bytes are stored under the path's name as the data key.
                String filename = path.getName();

                ResourceBuilder builder = Resource.newBuilder()
                    .setResourceCollectionName("core")
                    .setResourcePath(path)
                    .setFolder(false)
                    .putData(filename, imageRec.getBytes(ImageRecord.Data))
                    .putAttribute("width", imageRec.getInt(ImageRecord.Width))
                    .putAttribute("height", imageRec.getInt(ImageRecord.Height))
                    .putAttribute("size", imageRec.getInt(ImageRecord.Size))
                    .putAttribute("format", format.name());

                String description = imageRec.getString(ImageRecord.Description);
                // An empty or whitespace-only description leaves the documentation unset.
                if (StringUtils.isNotBlank(description)) {
                    builder.setDocumentation(description);
                }

                // Wrapped as an update tagged "8.3-migration" before it becomes a create
                // operation.
                operations.add(ChangeOperation.newCreateOp(LastModification.update(builder.build(), "8.3-migration")));
            }
        }

        // The list may be empty when every image already exists.
        return new MigrationResult(operations, getTableNames());
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        // Declares ImageRecord as the only record type this strategy reads.
        return List.of(ImageRecord.META);
    }

    @Override
    public @NonNull String getStrategyName() {
        return "Image Migrator";
    }
}
