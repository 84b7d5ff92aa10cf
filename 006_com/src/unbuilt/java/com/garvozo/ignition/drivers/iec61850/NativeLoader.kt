/*
 * Copies the native libraries for the current platform out of the classpath into a given directory
 * and loads them with System.load. Every file is copied before any is loaded, and libraries load
 * in the order they are listed.
 */
package com.garvozo.ignition.drivers.iec61850

import com.google.common.io.Resources
import com.garvozo.ignition.common.util.NativeLibraryPathResolver
import com.garvozo.ignition.common.util.Platform
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.slf4j.LoggerFactory

internal object NativeLoader {
    private val logger = LoggerFactory.getLogger(NativeLoader::class.java)

    private val nativeLibraryFileNames: Map<Platform, List<String>> = mapOf(
        Platform.WINDOWS_X64 to listOf(
            "TMW64N55.dll",
            "TMWBaseCPP.dll",
            "cLibrary.dll",
            "TMWBase.dll",
            "TMW61850.dll"
        ),
        Platform.LINUX_X64 to listOf(
            "libcLibrary.so",
            "libTMWBaseCPP.so",
            "libTMWBase.so",
            "libTMW61850.so"
        )
    )

    fun load(tempDirPath: Path) {
        val platform = Platform.getCurrent()
        // An unsupported platform throws before any file is copied.
        if (!nativeLibraryFileNames.containsKey(platform)) {
            throw PlatformNotSupportedException(platform)
        }

        nativeLibraryFileNames[platform]
            ?.map { fileName ->
                logger.info("Copying native library: ${fileName}")
                val nativePath = NativeLibraryPathResolver.resolvePath(fileName, platform)
                // getResource throws IllegalArgumentException when the resource is missing, so
                // this falls back to this class's own resource lookup and fails only if that
                // lookup also finds nothing.
                val nativeLibAsStream = try {
                    Resources.getResource(nativePath).openStream()
                } catch (e: IllegalArgumentException) {
                    NativeLoader::class.java.getResourceAsStream(nativePath)
                        ?: throw IllegalArgumentException("resource $nativePath not found")
                }
                val destinationPath = tempDirPath.resolve(fileName)

                // use closes the stream even if the copy fails; REPLACE_EXISTING lets the copy
                // overwrite a file already in the directory.
                nativeLibAsStream.use { inStream ->
                    Files.copy(inStream, destinationPath, StandardCopyOption.REPLACE_EXISTING)
                }
                // The copied file is removed when the JVM exits.
                destinationPath.toFile().deleteOnExit()
                return@map destinationPath
            }?.forEach {
                logger.info("Loading native library: $it")
                System.load(it.toAbsolutePath().toString())
            }
    }

    class PlatformNotSupportedException(val platform: Platform) : Exception("platform not supported: $platform")
}
