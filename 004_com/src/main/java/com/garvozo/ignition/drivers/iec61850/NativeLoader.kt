/*
 * Copies the current platform's native libraries from the classpath into a given directory and
 * then loads them into the JVM. load first rejects platforms absent from the map. It then copies
 * every listed file, replacing any existing copy and marking it for deletion at exit. Only after
 * all copies succeed does it load each one in list order.
 */
package com.garvozo.ignition.drivers.iec61850

import com.google.common.io.Resources
import com.garvozo.ignition.common.util.NativeLibraryPathResolver
import com.garvozo.ignition.common.util.Platform
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object NativeLoader {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Per-platform file names. The list order is the load order, so changing it changes which
     * library System.load receives first.
     */
    private val nativeLibraryFileNames: Map<Platform, List<String>> = mapOf(
        Platform.WINDOWS_X64 to listOf(
            "libcrypto-3-x64.dll",
            "libssl-3-x64.dll",
            "TMWBaseCPP.dll",
            "cLibrary.dll",
            "TMWBase.dll",
            "TMW61850.dll"
        ),
        Platform.LINUX_X64 to listOf(
            "libcrypto.so",
            "libssl.so",
            "libcLibrary.so",
            "libTMWBaseCPP.so",
            "libTMWBase.so",
            "libTMW61850.so",
        ),
        Platform.LINUX_ARM to listOf(
            "libcrypto.so",
            "libssl.so",
            "libcLibrary.so",
            "libTMWBaseCPP.so",
            "libTMWBase.so",
            "libTMW61850.so",
        ),
        Platform.LINUX_AARCH64 to listOf(
            "libcrypto.so",
            "libssl.so",
            "libcLibrary.so",
            "libTMWBaseCPP.so",
            "libTMWBase.so",
            "libTMW61850.so",
        ),
    )

    fun load(tempDirPath: Path) {
        val platform = Platform.getCurrent()

        // Unsupported platforms fail here before anything is copied, so the safe calls below never
        // see a missing list.
        if (platform !in nativeLibraryFileNames) {
            throw PlatformNotSupportedException(platform)
        }

        nativeLibraryFileNames[platform]?.map { fileName ->
            logger.info("Copying native library: $fileName")

            val nativePath = NativeLibraryPathResolver.resolvePath(fileName, platform)
            // Guava's getResource throws IllegalArgumentException when the resource is not found,
            // so the class's own resource lookup is tried before giving up with a message naming
            // the path.
            val inputStream: InputStream = try {
                Resources.getResource(nativePath).openStream()
            } catch (e: IllegalArgumentException) {
                this::class.java.getResourceAsStream(nativePath)
                    ?: throw IllegalArgumentException("resource $nativePath not found")
            }
            val targetPath: Path = tempDirPath.resolve(fileName)
            inputStream.use {
                Files.copy(it, targetPath, StandardCopyOption.REPLACE_EXISTING)
            }
            // The copy is removed only when the JVM exits normally; until then it stays in
            // tempDirPath.
            targetPath.toFile().deleteOnExit()

            targetPath
        }?.forEach { nativePath ->
            logger.info("Loading native library: $nativePath")
            // System.load requires an absolute path, hence the conversion.
            System.load(nativePath.toAbsolutePath().toString())
        }
    }

    class PlatformNotSupportedException(val platform: Platform) :
        Exception("platform not supported: $platform")
}
