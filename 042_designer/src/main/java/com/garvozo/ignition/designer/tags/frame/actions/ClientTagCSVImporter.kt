package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.common.sqltags.importexport.csv.TagCSVImporter
import com.garvozo.ignition.common.tags.model.TagPath

/**
 * Reads client tags from CSV: the tags keep their properties as read, the way client tag imports
 * do.
 */
internal class ClientTagCSVImporter(selectedPath: TagPath) : TagCSVImporter(selectedPath) {
    /**
     * The only change from the base importer.
     */
    override fun isClientTagImporter(): Boolean = true
}
