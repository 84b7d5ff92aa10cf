/*
 * A navigation category holds an optional mount, search delegate and required permission, plus its
 * ordered pages. Categories sort by position, then by label (or key when the label is null)
 * ignoring case. merge folds two definitions of the same category together, and mounts() gathers
 * every mount beneath it.
 */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.web.search.ItemSearchDelegate;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record Category(
    String key,
    String label,
    @Nullable PermissionType requiredPermission,
    @Nullable Mount mount,
    @Nullable ItemSearchDelegate searchDelegate,
    Set<ResourceType> associatedResourceTypes,
    int position,
    List<Page> pages
) implements Comparable<Category> {

    /**
     * Falls back to the key only when the label is null; an empty label is kept.
     */
    String getLabelOrKey() {
        return StringUtils.defaultString(label, key);
    }

    /**
     * Pages from both sides are grouped by label, pages sharing a label are combined with
     * Page.merge, and the result is sorted with Page.compareTo. Key, label, permission and
     * position come from this category. Mount and search delegate come from this one unless null,
     * and resource types are unioned.
     */
    public Category merge(Category other) {
        var mergedPages = Stream.concat(pages.stream(), other.pages().stream())
            .collect(Collectors.toMap(Page::label, Function.identity(), Page::merge, HashMap::new))
            .values()
            .stream()
            .sorted()
            .toList();

        return new Category(
            key,
            label,
            requiredPermission,
            ObjectUtils.firstNonNull(mount, other.mount),
            ObjectUtils.firstNonNull(searchDelegate, other.searchDelegate),
            Stream.concat(associatedResourceTypes.stream(), other.associatedResourceTypes().stream())
                .collect(Collectors.toSet()),
            position,
            mergedPages
        );
    }

    /**
     * Yields this category's own mount first, if it has one, then each page's mounts in page
     * order.
     */
    public Stream<Mount> mounts() {
        return Stream.concat(
            Stream.ofNullable(mount),
            pages.stream().flatMap(Page::mounts)
        );
    }

    @Override
    public int compareTo(@NonNull Category that) {
        // Equal positions fall back to label text ignoring case, so categories at position 10
        // labelled "alpha" and "Beta" put alpha first.
        if (position == that.position) {
            return String.CASE_INSENSITIVE_ORDER.compare(getLabelOrKey(), that.getLabelOrKey());
        } else {
            return Integer.compare(position, that.position);
        }
    }
}
