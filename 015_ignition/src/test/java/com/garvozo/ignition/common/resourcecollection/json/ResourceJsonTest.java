/*
 * Checks that a resource's gzip-compressed data comes back byte for byte after a round trip
 * through the project JSON encoder.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.garvozo.ignition.common.resourcecollection.ImmutableResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

class ResourceJsonTest {

    @Test
    void gzippedResourceDataComesBackAsSent() throws Exception {
        // an alarm pipeline is saved as gzipped bytes; the project's JSON must not gunzip them
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the gzip trailer before the bytes are
        // taken below.
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write("<pipeline/>".getBytes(StandardCharsets.UTF_8));
        }
        // The resource is placed in a collection named project, under one resource type and the
        // path "p".
        Resource resource = Resource.newBuilder()
            .setResourceCollectionName("project")
            .setResourcePath(new ResourcePath(new ResourceType("com.garvozo.alarm-notification", "alarm-pipelines"), "p"))
            .putData(gzipped.toByteArray())
            .build();

        // as a change operation sends and reads a resource on a project save
        String json = ProjectEncoder.get().getGson().toJson(resource);
        Resource back = ProjectEncoder.get().getGson().fromJson(json, ImmutableResource.class);

        // The comparison is against the compressed bytes, so any decompression or re-encoding
        // along the way makes it fail.
        assertArrayEquals(gzipped.toByteArray(), back.getData().orElseThrow().getBytes());
    }
}
