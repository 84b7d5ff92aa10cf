/*
 * Shared helpers for the tag diagnostics panels: a logger, fallback values, context unwrapping,
 * icon state selection and readers for reference locations.
 */
@file:JvmName("CommonKt")

package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.model.ApplicationScope
import com.garvozo.ignition.common.resourcecollection.ResourceId
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.designer.DesignerContextImpl
import com.garvozo.ignition.designer.DesignerContextProxy
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.location.Location
import com.garvozo.ignition.designer.model.DesignerContext

import javax.swing.Action
import javax.swing.Icon

internal val log: LoggerEx = LoggerEx.newBuilder().build("tags.diagnostics.TagReferences")

/**
 * Modules whose tag reference locations are not flattened.
 */
internal val MODULES_NOT_TO_FLATTEN =
    setOf("com.garvozo.perspective")

/**
 * Fallback location used when a reference has no locations, so callers never receive null.
 */
val errorLocation = TagReferenceLocation.builder(
    ResourceId(
        "",
        ResourceType("error", "error").rootPath()
    )
).build()

/**
 * Returns the concrete context, unwrapping a proxy by casting its inner context. Any other context
 * type throws `IllegalStateException`.
 */
val DesignerContext.impl: DesignerContextImpl
    get() = when (this) {
        is DesignerContextImpl -> this
        is DesignerContextProxy -> context as DesignerContextImpl
        else -> throw IllegalStateException("Unexpected type ${this::class.java.simpleName}")
    }

/**
 * Selection takes precedence: an icon that is both selected and focused gets the selected variant.
 */
fun Icon.withState(selected: Boolean, focused: Boolean): Icon =
    if (selected) {
        IconUtil.getSelected(this)
    } else if (focused) {
        IconUtil.getFocused(this)
    } else {
        this
    }

/**
 * Uses the first entry of the reference path's locations. An empty list yields `errorLocation`.
 */
val TagReference.primaryLocation: TagReferenceLocation
    get() = referencePath.locations.firstOrNull() ?: errorLocation

/**
 * Parses the location's "scope" entry into an `ApplicationScope` value.
 */
val TagReferenceLocation.scope: Int
    get() = this.referenceMap["scope"]
        .let { ApplicationScope.parseScope(it) }

val Location.scope: Int
    get() = get("scope")
        .let { ApplicationScope.parseScope(it) }

/**
 * Reading requires `SELECTED_KEY` to hold a Boolean, because the cast to non-null `Boolean` fails
 * otherwise.
 */
internal var Action.isSelected: Boolean
    get() = getValue(javax.swing.Action.SELECTED_KEY) as Boolean
    set(value) = putValue(javax.swing.Action.SELECTED_KEY, value)
