/*
 * Converts a BrowseFilter to and from a BrowseFilterPB field by field. Name filters become
 * repeated NameFilterPB entries, and the include and exclude property filters are each encoded as
 * a whole BasicPropertySet by a shared BasicPropertySetSerializer. Optional parts (property sets,
 * continuation point, meta) are only written when non-null and only read back when present. A null
 * filter becomes an empty message, and reading any message always produces a new BrowseFilter.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertySetProto;
import com.garvozo.ignition.common.protocolbuffers.BrowseFilterProto;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serializer for the common BrowseFilter class.
 *
 */
public class BrowseFilterSerializer implements ProtobufSerializable<BrowseFilter, BrowseFilterProto.BrowseFilterPB> {

    /** Serializer for BasicPropertySet. */
    private final BasicPropertySetSerializer propSetSerializer;

    /**
     * One BasicPropertySetSerializer is created here and reused for both the include and the
     * exclude property sets, in both directions.
     */
    public BrowseFilterSerializer() {
        propSetSerializer = new BasicPropertySetSerializer();
    }

    @Override
    public BrowseFilterProto.BrowseFilterPB getProtoMsgInstance() {
        return BrowseFilterProto.BrowseFilterPB.getDefaultInstance();
    }

    /**
     * Copies name filters, the include and exclude property sets, paging fields, the recursive and
     * alarm-metrics flags, and meta into the builder.
     */
    @Override
    public BrowseFilterProto.BrowseFilterPB toProtobufMessage(BrowseFilter filter)
            throws ProtobufSerializationException {
        BrowseFilterProto.BrowseFilterPB.Builder builder = BrowseFilterProto.BrowseFilterPB.newBuilder();
        // Return empty protobuf if filter is null
        if (filter == null) {
            // A null filter yields an empty message rather than an error. Reading that message
            // back gives a new BrowseFilter whose fields are all taken from the protobuf defaults,
            // not null.
            return builder.build();
        }

        BrowseFilter.NameFilter[] nameFiltersArr = filter.getNameFilters();
        List<BrowseFilterProto.NameFilterPB> nameFilters = new ArrayList<>();
        // A null name-filter array is treated like an empty one, so an empty list is added.
        if (nameFiltersArr != null) {
            for (BrowseFilter.NameFilter nameFilter : nameFiltersArr) {
                // Each NameFilter keeps its type id together with all of its filter strings in
                // array order.
                nameFilters.add(
                        BrowseFilterProto.NameFilterPB.newBuilder()
                                .setTypeId(nameFilter.getTypeId())
                                .addAllFilters(Arrays.asList(nameFilter.getFilters()))
                                .build()
                );
            }
        }
        builder.addAllNameFilters(nameFilters);

        // The property set is only written when present, which lets the reader use hasProperties
        // to tell "no filter" apart from an empty set.
        if (filter.getPropertyFilters() != null) {
            BasicPropertySetProto.BasicPropertySetPB propsPb = propSetSerializer
                    .toProtobufMessage(filter.getPropertyFilters());
            builder.setProperties(propsPb);
        }

        if (filter.getExcludePropertyFilters() != null) {
            BasicPropertySetProto.BasicPropertySetPB excludePropsPb = propSetSerializer
                    .toProtobufMessage(filter.getExcludePropertyFilters());
            builder.setExcludeProperties(excludePropsPb);
        }
        // maxResults, offset, recursive and includeAlarmMetrics are always written, unlike the
        // optional fields around them.
        builder.setMaxResults(filter.getMaxResults());
        builder.setOffset(filter.getOffset());
        // A null continuation point leaves the field unset; the reader checks hasContinuationPoint
        // before using it.
        if (filter.getContinuationPoint() != null) {
            builder.setContinuationPoint(filter.getContinuationPoint());
        }
        builder.setRecursive(filter.isRecursive());

        builder.setIncludeAlarmMetrics(filter.includeAlarmMetrics());

        // Only the addFolderOverrides flag of Meta is carried over.
        BrowseFilter.Meta meta = filter.getMeta();
        if (meta != null) {
            builder.setMeta(BrowseFilterProto.MetaPB.newBuilder()
                    .setAddFolderOverrides(meta.addFolderOverrides)
                    .build());
        }

        return builder.build();
    }

    /**
     * Builds a fresh BrowseFilter and adds each part from the message through its add and set
     * methods.
     */
    @Override
    public BrowseFilter fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        BrowseFilterProto.BrowseFilterPB pb = (BrowseFilterProto.BrowseFilterPB) theMessage;
        BrowseFilter ret = new BrowseFilter();

        List<BrowseFilterProto.NameFilterPB> nameFilterPbs = pb.getNameFiltersList();
        // Each NameFilterPB is turned back into a type id and a String array and added in message
        // order.
        for (BrowseFilterProto.NameFilterPB filterPB : nameFilterPbs) {
            String[] filters = filterPB.getFiltersList().toArray(new String[0]);
            ret.addNameFilter(filterPB.getTypeId(), filters);
        }

        // The decoded set is not stored as-is. Each PropertyValue is added to the filter one at a
        // time through addProperty.
        if (pb.hasProperties()) {
            BasicPropertySet props = propSetSerializer.fromProtobufMessage(pb.getProperties());
            props.forEach(pv -> ret.addProperty(pv.getProperty(), pv.getValue()));
        }

        if (pb.hasExcludeProperties()) {
            BasicPropertySet excludeProps = propSetSerializer.fromProtobufMessage(pb.getExcludeProperties());
            excludeProps.forEach(pv -> ret.addExcludeProperty(pv.getProperty(), pv.getValue()));
        }

        // These getters return the protobuf defaults when the sender never set the fields, so they
        // are always applied.
        ret.setMaxResults(pb.getMaxResults());
        ret.setOffset(pb.getOffset());
        if (pb.hasContinuationPoint()) {
            ret.setContinuationPoint(pb.getContinuationPoint());
        }
        ret.setRecursive(pb.getRecursive());

        ret.setIncludeAlarmMetrics(pb.getIncludeAlarmMetrics());

        // Meta is only set when the message has one, so the filter keeps its own default meta
        // otherwise.
        if (pb.hasMeta()) {
            BrowseFilterProto.MetaPB metaPb = pb.getMeta();
            ret.setMeta(new BrowseFilter.Meta(metaPb.getAddFolderOverrides()));
        }

        return ret;
    }
}
