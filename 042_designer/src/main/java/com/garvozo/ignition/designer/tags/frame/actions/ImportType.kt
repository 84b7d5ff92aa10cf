/*
 * Maps a file to an import format by its lowercase extension: xml gives XML, csv gives CSV, and
 * anything else, including no extension, gives JSON.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import org.apache.commons.io.FilenameUtils
import java.io.File

internal enum class ImportType {
    XML,
    CSV,
    JSON,
    ;

    companion object {
        fun fromString(file: File): ImportType {
            val exe = FilenameUtils.getExtension(file.path).lowercase()
            return when {
                "xml" == exe -> XML
                "csv" == exe -> CSV
                else -> JSON
            }
        }
    }
}
