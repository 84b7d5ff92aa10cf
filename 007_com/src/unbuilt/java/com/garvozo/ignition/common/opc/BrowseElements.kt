/*
 * Converts browse element trees to and from JSON through one shared Gson instance, and classifies
 * tree nodes by their element's item type.
 */
package com.garvozo.ignition.common.opc

import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.GsonBuilder

private val browseElementGson: Gson = GsonBuilder().create()

private const val TYPE_BRANCH = 1

val BrowseElementTree.Node.isFolder: Boolean
    get() = element.itemType == TYPE_BRANCH

val BrowseElementTree.Node.isComplete: Boolean
    get() = element.itemType == TYPE_BRANCH || element.isComplete

fun elementTreeFromJson(json: String): BrowseElementTree {
    return browseElementGson.fromJson(json, BrowseElementTree::class.java)
}

fun elementTreeToJson(tree: BrowseElementTree?): String? {
    // A null tree gives null rather than a JSON string.
    return tree?.let { browseElementGson.toJson(tree) }
}
