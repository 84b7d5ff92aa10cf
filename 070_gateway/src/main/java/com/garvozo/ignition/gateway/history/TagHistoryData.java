/*
 * Marks store-and-forward data belonging to tag history, narrowing getFlavor so each such item
 * reports a tag history flavor.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import org.jspecify.annotations.NonNull;

public interface TagHistoryData extends PersistentData {

    @Override
    @NonNull PersistentFlavor<? extends TagHistoryData> getFlavor();

}
