/*
 * Declares the operations of a tag reference store: startup and shutdown, storing, querying,
 * deleting by path within a time range, clearing and counting, plus one shared Disabled instance
 * that callers compare against by identity.
 */
package com.garvozo.ignition.gateway.tags.reference

import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery
import com.garvozo.ignition.common.tags.model.TagPath

interface TagReferenceStore {
    fun startup()
    fun shutdown()
    fun store(result: TagReference)
    fun query(query: TagReferenceQuery): List<TagReference>
    fun delete(path: TagPath, afterTime: Long, beforeTime: Long)
    fun deleteAll()
    fun count(): Int

    companion object {
        @JvmStatic
        val Disabled: TagReferenceStore = object : TagReferenceStore {
            override fun startup() {}
            override fun shutdown() {}
            override fun store(result: TagReference) {}
            override fun query(query: TagReferenceQuery): List<TagReference> {
                throw UnsupportedOperationException("Tag Reference Store disabled.")
            }
            override fun delete(path: TagPath, afterTime: Long, beforeTime: Long) {}
            override fun deleteAll() {}
            override fun count() = 0
        }
    }
}
