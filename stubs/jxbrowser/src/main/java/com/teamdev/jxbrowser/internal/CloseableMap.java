// Stand-in for the engine's map of closeable objects.
package com.teamdev.jxbrowser.internal;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * A map view over another map whose values can be closed together.
 */
public final class CloseableMap<K, V> extends AbstractMap<K, V> implements AutoCloseable {

    private final Map<K, V> map;

    private CloseableMap(Map<K, V> map) {
        this.map = map;
    }

    public static <K, V> CloseableMap<K, V> wrap(Map<K, V> map) {
        return new CloseableMap<>(map);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    /**
     * Closes every value that is AutoCloseable and empties the map.
     */
    @Override
    public void close() {
        for (V value : new ArrayList<>(map.values())) {
            if (value instanceof AutoCloseable closeable) {
                try {
                    closeable.close();
                } catch (Exception ignored) {
                    // A value that fails to close is dropped all the same.
                }
            }
        }
        map.clear();
    }
}
