package com.garvozo.ignition.gateway.storeforward.flavor;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * A flavor that stands for a group of child flavors whose data share one base class, so that one
 * pipeline or store can take data of any of them.
 *
 * @param <T> the base type of the data of the child flavors
 */
public interface FlavorContainer<T extends PersistentData> extends PersistentFlavor<T> {

    /**
     * The flavors held by this container.
     */
    @NonNull
    Set<PersistentFlavor<? extends T>> childFlavors();
}
