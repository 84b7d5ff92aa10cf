/*
 * Writes one project resource to disk as two files in a given directory: a data file whose name
 * and bytes come from the adapter registered for this writer's resource type, and a fixed
 * `resource.json` manifest that lists that data file. `writeResourceFiles` is the only entry
 * point, and it runs the manifest write before the data write. The adapter is looked up again by
 * `resourceType` each time it is needed.
 */
package com.garvozo.ignition.gateway.project.records;

import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.project.resource.ProjectResourceManifest;
import com.garvozo.ignition.common.project.resource.adapter.ResourceTypeAdapter;
import com.garvozo.ignition.common.project.resource.adapter.ResourceTypeAdapterRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * writes the manifest and data files of a {@link ProjectResourceRecord}.
 */
class ResourceRecordWriter {
    /**
     * Key into `ResourceTypeAdapterRegistry`; it picks both the data file name and how the
     * record's data is turned into bytes.
     */
    private final String resourceType;

    ResourceRecordWriter(String resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * Both files go directly inside `resourceDir`, which must already exist. The manifest is
     * written first, so if it fails with an `IOException` the data file is never written.
     */
    void writeResourceFiles(File resourceDir, ProjectResourceRecord projectResourceRecord) throws IOException {
        ResourceTypeAdapter adapter = ResourceTypeAdapterRegistry.getInstance().getAdapter(resourceType);

        String filename = adapter.getResourceFileName();
        File dataFile = resourceDir.toPath().resolve(filename).toFile();
        File manifestFile = resourceDir.toPath().resolve("resource.json").toFile();

        // Only the bare data file name goes into the manifest, not its full path.
        writeManifest(projectResourceRecord, manifestFile, dataFile.getName());
        writeData(projectResourceRecord, dataFile);
    }

    /**
     * Serializes the manifest as pretty-printed JSON in UTF-8. An `IOException` from opening or
     * writing the file is rethrown with the manifest path in the message, and the original kept as
     * the cause.
     */
    private void writeManifest(ProjectResourceRecord projectResourceRecord, File manifestFile, String name) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(manifestFile)) {
            ProjectResourceManifest manifest = resourceManifestFromRecord(projectResourceRecord, name);
            String json = new GsonBuilder().setPrettyPrinting()
                                           .create()
                                           .toJson(manifest);
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IOException("error writing resource manifest: " + manifestFile, e);
        }
    }

    /**
     * `adaptData` runs before the file is opened, so an adapter failure leaves `dataFile`
     * untouched. Only I/O errors are wrapped with the file path.
     */
    private void writeData(ProjectResourceRecord record, File dataFile) throws IOException {
        ResourceTypeAdapter adapter = ResourceTypeAdapterRegistry.getInstance()
                                                                 .getAdapter(resourceType);

        byte[] data = adapter.adaptData(record.getData());

        try (FileOutputStream fos = new FileOutputStream(dataFile)) {
            fos.write(data);
        } catch (IOException e) {
            throw new IOException("error writing data file: " + dataFile, e);
        }
    }

    /**
     * The manifest's file set holds exactly one entry, the data file name. Version is always 1,
     * and the restricted flag mirrors `isProtected()` on the record.
     */
    private ProjectResourceManifest resourceManifestFromRecord(ProjectResourceRecord record, String dataFileName) {
        Set<String> files = new HashSet<>();
        files.add(dataFileName);
        return ProjectResourceManifest.newBuilder()
                                      .setScope(ApplicationScope.toCode(record.getApplicationScope()))
                                      .setDocumentation(record.getDocumentation())
                                      .setVersion(1)
                                      .setRestricted(record.isProtected())
                                      .setFiles(files)
                                      .build();
    }
}
