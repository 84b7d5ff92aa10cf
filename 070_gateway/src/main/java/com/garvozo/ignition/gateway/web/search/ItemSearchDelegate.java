/*
 * One-method hook turning a query into a stream of matched items.
 */
package com.garvozo.ignition.gateway.web.search;

import java.util.stream.Stream;

@FunctionalInterface
public interface ItemSearchDelegate {
    Stream<ItemResult> search(QueryContext query);
}
