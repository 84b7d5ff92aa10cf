/*
 * Records one use of a tag: its path, the reference path taken from the caller's security context,
 * how it is used, a timestamp, a quality and a use count. Instances are immutable; forTag builds
 * one stamped with the current time, and updateCount returns a copy with only the count changed.
 */
package com.garvozo.ignition.common.tags.config.model

import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagPath
import java.io.Serializable

data class TagReference(
    val tagPath: TagPath,
    val referencePath: TagReferencePath,
    val type: Type,
    val time: Long = System.currentTimeMillis(),
    val quality: QualityCode = QualityCode.Good,
    val count: Long = 1L,
) : Serializable {
    /**
     * The data-class copy keeps time, quality and both paths unchanged.
     */
    fun updateCount(count: Long): TagReference {
        return copy(count = count)
    }

    companion object {
        private const val serialVersionUID = 1L

        @JvmStatic
        fun forTag(
            path: TagPath,
            sc: SecurityContext,
            type: Type,
            quality: QualityCode,
        ): TagReference {
            // count is left at its default of 1.
            return TagReference(
                path,
                sc.tagReferencePath,
                type,
                time = System.currentTimeMillis(),
                quality = quality,
            )
        }
    }

    /**
     * Denotes how a reference is being used
     */
    enum class Type {
        READ,
        WRITE,
        CONFIG,
        SUB,
        SUB_ACTIVE,
    }
}
