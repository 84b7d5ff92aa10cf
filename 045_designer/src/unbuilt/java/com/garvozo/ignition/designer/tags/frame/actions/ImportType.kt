/*
 * Picks an import format from a file's lowercased extension: xml and csv map to their own formats,
 * while anything else, including no extension, maps to JSON.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import java.io.File
import org.apache.commons.io.FilenameUtils

private enum class ImportType {
    XML, CSV, JSON;

    companion object {
        fun fromString(file: File): ImportType {
            val extension = FilenameUtils.getExtension(file.path).lowercase()
            return when {
                extension == "xml" -> XML
                extension == "csv" -> CSV
                else -> JSON
            }
        }
    }
}
