/*
 * A read item that can be merged under its host tag's address.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

import java.util.List;

public interface MergeableReadItem extends NjReadItem {
    String getHostAddress();
    List<NjReadItem> getItems();
}
