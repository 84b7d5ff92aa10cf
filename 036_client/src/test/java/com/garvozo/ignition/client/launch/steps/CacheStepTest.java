/*
 * Each cache test parses a manifest from XML listing a.jar, with the CRC and length of JAR_BYTES,
 * and b.jar. It builds a launch context over a fresh cache folder and seeds a.jar the way the
 * download step would. It then runs CacheStep and compares the jar names left in the
 * download-required manifest. A separate test checks that the pylib unzip handles an archive
 * containing an explicit folder entry.
 */
package com.garvozo.ignition.client.launch.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.client.launch.BootstrapUtilities;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.LaunchManifest;
import com.garvozo.ignition.client.launch.LaunchSpec;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache step of the launch reads the Gateway's launch manifest and checks the jars cached
 * locally against it: a jar whose CRC matches is kept, any other one is listed for download.
 */
class CacheStepTest {
    /**
     * The bytes of the cached a.jar; only their CRC and length go into the manifest.
     */
    private static final byte[] JAR_BYTES = "PK-the-contents-of-a.jar".getBytes(StandardCharsets.UTF_8);

    /**
     * The cache step claims a client id in the first cache it prepares and keeps it for the rest
     * of the JVM, so every test's cache lives under one folder kept until all tests have run.
     */
    @TempDir
    static File root;

    /**
     * Runs once after all tests, matching the id's JVM-wide lifetime, so that CacheStep gives up
     * the id it claimed.
     */
    @AfterAll
    static void releaseCacheId() {
        CacheStep.releaseCacheId();
    }

    @Test
    void verifiedJarIsKeptAndMissingJarIsDownloaded() throws Exception {
        LaunchManifest manifest = readManifest(crc(JAR_BYTES));
        LaunchContextImpl context = newContext(manifest);
        // Only a.jar is seeded; nothing is cached for b.jar.
        cache(context, manifest, "a.jar", JAR_BYTES);

        new CacheStep(context).run();

        // a.jar passed its check, so only b.jar is still to be downloaded.
        assertEquals(List.of("b.jar"), jarNames(context.getDownloadRequiredManifest()));
    }

    @Test
    void cachedJarWithBadCrcIsDownloadedAgain() throws Exception {
        LaunchManifest manifest = readManifest(crc(JAR_BYTES));
        LaunchContextImpl context = newContext(manifest);
        // Same length and the manifest's CRC on its folder and check file, but other bytes.
        byte[] corrupt = JAR_BYTES.clone();
        // Flipping one bit keeps the length but changes the CRC32, since CRC32 detects every
        // single-bit change.
        corrupt[corrupt.length - 1] ^= 1;
        // cache() names the folder and fills the check file from the manifest's CRC, not from
        // these bytes, so only a check of the jar's contents can tell it is wrong.
        cache(context, manifest, "a.jar", corrupt);

        new CacheStep(context).run();

        // Both jars are listed, in manifest order.
        assertEquals(List.of("a.jar", "b.jar"), jarNames(context.getDownloadRequiredManifest()));
    }

    @Test
    void pylibArchiveWithFolderEntriesIsExtracted() throws Exception {
        File zip = new File(root, "pylib.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The folder entry comes before the file inside it.
            out.putNextEntry(new ZipEntry("plant/"));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("plant/tags.py"));
            out.write("x = 1\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File pylib = new File(root, "pylib");

        // Extracts into a pylib folder beside the archive under the shared root.
        DownloadPyLibStep.unzipPyLib(zip, pylib, null, false);

        assertTrue(new File(pylib, "plant/tags.py").isFile());
    }

    /**
     * The jar's CRC is written in upper-case hex without padding and its length in decimal;
     * b.jar's CRC and length match nothing that is cached.
     */
    private static LaunchManifest readManifest(long crcOfA) throws Exception {
        String xml = """
            <?xml version="1.0" encoding="UTF-8"?>
            <launch scope="C" framework="8" jreVersion="null" useCondensedDialogFont="false">
            \t<module name="ignition" build="1">
            \t\t<jar name="a.jar" crc="%X" length="%d"/>
            \t\t<jar name="b.jar" crc="1A2B3C" length="100"/>
            \t</module>
            \t<thirdPartyModules md5="0123"/>
            \t<connect usessl="false" port="8088"/>
            </launch>
            """.formatted(crcOfA, JAR_BYTES.length);
        // Parses the UTF-8 bytes, matching the encoding the XML declares.
        return LaunchManifest.readFrom(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private LaunchContextImpl newContext(LaunchManifest manifest) throws Exception {
        GatewayAddress gateway = new GatewayAddress("http", "localhost", 8088, null);
        LaunchSpec spec = new LaunchSpec("Main", System.currentTimeMillis(), List.of(gateway), "standard",
            List.of(), "project", "C", null);
        // Each test gets its own cache folder under root, so jars seeded by one test never show up
        // in another.
        File cacheDir = Files.createTempDirectory(root.toPath(), "cache").toFile();
        LaunchContextImpl context = new LaunchContextImpl(ResourceBundle.getBundle("launch"), spec, cacheDir, null,
            new HashMap<>());
        context.setGatewayAddress(gateway);
        // CacheStep gets the manifest through the context, so it has to be set before run().
        context.setLaunchManifest(manifest);
        return context;
    }

    /**
     * Puts a jar into the resource cache as the download step leaves it: in a folder named after
     * the manifest's CRC, beside a check file holding that CRC.
     */
    private static void cache(LaunchContextImpl context, LaunchManifest manifest, String jarName, byte[] bytes)
        throws Exception {
        for (LaunchManifest.Module module : manifest.getModules()) {
            for (LaunchManifest.Jar jar : module.getJarFiles()) {
                if (jar.getName().equals(jarName)) {
                    File parent = BootstrapUtilities.getJarParentFolder(context.getResourceDir(), module, jar);
                    // The version folder is the CRC as 16 upper-case hex digits with zero padding;
                    // for example, 0x1A2B3C gives "00000000001A2B3C".
                    File version = BootstrapUtilities.subdir(parent, String.format("%016X", jar.getCrc32()));
                    Files.write(new File(version, jarName).toPath(), bytes);
                    try (DataOutputStream chk = new DataOutputStream(
                        new FileOutputStream(new File(version, jarName + ".chk")))) {
                        // The check file holds the CRC as an 8-byte big-endian long, which is what
                        // DataOutputStream writes.
                        chk.writeLong(jar.getCrc32());
                    }
                }
            }
        }
    }

    /**
     * Lists names module by module and then jar by jar, so the assertions also check order.
     */
    private static List<String> jarNames(LaunchManifest manifest) {
        List<String> names = new ArrayList<>();
        for (LaunchManifest.Module module : manifest.getModules()) {
            for (LaunchManifest.Jar jar : module.getJarFiles()) {
                names.add(jar.getName());
            }
        }
        return names;
    }

    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // The CRC32 of all the bytes, as a long between 0 and 2^32 - 1.
        return crc.getValue();
    }
}
