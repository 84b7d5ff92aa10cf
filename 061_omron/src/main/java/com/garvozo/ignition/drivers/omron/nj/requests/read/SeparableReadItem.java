/*
 * A merged read whose sub-items can be split back out, plus its capacity.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

import java.util.List;

public interface SeparableReadItem {

    List<NjReadItem> getSubItems();
    int getCapacity();

}
