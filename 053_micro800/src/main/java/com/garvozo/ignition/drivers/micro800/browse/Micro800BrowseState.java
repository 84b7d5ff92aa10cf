/*
 * Holds an immutable snapshot of one browse: it builds a tag for every global symbol name that can
 * be turned into one and keeps the symbol map so further addresses can be resolved. tag resolves
 * an address by stripping any bracketed index, looking up the base symbol, and deriving the CIP
 * data type and array dimensions from that symbol. Any failure gives an empty Optional, so symbols
 * that cannot be built are left out of getGlobalTags without an error.
 */
package com.garvozo.ignition.drivers.micro800.browse;

import com.digitalpetri.enip.logix.structs.SymbolInstance;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.drivers.micro800.cip.CipDataType;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Dimension;
import com.garvozo.ignition.drivers.micro800.tags.Micro800ElementRange;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressParser;
import com.garvozo.ignition.drivers.micro800.util.SymbolUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;

public class Micro800BrowseState {
    private final Map<String, SymbolInstance> globalSymbols;

    private final Set<Micro800Tag> globalTags;

    private final long browseHash;

    public Micro800BrowseState(Map<String, SymbolInstance> globalSymbols, long browseHash) {
        this.globalSymbols = globalSymbols;
        // Each symbol name is resolved through tag; names that fail are dropped, and the survivors
        // form an immutable set.
        globalTags = globalSymbols.keySet()
            .stream()
            .map(this::tag)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(ImmutableSet.toImmutableSet());
        this.browseHash = browseHash;
    }

    public Set<Micro800Tag> getGlobalTags() {
        return globalTags;
    }

    public long getBrowseHash() {
        return browseHash;
    }

    /**
     * Wraps buildTag and turns every exception into an empty result, whatever the cause.
     */
    public Optional<Micro800Tag> tag(String address) {
        try {
            return Optional.of(buildTag(address));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private Micro800Tag buildTag(String address) throws Micro800AddressParser.ParseException {
        // Only the text before the first '[' selects the symbol: "Counts[3]" looks up "Counts",
        // while the full address is still parsed below.
        int index = address.indexOf('[');

        var baseAddress = index == -1
            ? address
            : address.substring(0, index);

        var symbol = globalSymbols.get(baseAddress);

        // A symbol without a supported CIP type aborts the build, so that address yields no tag.
        var dataType = CipDataType.fromSymbol(symbol)
            .orElseThrow(() -> new IllegalArgumentException("invalid CIP data type"));

        // One Micro800ElementRange is made per value from SymbolUtil, in order, and all of them
        // are wrapped into one dimension.
        var dimension = Arrays.stream(SymbolUtil.getSymbolDimensions(symbol))
            .mapToObj(Micro800ElementRange::new)
            .collect(Collectors.collectingAndThen(Collectors.toList(), Micro800Dimension::new));

        // Every tag built here is read-write, and only short strings get a nonzero string size.
        return new Micro800Tag(
            Micro800AddressParser.parseStaticAddress(address),
            dataType,
            dimension,
            dataType == CipDataType.SHORT_STRING ? 80 : 0, // fixed length for short strings
            AccessLevel.READ_WRITE
        );
    }
}
