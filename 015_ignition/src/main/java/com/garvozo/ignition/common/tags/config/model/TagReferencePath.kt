/*
 * Holds an immutable, ordered list of TagReferenceLocation values. addPath returns a copy with one
 * location appended. The from factories either wrap a single location or rebuild each location of
 * an existing path.
 */
package com.garvozo.ignition.common.tags.config.model

import java.io.Serializable

/**
 * Ordered list of [TagReferenceLocation]s, each represented by a map of reference keys/values.
 */
data class TagReferencePath(
    val locations: List<TagReferenceLocation> = emptyList()
) : Serializable {

    /**
     * Example: a path holding [A] plus B gives a new path [A, B], and the receiver stays [A].
     */
    fun addPath(path: TagReferenceLocation): TagReferencePath {
        return copy(locations = locations + path)
    }

    /**
     * Each location is printed in brackets, one per line, using the location's own toString.
     */
    override fun toString(): String {
        return """
        |TagReferencePath(
        |  locations=[
        |    ${locations.joinToString(
            separator = ",\n    ", 
            transform = { "[$it]" }
        )}
        |  ]
    """.trimMargin()
    }

    companion object {

        private const val serialVersionUID: Long = 1L

        @JvmStatic
        fun from(path: TagReferencePath): TagReferencePath {
            return TagReferencePath(
                locations = path.locations.map { referencePath ->
                    referencePath.takeIf { referencePath.javaClass == TagReferencePath::class.java }
                        ?: TagReferenceLocation(
                            TagReferenceLocation.builder(referencePath.resourceId).also { builder ->
                                referencePath.getCompleteReferenceMap().forEach {
                                    // Copying from the complete map carries user and host over,
                                    // and set applies the builder's slash stripping and blank
                                    // filtering again.
                                    builder[it.key] = it.value
                                }
                            }
                        )
                }
            )
        }

        @JvmStatic
        fun from(path: TagReferenceLocation): TagReferencePath {
            return TagReferencePath(
                locations = listOf(path)
            )
        }
    }
}
