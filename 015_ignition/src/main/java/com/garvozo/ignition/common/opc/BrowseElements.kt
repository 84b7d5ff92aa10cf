/*
 * Classifies browse tree nodes by item type and converts whole trees to and from JSON.
 */
package com.garvozo.ignition.common.opc

import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.GsonBuilder

private const val TYPE_BRANCH = 1

fun BrowseElementTree.Node.isFolder(): Boolean = element.itemType == TYPE_BRANCH

/**
 * The same test as [BrowseElementTree.Node.isFolder], for callers that pass the node as an argument.
 */
@JvmName("isFolderNode")
fun isFolder(node: BrowseElementTree.Node): Boolean = node.isFolder()

/**
 * A branch counts as complete regardless of its element's flag, while any other item type reports
 * element.isComplete.
 */
@Suppress("RedundantIf")
fun BrowseElementTree.Node.isComplete(): Boolean = if (element.itemType == TYPE_BRANCH) true else element.isComplete

private val browseElementGson: Gson = GsonBuilder().create()

fun elementTreeFromJson(json: String): BrowseElementTree =
    browseElementGson.fromJson(json, BrowseElementTree::class.java)

/**
 * A null tree yields null rather than the JSON text null.
 */
fun elementTreeToJson(tree: BrowseElementTree?): String? = tree?.let { browseElementGson.toJson(tree) }
