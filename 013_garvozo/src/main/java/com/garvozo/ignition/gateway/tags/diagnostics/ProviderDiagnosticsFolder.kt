/*
 * Keeps each tag provider's diagnostic files in a folder under the platform's transient directory,
 * and can move or delete that folder. Both moveProvider and deleteProvider find the folder through
 * get, then walk it with a file visitor. Moving copies the folder's layout under the destination,
 * moves each file into it and removes the emptied source directories. Deleting removes files
 * before their directories, so each directory is empty when it is deleted. Either operation does
 * nothing when the provider has no folder.
 */
package com.garvozo.ignition.gateway.tags.diagnostics

import com.garvozo.ignition.common.util.ResourceUtil
import com.garvozo.ignition.gateway.system.SystemManager
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

open class ProviderDiagnosticsFolder(private val systemManager: SystemManager) {

    /**
     * Builds the path transientDir/tags/<escaped name> and never touches the disk, so the result
     * may not exist. The name is escaped so that characters not allowed in a path can still be
     * used.
     */
    open fun get(providerName: String): Path {
        return systemManager.platformTransientDir.resolve("tags")
            .resolve(ResourceUtil.escapeIllegalCharacters(providerName))
    }

    @Throws(IOException::class)
    open fun moveProvider(sourceProviderName: String, destinationProviderName: String) {
        // If the source folder is missing, the method returns without creating the destination.
        val sourceProviderPath: Path = get(sourceProviderName)

        if (Files.exists(sourceProviderPath)) {
            val destinationProviderPath: Path = get(destinationProviderName)

            if (!Files.exists(destinationProviderPath)) {
                Files.createDirectories(destinationProviderPath)
            }

            Files.walkFileTree(sourceProviderPath, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // Mirrors the directory under the destination: for source tags/A and dir
                    // tags/A/sub, relativize gives sub, which resolves to tags/B/sub.
                    val targetDir = destinationProviderPath.resolve(sourceProviderPath.relativize(dir))

                    if (!Files.exists(targetDir)) {
                        Files.createDirectories(targetDir)
                    }

                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val targetFile = destinationProviderPath.resolve(sourceProviderPath.relativize(file))
                    // REPLACE_EXISTING lets a file that is already in the destination be
                    // overwritten instead of making the move fail.
                    Files.move(file, targetFile, StandardCopyOption.REPLACE_EXISTING)
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                    if (exc != null) {
                        // Rethrowing makes walkFileTree stop and pass the I/O error to the caller.
                        throw exc
                    }

                    // The root is skipped here and deleted after the walk ends.
                    if (dir != sourceProviderPath) {
                        Files.deleteIfExists(dir)
                    }
                    return FileVisitResult.CONTINUE
                }
            })

            // This runs only after the walk has finished, when every file and subdirectory has
            // been moved out of the root.
            Files.delete(sourceProviderPath)
        }
    }

    @Throws(IOException::class)
    open fun deleteProvider(providerName: String) {
        val providerPath: Path = get(providerName)
        if (!Files.exists(providerPath)) {
            return
        }

        // Directories are deleted in postVisitDirectory, after all their entries have been visited
        // and removed, so the tree is cleared bottom-up and the root goes last.
        Files.walkFileTree(providerPath, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                if (exc != null) {
                    throw exc
                }

                Files.delete(dir)
                return FileVisitResult.CONTINUE
            }
        })
    }
}
