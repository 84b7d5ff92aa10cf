/*
 * Round-trips one DeviceManifest through a file. The write task saves it into a temporary folder,
 * the read task loads it back, and the loaded manifest must equal the one written.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The manifest of a device's objects, cached in its folder so that an unchanged device is not scanned again. */
class DeviceManifestTest {

    @Test
    fun cachedManifestReadsBackAsWritten(@TempDir folder: Path) = runBlocking {
        // The manifest covers edge values: UInt.MAX_VALUE, the top of the unsigned range, which
        // must survive the file without turning negative, one object with two properties, and one
        // object with an empty property list.
        val manifest = DeviceManifest(
            ObjectIdentifier(ObjectType.device, 1234),
            UInt.MAX_VALUE,
            listOf(
                ObjectManifest(ObjectType.analogInput, ObjectIdentifier(ObjectType.analogInput, 7),
                    listOf(PropertyIdentifier.presentValue, PropertyIdentifier.units)),
                ObjectManifest(ObjectType.binaryOutput, ObjectIdentifier(ObjectType.binaryOutput, 0), emptyList()),
            )
        )
        val file = folder.resolve("deviceManifest.json").toFile()

        // Both tasks take the runBlocking scope, and the write is invoked before the read, so the
        // file is complete when it is read back.
        WriteDeviceManifestFileTask(file, manifest).invoke(this)

        assertEquals(manifest, ReadDeviceManifestFileTask(file).invoke(this))
    }
}
