/*
 * Describes one array slice: its offset, its element span, and the read item that receives its
 * values.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

public interface BlockItem {
    int getBlockOffset();
    int getSize();
    NjReadItem getReadItem();
}
