/*
 * A tab within a page holds its mount, optional search delegate, associated resource types, header
 * flag and enabled predicate. Tabs sort by position, then by label ignoring case, which is the
 * order Page.merge sorts them into.
 */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.search.ItemSearchDelegate;

import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record Tab(
    String label,
    Mount mount,
    @Nullable ItemSearchDelegate searchDelegate,
    Set<ResourceType> associatedResourceTypes,
    Boolean customHeader,
    int position,
    Predicate<GatewayContext> enabled
) implements Comparable<Tab> {

    @Override
    public int compareTo(@NonNull Tab that) {
        if (position == that.position) {
            return label.compareToIgnoreCase(that.label);
        } else {
            return Integer.compare(position, that.position);
        }
    }
}
