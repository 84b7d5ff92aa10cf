/*
 * Holds one search hit as three parts: what was found, where to navigate, and how strongly and
 * through which field it matched. Its natural ordering groups results by type, in the order PAGE,
 * KEYWORD, ITEM, then ranks them within a type.
 */
package com.garvozo.ignition.gateway.web.search;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.gateway.web.nav.Mount;

import java.util.Comparator;

import org.jspecify.annotations.NonNull;

public record SearchResult(
        ItemDetails item,
        NavigationTarget nav,
        MatchDetails match
) implements Comparable<SearchResult> {
    // Convenience constructor for creating a result from its individual parts
    SearchResult(
            Type type,
            String itemName,
            StringPath navigationPath,
            Mount navigationMount,
            int strength,
            String fieldName,
            String fieldValue
    ) {
        this(
                new ItemDetails(type, itemName),
                new NavigationTarget(navigationPath, navigationMount),
                new MatchDetails(strength, fieldName, fieldValue)
        );
    }

    /**
     * Declaration order decides how compareTo sorts across types, so reordering these constants
     * reorders search results.
     */
    enum Type { PAGE, KEYWORD, ITEM; }
    record ItemDetails(
            Type type,
            String name
    ) {

    }
    record MatchDetails(
            int strength,
            String field,
            String value
    ) {

    }
    record NavigationTarget(
            StringPath path,
            Mount mount
    ) {

    }

    @Override
    public int compareTo(@NonNull SearchResult o) {
        if (o.item.type() != item.type()) {
            return item.type().compareTo(o.item.type());
        }
        // if the same type, sort by strength descending, then by name ascending, then by path
        return Comparator.<SearchResult>comparingInt(sr -> sr.match.strength).reversed()
                .thenComparing(sr -> sr.item.name())
                .thenComparing(sr -> sr.nav.path().toString())
                .compare(this, o);
    }
}
