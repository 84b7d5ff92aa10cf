/*
 * A read split into blocks of a fixed element count.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

import java.util.List;

public interface MultipartItem {
    int getBlockSize();
    List<BlockItem> getBlocks();
}
