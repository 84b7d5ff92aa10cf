package com.garvozo.ignition.gateway.storeforward.data.util;

import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A utility class to help create repetitive data manipulations that are commonly found for classes that
 * implement {@link PersistentData}.
 */
public class PersistentDataUtil {
    private PersistentDataUtil() {
    }

    /**
     * Convenience method that determines the number of elements (not the number of objects) in the provided data
     * collection.
     *
     * @param data        the data collection to iterate
     * @param <T>         the implementation of the persistent data objects
     * @return the number of elements occurring in the provided data.
     */
    public static <T extends PersistentData> int size(Collection<T> data) {
        // Counts the rows in each item rather than the items themselves, using each item's
        // getDataCount; a BasicHistoricalRecord with no data still adds 1.
        return data.parallelStream().mapToInt(PersistentData::getDataCount).sum();
    }

    /**
     * Groups a list of <code>PersistentData</code> objects by their flavor.
     *
     * @param dataList the list of data
     * @return a set of persistent data grouped by their flavor.
     */
    public static Set<Map.Entry<PersistentFlavor<?>, List<PersistentData>>> groupDataByFlavor(List<PersistentData> dataList) {
        Map<PersistentFlavor<?>, List<PersistentData>> flavorMap =
            dataList.stream().collect(Collectors.groupingBy(PersistentData::getFlavor));

        return flavorMap.entrySet();
    }

    /**
     * Collects a List of {@link PersistentData} data by their {@link PersistentFlavor} into related buckets.
     *
     * @param dataList the subset of data to be bucketed
     * @param <T>         represents the narrowed scope of the {@link PersistentData} implementation
     *
     * @return the bucketed data
     */
    public static <T extends PersistentData> Collection<List<T>> collectGroupedDataByFlavor(List<T> dataList) {
        // Bucket order follows the map's iteration order, not the order of the input list.
        return dataList.stream().collect(Collectors.groupingBy(PersistentData::getFlavor)).values();
    }

    /**
     * Groups a list of <code>PersistentData</code> objects by their <code>storageKey</code> if it is available, or
     * the provided defaultStorageKey if not. This will also flatten the nested bundles so each element
     * in a storage key list is a <b><u>single</u></b> unit of data.
     *
     * @param dataList the list of data
     * @param defaultStorageKey the default storage key to use if the persistent data is not a {@link PersistentDataBundle}.
     * @return a map relating a storage key to its data.
     */
    public static Map<StorageKey, List<PersistentData>> groupAndFlattenDataByStorageKey(List<PersistentData> dataList,
                                                                                        StorageKey defaultStorageKey) {
        // Bundles that share a storage key are merged into one list of their inner items,
        // flattened only one level deep, so a bundle nested inside a bundle stays as one element.
        Map<StorageKey, List<PersistentData>> result = dataList.stream().filter(PersistentDataBundle.class::isInstance)
                             .map(PersistentDataBundle.class::cast).collect(Collectors.groupingBy(
                PersistentDataBundle::storageKey,
                Collectors.flatMapping(tagged -> tagged.data().stream(), Collectors.toList())));

        // Find data that isn't with Tagged Data.
        var nonTaggedData =
            dataList.stream().filter(data -> !(data instanceof PersistentDataBundle)).toList();

        // If the non-tagged data is not empty, we can add them to the map with the default storage key.
        if (!nonTaggedData.isEmpty()) {
            // Loose items join any bundled data that already uses the default key rather than
            // replacing it; no entry is added when there are no loose items.
            result.computeIfAbsent(defaultStorageKey, k -> new ArrayList<>()).addAll(nonTaggedData);
        }

        return result;
    }

    /**
     * This method flattens persistent data bundles and groups all data by its assigned flavor. Unlike
     * {@link #groupAndFlattenDataByStorageKey(List, StorageKey)} method, this only groups by the flavor of the
     * data to be inserted in its associated sink. This allows the flavor grouping of bundled data to be identified
     * as the same grouping as non-bundled data.
     *
     * @param dataList the list of data
     * @return a set of persistent data grouped by their flavor.
     */
    public static Set<Map.Entry<PersistentFlavor<?>, List<PersistentData>>> flattenAndGroupByFlavor(List<PersistentData> dataList) {
        // Group all persistent data bundles by their flavor and flatten the nested data.
        Map<PersistentFlavor<?>, List<PersistentData>> flavorMap = dataList.stream()
                                .filter(PersistentDataBundle.class::isInstance)
                                .map(PersistentDataBundle.class::cast)
                                .collect(Collectors.groupingBy(PersistentDataBundle::getFlavor,
                                                               Collectors.flatMapping(bundle -> bundle.data().stream(),
                                                                                      Collectors.toList())));

        // Group all persistent data that are not bundles by their flavor.
        Map<PersistentFlavor<?>, List<PersistentData>> nonBundleData = dataList.stream()
                                    .filter(data -> !(data instanceof PersistentDataBundle))
                                    .collect(Collectors.groupingBy(PersistentData::getFlavor));

        // Merge the non-bundled data with the flavor map, combining the lists of matching flavors into a new list.
        nonBundleData.forEach((flavor, dataItems) -> flavorMap.merge(flavor, dataItems, (existing, additional) -> {
            var merged = new ArrayList<>(existing);
            merged.addAll(additional);

            return merged;
        }));

        return flavorMap.entrySet();
    }
}
