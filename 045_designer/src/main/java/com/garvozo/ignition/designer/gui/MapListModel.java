package com.garvozo.ignition.designer.gui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractListModel;

/**
 * List model exposing a map's keys in sorted order; keys must be mutually comparable or sorting
 * throws.
 */
public class MapListModel extends AbstractListModel {

    private Map map;
    private Object[] keys;

    public MapListModel(Map map) {
        // A null map becomes an empty list.
        if (map == null) map = new HashMap(0);

        this.map = map;
        keys = map.keySet().toArray();
        Arrays.sort(keys);
    }

    /**
     * Unlike the constructor, a null map here makes update throw.
     */
    public void setMap(final Map map) {
        this.map = map;
        update();
    }

    /**
     * Returns the length of the list.
     *
     * @return the length of the list
     */
    public int getSize() {
        return keys.length;
    }

    /**
     * Returns the value at the specified index.
     *
     * @param index the requested index
     * @return the value at <code>index</code>
     */
    public Object getElementAt(final int index) {
        return keys[index];
    }

    /**
     * Call after changing the map in place, since the key snapshot is not refreshed automatically.
     */
    public void update() {
        keys = map.keySet().toArray();
        Arrays.sort(keys);
        fireContentsChanged(this, 0, keys.length);
    }

}
