/*
 * Converts a browse filter to and from its protobuf message for tag RPC calls. encode copies each
 * filter setting into a BrowseFilterPB builder, and decode replays the message into a new
 * BrowseFilter through its mutators. Property, exclude-property and trait sets are handed to the
 * shared encode or decode context, and each decoded pair is then copied back one at a time.
 * Optional parts (property sets, continuation point, meta) are only written when present and only
 * read when the message has them. Name filters, paging, recursion and alarm-metric flags are
 * always written.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseFilter.Meta;
import com.garvozo.ignition.common.browsing.BrowseFilter.NameFilter;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.protocolbuffers.tags.BrowseFilterProto.BrowseFilterPB;
import com.garvozo.ignition.common.protocolbuffers.tags.BrowseFilterProto.MetaPB;
import com.garvozo.ignition.common.protocolbuffers.tags.BrowseFilterProto.NameFilterPB;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Proto adapter for {@link BrowseFilter}.
 */
public class BrowseFilterProtoAdapter implements TagProto.Adapter<BrowseFilterPB, BrowseFilter> {

    @Override
    public BrowseFilterPB parse(ByteString serialized) throws Exception {
        return BrowseFilterPB.parseFrom(serialized);
    }

    @Override
    public BrowseFilterPB encode(BrowseFilter value, TagProto.EncodeContext context) throws Exception {
        BrowseFilterPB.Builder builder = BrowseFilterPB.newBuilder();

        //encode the name filters
        NameFilter[] nameFiltersArr = value.getNameFilters();
        // A null name-filter array and an empty one both encode as an empty repeated field, so
        // decode cannot tell them apart afterward.
        List<NameFilterPB> nameFilters = new ArrayList<>();

        if (nameFiltersArr != null) {
            for (NameFilter nameFilter : nameFiltersArr) {
                // Each NameFilter becomes one NameFilterPB that holds its type id and its filter
                // strings in array order.
                nameFilters.add(
                    NameFilterPB.newBuilder()
                        .setTypeId(nameFilter.getTypeId())
                        .addAllFilters(Arrays.stream(nameFilter.getFilters()).toList())
                        .build()
                );
            }
        }
        builder.addAllNameFilters(nameFilters);

        //encode properties
        if (value.getPropertyFilters() != null) {
            // The context turns the property set into a PropertySetPB, and decode reverses this
            // with context.decode plus a cast to PropertySet.
            PropertySetPB properties = context.encode(value.getPropertyFilters());
            builder.setProperties(properties);
        }

        //encode exclude properties
        if (value.getExcludePropertyFilters() != null) {
            PropertySetPB excludeProperties = context.encode(value.getExcludePropertyFilters());
            builder.setExcludeProperties(excludeProperties);
        }

        // These are written whether or not they were set, so a decoded filter always receives
        // explicit maxResults and offset values.
        builder.setMaxResults(value.getMaxResults());
        builder.setOffset(value.getOffset());

        //also check over the continuation point as it can be null
        if (value.getContinuationPoint() != null) {
            // Without the null guard the generated protobuf setter would throw a
            // NullPointerException.
            builder.setContinuationPoint(value.getContinuationPoint());
        }

        builder.setRecursive(value.isRecursive());
        builder.setIncludeAlarmMetrics(value.includeAlarmMetrics());

        //also check over traits
        if (value.getTraits() != null) {
            PropertySetPB traits = context.encode(value.getTraits());
            builder.setTraits(traits);
        }

        //encode the meta
        Meta meta = value.getMeta();
        if (meta != null) {
            // Only the addFolderOverrides flag of Meta travels over the wire.
            MetaPB metaPB = MetaPB.newBuilder()
                .setAddFolderOverrides(meta.addFolderOverrides)
                .build();
            builder.setMeta(metaPB);
        }

        return builder.build();
    }

    @Override
    public BrowseFilter decode(BrowseFilterPB message, TagProto.DecodeContext context) throws Exception {
        // The filter is rebuilt through its add and set methods rather than assigned field by
        // field.
        BrowseFilter filter = new BrowseFilter();

        //decode the name filters
        List<NameFilterPB> nameFilterPBS = message.getNameFiltersList();

        for (NameFilterPB filterPB : nameFilterPBS) {
            String [] filters = filterPB.getFiltersList().toArray(new String[0]);
            // toArray(new String[0]) sizes the result to the list, so two filter strings give a
            // two-element array for addNameFilter.
            filter.addNameFilter(filterPB.getTypeId(), filters);
        }

        //also decode the properties
        if (message.hasProperties()) {
            // Each property/value pair is added separately, which merges into whatever the new
            // filter already holds instead of replacing it.
            PropertySet props = (PropertySet) context.decode(message.getProperties());
            props.forEach(pv -> filter.addProperty(pv.getProperty(), pv.getValue()));
        }

        //also decode exclude properties
        if (message.hasExcludeProperties()) {
            PropertySet excludeProps = (PropertySet) context.decode(message.getExcludeProperties());
            excludeProps.forEach(pv -> filter.addExcludeProperty(pv.getProperty(), pv.getValue()));
        }

        filter.setMaxResults(message.getMaxResults());
        filter.setOffset(message.getOffset());

        // The has-check leaves the continuation point unset when the sender had none.
        if (message.hasContinuationPoint()) {
            filter.setContinuationPoint(message.getContinuationPoint());
        }

        filter.setRecursive(message.getRecursive());
        filter.setIncludeAlarmMetrics(message.getIncludeAlarmMetrics());

        //decode the traits
        if (message.hasTraits()) {
            PropertySet traits = (PropertySet) context.decode(message.getTraits());
            // Traits are restored with setTrait, one call per property in the decoded set.
            traits.forEach(pv -> filter.setTrait(pv.getProperty(), pv.getValue()));
        }

        //decode the meta
        if (message.hasMeta()) {
            MetaPB metaPB = message.getMeta();
            // The Meta is rebuilt from its single flag.
            Meta meta = new Meta(metaPB.getAddFolderOverrides());
            filter.setMeta(meta);
        }

        return filter;
    }
}
