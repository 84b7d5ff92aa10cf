package com.teamdev.jxbrowser.print;

import com.teamdev.jxbrowser.annotation.Immutable;
import com.teamdev.jxbrowser.print.internal.PrintTypes;

import java.util.Set;
import java.util.stream.Collectors;

import static com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableSet.copyOf;
import static com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableSet.toImmutableSet;

/**
 * Printer capabilities.
 */
public interface Capabilities {

    /**
     * Whether this printer supports collated copies.
     */
    default boolean canCollate() {
        // Every default method reads through PrintTypes.cast(this), so each works only for
        // implementations that cast accepts; the interface keeps no state of its own.
        return PrintTypes.cast(this).getCollate();
    }

    /**
     * Returns the maximum number of copies this printer supports.
     */
    default int maxCopies() {
        // The value is returned as received, with no clamping or check for zero or a negative
        // count.
        return PrintTypes.cast(this).getMaxCopies();
    }

    /**
     * Returns the set of duplex modes this printer supports.
     */
    @Immutable
    default Set<DuplexMode> duplexModes() {
        // copyOf drops duplicate modes and keeps the order in which each mode first appears, so
        // the returned set can be smaller than the source list.
        return copyOf(PrintTypes.cast(this).getDuplexModesList()
                                           .stream()
                                           .map(com.teamdev.jxbrowser.print.internal.rpc.DuplexMode::toPublic)
                                           .collect(Collectors.toList()));
    }

    /**
     * Returns the set of paper sizes this printer supports.
     */
    @Immutable
    default Set<PaperSize> paperSizes() {
        // toImmutableSet collapses repeated paper sizes the same way copyOf does for the other
        // sets, keeping the first occurrence of each.
        return PrintTypes.cast(this).getPapersList()
                         .stream()
                         .map(com.teamdev.jxbrowser.print.internal.settings.PaperSize::toPublic)
                         .collect(toImmutableSet());
    }

    /**
     * Returns the set of color models this printer supports.
     */
    @Immutable
    default Set<ColorModel> colorModels() {
        // Each entry goes through ColorModel.toPublic, which throws IllegalStateException for
        // COLOR_MODEL_UNSPECIFIED and UNRECOGNIZED, so one such entry makes the whole call fail
        // rather than being skipped. Duplicates collapse into a single element.
        return copyOf(PrintTypes.cast(this).getColorModelsList()
                                           .stream()
                                           .map(com.teamdev.jxbrowser.print.internal.rpc.ColorModel::toPublic)
                                           .collect(Collectors.toList()));
    }
}
