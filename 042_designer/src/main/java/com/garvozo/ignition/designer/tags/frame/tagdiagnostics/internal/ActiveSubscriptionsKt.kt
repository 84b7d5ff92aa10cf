/*
 * Builds a `TagReference` comparator for each subscriptions table column. `Location` compares the
 * rendered location labels, while `Time` and `Count` compare the raw values.
 */
@file:JvmName("ActiveSubscriptionsKt")

package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.designer.location.Location
import com.garvozo.ignition.designer.model.DesignerContext

@Suppress("DuplicatedCode")
internal fun SubscriptionsTableColumns.comparator(context: DesignerContext) =
    Comparator<TagReference> { a, b ->
        val selectorA = when (this) {
            SubscriptionsTableColumns.Location ->
                LocationRendererImpl.getRenderer(Location(a.primaryLocation), context.impl).label
            SubscriptionsTableColumns.Time -> a.time
            SubscriptionsTableColumns.Count -> a.count
        }
        val selectorB = when (this) {
            SubscriptionsTableColumns.Location ->
                LocationRendererImpl.getRenderer(Location(b.primaryLocation), context.impl).label
            SubscriptionsTableColumns.Time -> b.time
            SubscriptionsTableColumns.Count -> b.count
        }
        // `compareValues` orders null before any non-null value. For example, counts 3 and 5 give
        // a negative result, so 3 sorts first.
        compareValues(selectorA, selectorB)
    }
