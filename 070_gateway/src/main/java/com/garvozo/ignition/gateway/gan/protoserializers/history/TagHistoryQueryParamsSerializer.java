/*
 * Converts tag history query parameters to and from BasicTagHistoryQueryParamsPB, sending paths,
 * aliases, per-column aggregates, start and end times, return size, overall aggregation mode,
 * return format and flags. Paths go through the injected PathSerializer and every aggregate
 * through a private AggregateSerializer, so their wire formats are shared with those classes. Only
 * BasicTagHistoryQueryParams can be written, and reading always builds that class. Optional parts
 * are omitted when absent and left unset on read, so a null list and an empty list of aliases or
 * aggregates both come back unset.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.history;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicTagHistoryQueryParamsProto;
import com.garvozo.ignition.common.protocolbuffers.HistoryAggregateProto;
import com.garvozo.ignition.common.protocolbuffers.PathProto;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.gan.protoserializers.PathSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

// FIXME does this also need to handle derrived classes?
public class TagHistoryQueryParamsSerializer implements ProtobufSerializable<TagHistoryQueryParams, BasicTagHistoryQueryParamsProto.BasicTagHistoryQueryParamsPB> {

    /**
     * Supplied by the caller and used in both directions, so paths decode with the same serializer
     * that encoded them.
     */
    private final PathSerializer pathSerializer;
    private final AggregateSerializer aggregateSerializer;

    public TagHistoryQueryParamsSerializer(PathSerializer pathSerializer) {
        this.pathSerializer = pathSerializer;
        this.aggregateSerializer = new AggregateSerializer();
    }

    @Override
    public BasicTagHistoryQueryParamsProto.BasicTagHistoryQueryParamsPB getProtoMsgInstance() {
        return BasicTagHistoryQueryParamsProto.BasicTagHistoryQueryParamsPB.getDefaultInstance();
    }

    @Override
    public BasicTagHistoryQueryParamsProto.BasicTagHistoryQueryParamsPB toProtobufMessage(TagHistoryQueryParams params) throws ProtobufSerializationException {
        BasicTagHistoryQueryParamsProto.BasicTagHistoryQueryParamsPB.Builder builder;

        if (params instanceof BasicTagHistoryQueryParams) {
            builder = BasicTagHistoryQueryParamsProto.BasicTagHistoryQueryParamsPB.newBuilder();
        } else {
            // Any other TagHistoryQueryParams implementation is refused before any field is read.
            throw new ProtobufSerializationException("Class '%s' is not implemented by the TagHistoryQueryParamsSerializer".formatted(params.getClass().getName()));
        }

        List<PathProto.PathPB> paths = new ArrayList<>();

        for (Path path : params.getPaths()) {
            paths.add(pathSerializer.toProtobufMessage(path));
        }

        builder.addAllPaths( paths );

        // Aliases are optional; a null list sends none, and on read an empty list leaves them
        // unset.
        if (params.getAliases() != null) {
            builder.addAllAliases( params.getAliases() );
        }

        List<HistoryAggregateProto.AggregatePB> columnAggregates = new ArrayList<>();

        // When every column aggregate is null, none are sent, which avoids passing null to the
        // aggregate serializer. With a mix such as [null, Average] a null entry is sent as the
        // query's aggregation mode.
        if (!params.getColumnAggregationModes().stream().allMatch(Objects::isNull)) {
            for (Aggregate ag : params.getColumnAggregationModes()) {
                columnAggregates.add(aggregateSerializer.toProtobufMessage(ag != null ? ag : params.getAggregationMode()));
            }
        }

        builder.addAllColumnAggregations( columnAggregates );
        // Dates are sent as epoch milliseconds via Date.getTime, so a null start or end date
        // throws NullPointerException here.
        builder.setStartDate( params.getStartDate().getTime() );
        builder.setEndDate( params.getEndDate().getTime() );
        builder.setReturnSize( params.getReturnSize() );

        if (params.getAggregationMode() != null) {
            builder.setAggregationMode( aggregateSerializer.toProtobufMessage( params.getAggregationMode() ));
        }

        // Return format travels as its enum ordinal, so reordering the ReturnFormat constants
        // changes how stored or in-flight values decode.
        builder.setReturnFormatValue( params.getReturnFormat().ordinal() );
        // Flags go as their raw value and are rebuilt with Flags.createFromValue on read.
        builder.setFlags( params.getQueryFlags().rawValue() );

        return builder.build();
    }

    @Override
    public BasicTagHistoryQueryParams fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        BasicTagHistoryQueryParamsProto.BasicTagHistoryQueryParamsPB pb = (BasicTagHistoryQueryParamsProto.BasicTagHistoryQueryParamsPB) theMessage;

        BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams();

        // Paths are decoded in message order, so the list keeps the sender's order.
        List<Path> paths = new ArrayList<>( pb.getPathsCount() );
        for (PathProto.PathPB pathPB : pb.getPathsList()) {
            paths.add( pathSerializer.fromProtobufMessage(pathPB) );
        }

        params.setPaths( paths );

        List<String> aliases = new ArrayList<>( pb.getAliasesCount() );
        for (String alias : pb.getAliasesList()) {
            aliases.add(alias);
        }

        if (!aliases.isEmpty()) {
            params.setAliases(aliases);
        }

        List<Aggregate> columnAggregations = new ArrayList<>( pb.getColumnAggregationsCount() );
        for (HistoryAggregateProto.AggregatePB aPb : pb.getColumnAggregationsList()) {
            columnAggregations.add( aggregateSerializer.fromProtobufMessage(aPb) );
        }

        // An empty list leaves the column aggregation modes at whatever BasicTagHistoryQueryParams
        // defaults to, matching the writer, which sends none when all entries are null.
        if (!columnAggregations.isEmpty()) {
            params.setColumnAggregationModes(columnAggregations);
        }

        params.setStartDate(new Date(pb.getStartDate()));
        params.setEndDate(new Date(pb.getEndDate()));
        params.setReturnSize( pb.getReturnSize() );

        // hasAggregationMode tells an unset field apart from a default message, mirroring the
        // writer, which sets the field only when the mode is non-null.
        if (pb.hasAggregationMode()) {
            params.setAggregationMode( aggregateSerializer.fromProtobufMessage( pb.getAggregationMode() ) );
        }

        // The ordinal indexes ReturnFormat.values(); a value outside that range throws
        // ArrayIndexOutOfBoundsException.
        params.setReturnFormat( ReturnFormat.values()[pb.getReturnFormatValue()]);
        params.setQueryFlags( Flags.createFromValue(pb.getFlags()) );

        return params;
    }
}
