/*
 * Applies a JSON configuration manifest to a running gateway. attemptConfiguration validates the
 * raw text against a bundled schema, parses it into a ConfigurationManifest and checks its
 * platform version. It then runs five stages in fixed order: persistent records, images, files,
 * projects and tags. The first stage that throws ends the run, and its exception is returned
 * inside an AttemptResult instead of being rethrown; nothing here undoes the stages that already
 * finished. Record changes go through ConfigurationAttempt, which holds one persistence session
 * per manifest entry and commits it on close only when the entry is marked completed.
 */
package com.garvozo.ignition.gateway.config;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.jsonschema.ValidationMessage;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.resource.NameInUseException;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.images.ImageFormat;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.xml.sax.SAXException;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;
import fenmevik.utils.SException;

public class ConfigurationManagerImpl {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.ConfigurationManager");
    /**
     * One shared instance, with HTML escaping turned off, parses both the generic tree used for
     * validation and the typed manifest.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final JsonSchema SCHEMA;

    static {
        // Loaded once, when the class is initialised, from a schema.json resource resolved
        // relative to this class's package.
        SCHEMA = JsonSchema.parse(ConfigurationManagerImpl.class.getResourceAsStream("schema.json"));
    }

    private final GatewayContext gw;
    private final PersistenceInterface pi;

    public ConfigurationManagerImpl(GatewayContext gateway) {
        this.gw = gateway;
        this.pi = gateway.getPersistenceInterface();
    }

    private static Set<ValidationMessage> validateManifest(String configuration) throws JsonSyntaxException {
        // The text is parsed into a generic JsonElement so the schema checks the raw structure.
        // Malformed JSON throws JsonSyntaxException, and attemptConfiguration's outer catch turns
        // that into a failed result.
        return SCHEMA.validate(GSON.fromJson(configuration, JsonElement.class));
    }

    private static ConfigurationManifest parseManifest(String configuration) throws JsonSyntaxException {
        return GSON.fromJson(configuration, ConfigurationManifest.class);
    }

    private static boolean verifyVersion(ConfigurationManifest manifest) throws IllegalArgumentException {
        // Returns false when the manifest's ignitionVersion is newer than the running platform. An
        // unparsable version string throws, and the outer handler in attemptConfiguration catches
        // it.
        return !BundleUtil.get().getPlatformVersion().isFutureVersion(Version.parse(manifest.ignitionVersion));
    }

    public AttemptResult attemptConfiguration(String configuration) {
        try {
            Set<ValidationMessage> errors = validateManifest(configuration);
            // Schema errors are returned unchanged, and the text is never bound to the typed
            // manifest in that case.
            if (!errors.isEmpty()) {
                return new AttemptResult(errors);
            }

            ConfigurationManifest manifest = parseManifest(configuration);
            // A null manifest and one that targets a newer platform version are both reported with
            // the same IllegalStateException.
            if (manifest == null || !verifyVersion(manifest)) {
                return new AttemptResult(new IllegalStateException("Malformed configuration passed schema validation"));
            }

            // Each stage has its own catch that returns the failure the same way, so the outer
            // catch mainly covers validation, parsing and the version check.
            try {
                applyConfiguration(manifest);
            } catch (Exception e) {
                return new AttemptResult(e);
            }

            try {
                addImages(manifest);
            } catch (Exception e) {
                return new AttemptResult(e);
            }

            try {
                addFiles(manifest);
            } catch (Exception e) {
                return new AttemptResult(e);
            }

            try {
                addProjects(manifest);
            } catch (Exception e) {
                return new AttemptResult(e);
            }

            try {
                addTags(manifest);
            } catch (Exception e) {
                return new AttemptResult(e);
            }

            return AttemptResult.SUCCESS;
        } catch(Exception e) {
            return new AttemptResult(e);
        }
    }

    /**
     * Each configuration entry runs in its own ConfigurationAttempt and so is committed on its
     * own, which means a failing later entry leaves earlier entries committed. Notifications are
     * sent only after every entry has committed; if any entry throws, the method exits first and
     * no notification is sent for any entry.
     */
    private void applyConfiguration(ConfigurationManifest manifest) throws Exception {
        // Records are keyed by their entry's action. ArrayListMultimap keeps insertion order under
        // each key and allows duplicates.
        Multimap<ConfigurationManifest.ConfigType, PersistentRecord> notifications = ArrayListMultimap.create();

        for (ConfigurationManifest.Configuration config : manifest.configuration) {
            try (ConfigurationAttempt attempt = new ConfigurationAttempt(config);) {
                notifications.putAll(config.action, attempt.modifyRecords());
                // This is set only after modifyRecords returns normally. If it throws, close shuts
                // the session without committing.
                attempt.completed = true;
            }
        }

        for (ConfigurationManifest.ConfigType configType : notifications.keySet()) {
            for (PersistentRecord record : notifications.get(configType)) {
                // Only edit records get update notifications; every other action is reported as an
                // addition.
                if (configType == ConfigurationManifest.ConfigType.edit) {
                    pi.notifyRecordUpdated(record);
                } else {
                    pi.notifyRecordAdded(record);
                }
            }
        }
    }

    private void addImages(ConfigurationManifest manifest) throws IOException, SQLException {
        for (ConfigurationManifest.Image imageConfig : manifest.images) {
            // The image name is the last path segment, so "/data/logo.png" gives "logo.png".
            String name = FilenameUtils.getName(imageConfig.path);
            byte[] imageData = Files.readAllBytes(Path.of(imageConfig.path));
            // The bytes are read once, decoded only to get the width and height, and then stored
            // unchanged.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));
            ImageFormat format;
            // An explicit type takes priority over the file extension. Either one is upper-cased
            // and must match an ImageFormat constant, otherwise valueOf throws
            // IllegalArgumentException; for example "logo.png" resolves to PNG.
            if (imageConfig.type != null) {
                format = ImageFormat.valueOf(imageConfig.type.toUpperCase());
            } else {
                format = ImageFormat.valueOf(FilenameUtils.getExtension(imageConfig.path).toUpperCase());
            }

            gw.getImageManager().insertImage(name, imageConfig.description, format,
                    imageConfig.directory, imageData, image.getWidth(), image.getHeight(), imageData.length);
        }
    }

    private static void addFiles(ConfigurationManifest manifest) throws IOException {
        for (ConfigurationManifest.File file : manifest.files) {
            Path source = Path.of(file.source);
            Path dest = Path.of(file.destination);
            // Missing parent directories are created before the copy, and REPLACE_EXISTING
            // overwrites any file already at the destination.
            Files.createDirectories(dest.getParent());
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void addProjects(ConfigurationManifest manifest) throws IOException {
        for (ConfigurationManifest.ExternalResource project : manifest.projects) {
            try {
                Optional<ProjectImport> maybeImport = ProjectFileUtil.fromProjectFile(new File(project.path), project.name);

                // An empty Optional skips the project silently, with no error.
                if (maybeImport.isPresent()) {
                    ProjectImport projectImport = maybeImport.get();
                    // The resources are copied into a new mutable ArrayList before being handed to
                    // the project manager.
                    gw.getProjectManager().createProject(project.name, projectImport.getManifest(), new ArrayList<>(projectImport.getResources()));
                }
            } catch (IOException | SAXException | ProjectInvalidException e) {
                // Read, parse and validation failures are rewrapped as IOException, so the method
                // declares one checked type; the original exception is kept as the cause.
                throw new IOException("Unable to read file at provided location '" + project.name + "' as a project", e);
            } catch (NameInUseException e) {
                throw new IOException("Project name '" + project.name + "' already in use, unable to import", e);
            }
        }
    }

    private void addTags(ConfigurationManifest manifest) throws Exception {
        for (ConfigurationManifest.ExternalResource tagConfig : manifest.tags) {
            final String tagImport;

            try {
                // The whole tag export is read into memory as UTF-8 text.
                tagImport = Files.readString(Path.of(tagConfig.path), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IOException(String.format("Unable to retrieve contents of tag configuration file at '%s'", tagConfig.path), e);
            }

            // The entry's name selects the target tag provider; an unknown name stops the stage
            // with IllegalArgumentException.
            TagProvider provider = gw.getTagManager().getTagProvider(tagConfig.name);
            if (provider == null) {
                throw new IllegalArgumentException(String.format("Target tag provider '%s' not found", tagConfig.name));
            }

            // The import targets the provider's root path in json format and overwrites colliding
            // tags. get blocks for up to one minute per file and throws if the import fails or
            // times out, which aborts the remaining tag entries.
            provider.importTagsAsync(new BasicTagPath(""), tagImport, "json", CollisionPolicy.Overwrite)
                    .get(1, TimeUnit.MINUTES);
        }
    }

    /**
     * Pairs one manifest entry with one persistence session, opened in the constructor and meant
     * for use with try-with-resources. close commits only when the owner has set completed, and it
     * always closes the session.
     */
    private class ConfigurationAttempt implements Closeable {

        private final PersistenceSession session;
        private final ConfigurationManifest.Configuration config;
        private boolean completed;

        private ConfigurationAttempt(ConfigurationManifest.Configuration config) {
            this.config = config;
            this.session = pi.getSession();
        }

        /**
         * Interacts with {@link ConfigurationManagerImpl#pi} to insert or update the records dictated by
         * {@link ConfigurationAttempt#config}.
         * <p>
         * Multiple records may be modified or inserted if the underlying configuration has child records attached.
         *
         * @return List of persistent records that were added or modified
         * @throws Exception Upon discovery of any field mismatches or invalid operations
         */
        private List<PersistentRecord> modifyRecords() throws Exception {
            // The edit branch builds an equality query from every where pair; a name missing on
            // the record type throws before the query runs.
            if (config.action == ConfigurationManifest.ConfigType.edit) {
                RecordMeta<PersistentRecord> existingMeta = getRecordMeta(config.type);
                SQuery<PersistentRecord> query = new SQuery<PersistentRecord>(existingMeta);

                for(ConfigurationManifest.Field field : config.where) {
                    SFieldMeta whereField = existingMeta.getField(field.name);
                    if (whereField != null) {
                        query.eq(whereField, field.value);
                    } else {
                        throw new Exception("Unable to find where field " + field.name + " on record type " + config.type);
                    }
                }

                // When no record matches, control falls through to the empty list, so the entry
                // does nothing and reports no error.
                PersistentRecord existing = session.queryOne(query);
                if (existing != null) {
                    // In edit mode every field is set as a scalar, and the field's references list
                    // is not consulted.
                    for(ConfigurationManifest.Field field : config.fields) {
                        setScalarValue(existing, field.name, field.value);
                    }
                    return List.of(existing);
                }
            } else {
                // Any action other than edit creates records. The initial capacity of 2 covers the
                // base record plus an optional child.
                List<PersistentRecord> modified = new ArrayList<>(2);

                PersistentRecord base = createRecord(config);
                modified.add(base);

                if (config.subrecord != null) {
                    // The child is built from the subrecord's nested configuration. Its named
                    // reference field is then pointed at the base record object, which was created
                    // with a null key, not at a looked-up id.
                    PersistentRecord child = createRecord(config.subrecord.configuration);
                    modified.add(child);

                    SFieldMeta rawField = child.getMeta().getField(config.subrecord.referenceField);
                    ReferenceField<?> referenceField = asReferenceField(rawField);
                    //noinspection unchecked, rawtypes
                    child.setObject((ReferenceField) referenceField, base);
                } else {
                    LOG.tracef("No children provided for configuration %s", config);
                }

                return modified;
            }

            // Reached only when an edit finds no matching record.
            return Collections.emptyList();
        }

        @Nonnull
        private PersistentRecord createRecord(ConfigurationManifest.Configuration config) throws Exception {
            RecordMeta<?> meta = getRecordMeta(config.type);
            //noinspection unchecked, rawtypes
            PersistentRecord record = (PersistentRecord) session.getDataSet().createWithNullKey((RecordMeta) meta);
            record.installDefaultValues();

            for (ConfigurationManifest.Field field : config.fields) {
                // A field with a non-empty references list is resolved by lookup into its foreign
                // key columns; any other field is set directly as a scalar value.
                if (!field.references.isEmpty()) {
                    ReferenceField<?> fieldMeta = asReferenceField(meta.getField(field.name));
                    setReferenceValue(record, field.references, fieldMeta);
                } else {
                    setScalarValue(record, field.name, field.value);
                }
            }

            return record;
        }

        @Nonnull
        private ReferenceField<?> asReferenceField(SFieldMeta fieldMeta) throws Exception {
            if (fieldMeta instanceof ReferenceField<?>) {
                return ((ReferenceField<?>) fieldMeta);
            } else {
                throw new Exception("Named field " + fieldMeta.getFieldName() + " was not a reference field");
            }
        }

        @Nonnull
        private RecordMeta<PersistentRecord> getRecordMeta(String className) throws Exception {
            // The class name is resolved through the module manager, and then its declared META
            // field is read reflectively.
            Class<?> recordClass = gw.getModuleManager().resolveClass(className);

            if (recordClass != null) {
                Field meta = recordClass.getDeclaredField("META");
                // The check passes only when the declared type of META is RecordMeta or a
                // supertype of it; get(null) then reads it as a static field.
                if (!meta.getType().isAssignableFrom(RecordMeta.class)) {
                    throw new Exception("Unable to find RecordMeta for record class name '" + className + "'");
                } else {
                    //noinspection unchecked
                    return (RecordMeta<PersistentRecord>) meta.get(null);
                }
            } else {
                throw new Exception("Unable to resolve requested record class name '" + className + "'");
            }
        }

        @Nonnull
        private IdentityField getIdentityField(PersistentRecord record) throws Exception {
            // Returns the first primary-key column that is an IdentityField, or throws if none is.
            for (SFieldScalar fieldMeta : record.getMeta().getPrimaryKeys()) {
                if (fieldMeta instanceof IdentityField) {
                    return (IdentityField) fieldMeta;
                }
            }

            throw new Exception("Unable to find identity field for record class '" + RecordMeta.getRecordName(record) + "'");
        }

        private void setScalarValue(PersistentRecord record, String name, Object value) throws Exception {
            // An unknown name throws an exception that names the record type and field, for
            // example "X.name".
            SFieldMeta fieldMeta = record.getMeta().getField(name);
            if (fieldMeta != null) {
                record.setObject(fieldMeta, value);
            } else {
                throw new Exception("Configuration tried to set unknown field value " + RecordMeta.getRecordName(record) + "." + name);
            }
        }

        /**
         * Queries the referenced record type by equality on each name/value pair and takes the
         * first match. Its identity value, read as a long, is written into every foreign key
         * column of the reference field; for example, a pair Name=Main matching a row with id 7
         * sets each of those columns to 7.
         */
        private void setReferenceValue(PersistentRecord record, List<ConfigurationManifest.Reference> references, ReferenceField<?> referenceField) throws Exception {
            RecordMeta<PersistentRecord> refMeta = (RecordMeta<PersistentRecord>) referenceField.getReferencedRecordMeta();
            SQuery<PersistentRecord> query = new SQuery<PersistentRecord>(refMeta);

            for (ConfigurationManifest.Reference reference : references) {
                SFieldMeta field = refMeta.getField(reference.name);
                if (field != null) {
                    query.eq(field, reference.value);
                } else {
                    throw new Exception("Unable to find reference field " + reference.name + " on record " + record);
                }
            }

            // A null or empty result is treated the same way, as a missing reference.
            List<PersistentRecord> referenced = session.queryNoFlush(query);
            if (referenced != null && !referenced.isEmpty()) {
                PersistentRecord parentRecord = referenced.get(0);
                IdentityField parentId = getIdentityField(parentRecord);
                long referenceId = parentRecord.getLong(parentId);

                for (SFieldScalar fkValue : referenceField.getForeignKeyMetas()) {
                    //noinspection unchecked, rawtypes
                    record.setObject((SFieldScalar) fkValue, referenceId);
                }
            } else {
                throw new Exception(String.format("Query for reference value '%s' returned no results", session));
            }
        }

        @Override
        public void close() {
            try {
                if (completed) {
                    session.commitAndDetachDataSet();
                }
            } catch (SException e) {
                LOG.error("Unable to commit records", e);
                throw new IllegalStateException("Unable to commit records", e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        }
    }
}
