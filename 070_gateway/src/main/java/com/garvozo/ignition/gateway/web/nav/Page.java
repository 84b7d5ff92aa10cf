/*
 * A page inside a category holds an optional mount and search delegate, its tabs, resource types
 * and an enabled predicate tested against a GatewayContext. Pages sort by position, then by label
 * ignoring case. Category.merge calls merge to join two pages that share a label.
 */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.search.ItemSearchDelegate;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@SuppressWarnings("unused")
public record Page(
    String label,
    @Nullable String title,
    @Nullable PermissionType requiredPermission,
    @Nullable Mount mount,
    @Nullable ItemSearchDelegate searchDelegate,
    Set<ResourceType> associatedResourceTypes,
    int position,
    List<Tab> tabs,
    Predicate<GatewayContext> enabled
) implements Comparable<Page> {

    /**
     * Keeps every tab from both pages, duplicates included, sorted by position then label. Label,
     * title, permission, position and the enabled predicate come from this page. Mount and search
     * delegate come from this one unless null, and resource types are unioned.
     */
    public Page merge(Page other) {
        var mergedTabs = Stream.concat(tabs.stream(), other.tabs().stream())
            .sorted()
            .toList();

        return new Page(
            label,
            title,
            requiredPermission,
            ObjectUtils.firstNonNull(mount, other.mount),
            ObjectUtils.firstNonNull(searchDelegate, other.searchDelegate),
            Stream.concat(associatedResourceTypes.stream(), other.associatedResourceTypes().stream())
                .collect(Collectors.toSet()),
            position,
            mergedTabs,
            enabled
        );
    }

    /**
     * The page's own mount comes first when it is non-null, followed by each tab's mount in tab
     * order.
     */
    public Stream<Mount> mounts() {
        return Stream.concat(
            Stream.ofNullable(mount),
            tabs.stream().map(Tab::mount)
        );
    }

    @Override
    public int compareTo(@NonNull Page that) {
        // At equal positions labels are compared ignoring case, so "users" and "Users" compare as
        // equal.
        if (position == that.position) {
            return label.compareToIgnoreCase(that.label);
        } else {
            return Integer.compare(position, that.position);
        }
    }
}
