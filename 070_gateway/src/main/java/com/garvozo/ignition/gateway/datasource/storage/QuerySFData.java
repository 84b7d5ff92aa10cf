/*
 * Holds one SQL statement, its optional parameter array and the target datasource name as a
 * store-and-forward record, and converts it to and from protobuf bytes, protobuf JSON and gson
 * JsonElements. Every conversion goes through a QuerySFDataPB message. fromQueryDataToProto builds
 * that message, writing null strings as empty and mapping each value through
 * GenericObjectProtoHelper, and fromProtoToQueryData reads it back. Because null strings become
 * empty and an empty value list becomes null, a round trip does not always give back an equal
 * object.
 */
package com.garvozo.ignition.gateway.datasource.storage;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.datasource.storage.encoding.QuerySFDataProto.QuerySFDataPB;
import com.garvozo.ignition.gateway.history.encoding.GenericObjectProto;
import com.garvozo.ignition.gateway.storeforward.SubSystemIdentifiers;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.DefaultPersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.serialization.DeserializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.SerializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.util.GenericObjectProtoHelper;
import com.garvozo.ignition.gateway.storeforward.sinks.annotations.DataSinkBinding;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Persistent data class for Datasource Queries. It allows to adequately store query and parameters into SF payload.
 *
 */
@DataSinkBinding(value = DatasourceQuerySink.class, reflectionPossible = true)
public class QuerySFData implements PersistentData {
    /**
     * This single flavor instance is returned by getFlavor and passed to the sink's constructor.
     * It bundles the id, display name, Serializer, subsystem and record class.
     */
    public static final PersistentFlavor<QuerySFData> FLAVOR = new DefaultPersistentFlavor<>(
            "datasource_query", // Not translatable
            new LocalizedString("PersistentFlavor.Datasource.QueryData"),
            new Serializer(),
            SubSystemIdentifiers.DATASOURCE,
            QuerySFData.class
    );

    private final String query;
    private final String datasource;
    /**
     * A null array means the query has no parameters. The array reference is stored as given and
     * returned as is by getValues.
     */
    private final Object[] values;

    public QuerySFData(String query, String datasource) {
        // Builds a record without parameters, which the sink runs through runUpdateQuery.
        this(query, null, datasource);
    }

    public QuerySFData(String query, Object[] values, String datasource) {
        this.query = query;
        this.values = values;
        this.datasource = datasource;
    }

    @Override
    public @NonNull PersistentFlavor<QuerySFData> getFlavor() {
        return FLAVOR;
    }

    public String getQuery() {
        return query;
    }

    public String getDatasource() {
        return datasource;
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "QuerySFData{" +
            "query='" + query + '\'' +
            ", datasource='" + datasource + '\'' +
            ", values=" + Arrays.toString(values) +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QuerySFData that)) return false;
        // Values are compared with deepEquals, so arrays holding equal elements, including nested
        // arrays, match. hashCode uses Arrays.hashCode for the same reason, which keeps the two
        // consistent.
        return Objects.equals(getQuery(), that.getQuery()) &&
                Objects.equals(getDatasource(), that.getDatasource()) &&
                Objects.deepEquals(getValues(), that.getValues());
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode gives the same hash for content-equal arrays and 0 for a null array.
        return Objects.hash(getQuery(), getDatasource(), Arrays.hashCode(getValues()));
    }

    /**
     * Handles serialization/deserialization for Datasource Query data.
     * Serialization/deserialization can be performed using bytes or JSON strings.
     */
    private static class Serializer implements PersistentSerializer<QuerySFData, QuerySFDataPB> {

        // methods used to build byte arrays
        @Override
        public byte[] toBytes(QuerySFData data, @Nullable SerializationContext context) {
            // Serializes the protobuf form built by fromQueryDataToProto and throws no checked
            // exception.
            return fromQueryDataToProto(data).toByteArray();
        }

        @Override
        public QuerySFData fromBytes(byte[] bytes, @Nullable DeserializationContext context) throws DeserializeException {
            // Any failure, whether a malformed buffer or a value GenericObjectProtoHelper cannot
            // convert, is wrapped in a DeserializeException that names QuerySFData.
            try {
                QuerySFDataPB dataPB = QuerySFDataPB.parseFrom(bytes);
                return new QuerySFData(dataPB.getQuery(), protoToObjects(dataPB.getValuesList()), dataPB.getDatasource());
            } catch (Exception e) {
                throw new DeserializeException(
                        "Unable to create a '%s' from the provided bytes!".formatted(getCompatibleClass().getSimpleName()),
                        e);
            }
        }

        // methods used to build Json strings and elements
        @Override
        public String toJson(QuerySFData data, @Nullable SerializationContext context) throws SerializeException {
            try {
                // JsonFormat printing can raise InvalidProtocolBufferException, which is rethrown
                // as SerializeException.
                return fromQueryDataToJson(data);
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException(
                        "Unable to convert '%s' into a Json string!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public JsonElement toJsonElement(QuerySFData data, @Nullable SerializationContext context) throws SerializeException {
            try {
                // The JSON text from the protobuf printer is parsed again into a gson tree, so the
                // element has the same field names as the toJson output.
                return JsonParser.parseString(fromQueryDataToJson(data));
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException(
                        "Unable to convert '%s' into a JsonElement!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public QuerySFDataPB toProtoMessage(QuerySFData data, @Nullable SerializationContext context) {
            return fromQueryDataToProto(data);
        }

        @Override
        public QuerySFData fromJson(String json, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                return fromJsonToQueryData(json);
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException(
                        "Unable to create a '%s' from the provided Json string!".formatted(getCompatibleClass().getSimpleName()),
                        e);
            }
        }

        @Override
        public QuerySFData fromJsonElement(JsonElement jsonElement, @Nullable DeserializationContext context)
                throws DeserializeException {
            try {
                // The element is turned back into text so the protobuf JSON parser can read it.
                // The element must follow the protobuf JSON field layout for the parser to accept
                // it.
                return fromJsonToQueryData(jsonElement.toString());
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException(
                        "Unable to create a '%s' from the provided JsonElement!".formatted(getCompatibleClass().getSimpleName()),
                        e);
            }
        }

        @Override
        public QuerySFData fromProtoMessage(QuerySFDataPB message, @Nullable DeserializationContext context) {
            // No exception can arise here because the message is already parsed.
            return fromProtoToQueryData(message);
        }

        @Override
        public @NonNull Class<QuerySFData> getCompatibleClass() {
            return QuerySFData.class;
        }

        private static String fromQueryDataToJson(QuerySFData querySFData) throws InvalidProtocolBufferException {
            // JsonFormat.printer produces protobuf's canonical JSON. By default it leaves out
            // fields at their default value, such as an empty query or an empty value list.
            return JsonFormat.printer().print(fromQueryDataToProto(querySFData));
        }

        private static QuerySFData fromJsonToQueryData(String json) throws InvalidProtocolBufferException {
            QuerySFDataPB.Builder builder = QuerySFDataPB.newBuilder();
            // merge fills a fresh builder, so fields missing from the JSON stay at their defaults:
            // an empty query, an empty datasource and no values. With the default parser, unknown
            // field names raise InvalidProtocolBufferException.
            JsonFormat.parser().merge(json, builder);
            return fromProtoToQueryData(builder.build());
        }

        private static QuerySFData fromProtoToQueryData(QuerySFDataPB dataPB) {
            return new QuerySFData(dataPB.getQuery(), protoToObjects(dataPB.getValuesList()), dataPB.getDatasource());
        }

        private static QuerySFDataPB fromQueryDataToProto(QuerySFData querySFData) {
            return QuerySFDataPB.newBuilder()
                    .setDatasource(StringUtils.defaultString(querySFData.getDatasource()))
                    .setQuery(StringUtils.defaultString(querySFData.getQuery()))
                    .addAllValues(objectsToProto(querySFData.getValues()))
                    .build();
        }

        private static List<GenericObjectProto.GenericObjectPB> objectsToProto(Object[] objects) {
            // Null values mean no parameters and become an empty list.
            if (objects == null) {
                return Collections.emptyList();
            }
            // Each value is converted in array order, so positional parameters keep their
            // positions.
            return Arrays.stream(objects).map(GenericObjectProtoHelper::toGenericObjectPB).toList();
        }

        // an empty value list is read back as "no parameters"
        private static @Nullable Object[] protoToObjects(List<GenericObjectProto.GenericObjectPB> objectsPBList) {
            // A record built with new Object[0] therefore reads back with null values and no
            // longer equals the original.
            if (objectsPBList.isEmpty()) {
                return null;
            }
            // Order is kept, matching the order written by objectsToProto.
            return objectsPBList.stream().map(GenericObjectProtoHelper::fromGenericObjectPB).toArray(Object[]::new);
        }
    }
}
