/*
 * Checks that a fresh digest store under a temporary directory, with digest pruning switched on,
 * can add a digest and that the file it returns holds exactly the bytes given.
 */
package com.garvozo.ignition.gateway.resourcecollection;

import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class DigestFileStoreTest {

    @Test
    void storesADigestOnAFreshInstallWithPruningEnabled(@TempDir Path dir) throws Exception {
        // The system property is global to the JVM, so it is set before the store is created and
        // set up, and cleared in finally so later tests never see it.
        System.setProperty("ignition.resources.digest.pruning", "true");
        try {
            // The ".resources" directory has not been created inside the new temporary directory,
            // so setup runs as on a fresh install.
            DigestFileStore store = new DigestFileStore(dir.resolve(".resources"));
            store.setup();
            ResourceId query = new ResourceId("plant", new ResourceType("ignition", "named-query"), "Orders");
            Path digestFile = store.add("0a1b2c", query, new byte[] {1, 2, 3});
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(digestFile));
        } finally {
            System.clearProperty("ignition.resources.digest.pruning");
        }
    }
}
