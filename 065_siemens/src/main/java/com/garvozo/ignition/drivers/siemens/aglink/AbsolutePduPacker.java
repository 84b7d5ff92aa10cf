package com.garvozo.ignition.drivers.siemens.aglink;

import com.garvozo.ignition.drivers.siemens.SiemensAddressableItem;
import com.garvozo.ignition.drivers.siemens.requests.AbsoluteBatchConfig;
import com.garvozo.ignition.drivers.siemens.requests.ReadWriteDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure bin-packer for assembling a direction-homogeneous list of {@link RequestGroup}s into bundles whose cost fits
 * the configured PDU cap, and whose reads stay at or below the configured per-request item cap.
 *
 * <p>This class never instantiates AGLink objects: it packs caller-supplied payload bytes only, which keeps the packing
 * logic independent of the {@code AglDataRw} hierarchy.
 */
public final class AbsolutePduPacker {
    private AbsolutePduPacker() {
    }

    /**
     * Pack {@code groups} in order into PDU-respecting bundles. Direction is homogeneous: all groups share
     * {@code direction}.
     *
     * <p>Packing rules:
     *
     * <ul>
     *   <li>Groups are consumed in input order (no reordering, no coalescing).</li>
     *   <li>A group whose solo (single-group) frame cost exceeds the PDU cap cannot fit any bundle; it is still emitted
     *       as a singleton bundle (never silently dropped).</li>
     *   <li>Otherwise a group is added to the current bundle while {@code fixed + used + cost <= pduCap} and
     *       {@code itemsInBundle + 1 <= maxReadItemsPerBundle} (the count cap applies to READ bundles only).</li>
     *   <li>When a group does not fit, the current bundle is sealed and a fresh one is started with the group.</li>
     * </ul>
     *
     * @return an ordered list of bundles, each bundle an ordered list of {@link RequestGroup}s; empty for empty input.
     */
    public static <T extends SiemensAddressableItem> List<List<RequestGroup<T>>> pack(List<RequestGroup<T>> groups,
            ReadWriteDirection direction, AbsoluteBatchConfig config) {
        List<List<RequestGroup<T>>> bundles = new ArrayList<>();

        List<RequestGroup<T>> current = new ArrayList<>();
        // Running sum of per-group costs in the open bundle; the fixed overhead is added only in
        // the fit tests, so a bundle of costs 100 and 150 with fixed 20 and cap 300 sums to 270
        // and still fits.
        long requestBytes = 0L;

        int fixed = config.bundleFixedOverhead(direction);
        int cap = config.maxPdu();
        // Writes get no count cap, so their bundles are bounded by bytes alone.
        int maxItems = (direction == ReadWriteDirection.READ) ? config.maxReadItemsPerBundle() : Integer.MAX_VALUE;

        for (RequestGroup<T> group : groups) {
            int payloadBytes = group.payloadBytes();
            int cost = config.perItemBundleCost(direction, payloadBytes);

            // Tested before the fit check so an oversize group never joins a bundle; the open
            // bundle is sealed first to keep input order in the output.
            if (fixed + cost > cap) {
                // Group alone exceeds the PDU cap; emit it as a singleton bundle.
                flush(bundles, current);
                current = new ArrayList<>();
                requestBytes = 0L;
                bundles.add(List.of(group));
                continue;
            }

            // Uses long for the running sum; fixed and cost stay int, so each comparison is done
            // in long.
            boolean byteFit = (fixed + requestBytes + cost) <= cap;
            // count cap applies to READ bundles only
            boolean countFit = (current.size() + 1) <= maxItems;

            // An empty bundle always takes the group, even when maxItems is zero or below, so
            // every group is emitted and no bundle is ever empty.
            if (!current.isEmpty() && (!byteFit || !countFit)) {
                // The current bundle is non-empty and adding this group would overflow it; seal it and start fresh.
                flush(bundles, current);
                current = new ArrayList<>();
                requestBytes = 0L;
            }

            // The group now fits the current (possibly fresh) bundle either because it was empty or
            // because it fit alongside the existing bundle's contents.
            current.add(group);
            requestBytes += cost;
        }

        // Seals the last open bundle; for empty input nothing is added and the result stays empty.
        flush(bundles, current);
        return bundles;
    }

    private static <T extends SiemensAddressableItem> void flush(
            List<List<RequestGroup<T>>> bundles,
            List<RequestGroup<T>> current) {
        if (!current.isEmpty()) {
            // An immutable copy is stored, so the caller's later clearing or reuse of the working
            // list cannot change sealed bundles.
            bundles.add(List.copyOf(current));
        }
    }
}
