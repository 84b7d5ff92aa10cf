/*
 * Converts a TypeFilter to and from TypeFilterPB, whose only content is the list of allowed filter
 * strings. Decoding always goes through TypeFilter.custom, passing the strings when there are any
 * and no arguments otherwise.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.history;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.gateway.history.encoding.TypeFilterProto;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.Arrays;

public class TypeFilterSerializer implements ProtobufSerializable<TypeFilter, TypeFilterProto.TypeFilterPB> {
    @Override
    public TypeFilterProto.TypeFilterPB getProtoMsgInstance() {
        return TypeFilterProto.TypeFilterPB.getDefaultInstance();
    }

    @Override
    public TypeFilterProto.TypeFilterPB toProtobufMessage(TypeFilter filter) throws ProtobufSerializationException {
        TypeFilterProto.TypeFilterPB.Builder builder = TypeFilterProto.TypeFilterPB.newBuilder();

        // A null allowed-filters array sends an empty list, and on read an empty list calls
        // custom() with no arguments, so null and empty both decode the same way.
        if (filter.getAllowedFilters() != null) {
            builder.addAllAllowedFilters( Arrays.asList( filter.getAllowedFilters() ) );
        }

        return builder.build();
    }

    @Override
    public TypeFilter fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        TypeFilterProto.TypeFilterPB pb = (TypeFilterProto.TypeFilterPB) theMessage;
        TypeFilter filter;

        if (pb.getAllowedFiltersCount() > 0) {
            // toArray with a zero-length array returns a new String array sized to the list.
            filter = TypeFilter.custom( pb.getAllowedFiltersList().toArray( new String[0] ) );
        } else {
            filter = TypeFilter.custom();
        }

        return filter;
    }
}
