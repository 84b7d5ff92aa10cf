/*
 * Converts Jython PyObject values to and from PyObjectPB protobuf messages. A PyDictionary goes
 * through a separate dictionary serializer into the message's dictionary field. Any other value is
 * turned into a JSON tree and sent with its Java class name, which fromProtobufMessage loads again
 * to choose how to rebuild the value. A shared static Gson instance holds adapters for lists,
 * dictionaries, integers, longs, dates, both dataset wrappers and derived objects. The list and
 * dictionary adapters send each element through getJythonValue, which picks a target type from the
 * element's JSON shape and hands it back to the Gson context.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonIOException;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.PyObjectProto;
import com.garvozo.ignition.common.protocolbuffers.PyObjectProto.PyObjectPB;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities.PyDataSet;
import com.garvozo.ignition.common.script.builtin.PyDataset;
import com.garvozo.ignition.common.util.ProtoGsonUtils;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyObjectDerived;
import org.python.core.PyString;
import org.python.core.PyType;
import org.python.core.PyUnicode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PyObjectSerializer implements ProtobufSerializable<PyObject, PyObjectPB> {
    private final Logger logger = LoggerFactory.getLogger("gateway.serializers." + getClass().getSimpleName());

    /**
     * Shared by the instance methods and the static adapters, including PyObjectDerivedSerializer,
     * which calls it again to parse a derived object's inner JSON string. Each adapter is
     * registered with registerTypeAdapter, so it is picked by the class passed to Gson.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(PyList.class, new JsonListAdapter())
            .registerTypeAdapter(PyDictionary.class, new JsonDictionaryAdapter())
            .registerTypeAdapter(Integer.class, new IntegerSerializer())
            .registerTypeAdapter(PyInteger.class, new PyIntegerSerializer())
            .registerTypeAdapter(BigInteger.class, new LongSerializer())
            .registerTypeAdapter(PyLong.class, new PyLongSerializer())
            .registerTypeAdapter(Date.class, new DateSerializer())
            .registerTypeAdapter(DatasetUtilities.PyDataSet.class, new LegacyPyDataSetSerializer())
            .registerTypeAdapter(PyDataset.class, new PyDatasetSerializer())
            .registerTypeAdapter(PyObjectDerived.class, new PyObjectDerivedSerializer())
            .create();

    /**
     * JSON property names shared by the writers and readers below, so a rename must be made on
     * both sides. getJythonValue picks a target type by which of these keys an object holds.
     */
    private static final String JSON_VALUE       = "value";
    private static final String JSON_DATE        = "date";
    private static final String JSON_DATATYPE    = "dataType";
    private static final String JSON_DATASET_BUILTIN_VALUE = "builtin.datasetValue";
    private static final String JSON_DATASET_DSUTILS_VALUE = "utils.datasetValue";
    private static final String JSON_DERIVED_VALUE = "derivedValue";
    private static final String JSON_DERIVED_CLASS = "derivedClass";
    private static final String JSON_NATIVE_NAME = "nativeName";


    /**
     * Handles a top-level PyDictionary in both directions, so such a value never reaches the JSON
     * path.
     */
    private final PyDictionarySerializer dictionarySerializer = new PyDictionarySerializer();

    public PyObjectSerializer() {
    }

    @Override
    public PyObjectPB getProtoMsgInstance() {
        return PyObjectPB.getDefaultInstance();
    }

    @Override
    public PyObjectPB toProtobufMessage(PyObject pyObject) throws ProtobufSerializationException {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("toProtobufMessage(): serializing PyObject '%s'", pyObject));
        }
        var builder = PyObjectPB.newBuilder();
        // Special handling for PyDictionary
        if (pyObject instanceof PyDictionary pd) {
            logger.trace("Serializing PyDictionary");
            builder.setDictionary(dictionarySerializer.toProtobufMessage(pd));
        }
        // Everything else is sent as JSON together with its class name
        else {
            // The runtime class name, for example org.python.core.PyInteger, is matched by exact
            // equality when reading. A subclass of a listed type therefore falls through to
            // TypeUtilities.gsonToPy on the other side.
            String pyClassName = pyObject.getClass().getName();
            JsonElement json = toJson(pyObject);
            builder.setPyAsJson(PyObjectProto.PyAsJsonPB
                .newBuilder()
                .setPyClass(pyClassName)
                .setJson(ProtoGsonUtils.toProto(json))
                .build()
            );
        }
        return builder.build();
    }

    /**
     * The mapping check runs first, so any mapping-type value becomes a plain JSON object and
     * never reaches a Gson adapter. Its entries are converted by recursion, so nested lists or
     * datasets still get their adapters. Keys are written with toString(), and two keys with the
     * same text leave only the later value in the object.
     */
    private JsonElement toJson(PyObject pyObject) {
        final JsonElement json;
        if (pyObject.isMappingType()) {
            JsonObject jsonObj = new JsonObject();
            PyUtilities.streamEntries(pyObject).forEach(entry -> {
                String key = entry.getKey().toString();
                JsonElement value = toJson(entry.getValue());
                jsonObj.add(key, value);
            });
            json = jsonObj;
        }
        else if (pyObject instanceof PyObjectDerived) {
            logger.trace("Serializing PyObjectDerived to JSON");
            json = GSON.toJsonTree(pyObject);
        }
        else if (pyObject instanceof DatasetUtilities.PyDataSet) {
            logger.trace("Serializing DatasetUtilities.PyDataSet to JSON");
            json = GSON.toJsonTree(pyObject);
        }
        else if (pyObject instanceof PyDataset) {
            logger.trace("Serializing builtin PyDataset to JSON");
            json = GSON.toJsonTree(pyObject);
        }
        else if (pyObject instanceof PyList pyList) {
            logger.trace("Serializing PyList to JSON");
            json = GSON.toJsonTree(pyList);
        }
        else {
            logger.trace("Using TypeUtilities to serialize value to JSON");
            // Any value not matched above goes to TypeUtilities.pyToGson, with GSON passed along.
            json = TypeUtilities.pyToGson(pyObject, GSON);
        }

        return json;
    }

    @Override
    public PyObject fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        PyObjectPB pb = (PyObjectPB) theMessage;
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("fromProtobufMessage(): deserializing message '%s'",
                ProtobufUtil.protobufMsgToJson(pb)));
        }
        final Object o;
        if (pb.hasDictionary()) {
            o = dictionarySerializer.fromProtobufMessage(pb.getDictionary());
        }
        else {
            JsonElement json = ProtoGsonUtils.toJson(pb.getPyAsJson().getJson());
            final Class<?> pyClazz;
            try {
                // A class name that cannot be loaded in this JVM is reported as a
                // ProtobufDeserializationException, not as a JSON error.
                pyClazz = Class.forName(pb.getPyAsJson().getPyClass());
            } catch (ClassNotFoundException e) {
                throw new ProtobufDeserializationException(e);
            }

            if (PyList.class.equals(pyClazz)) {
                logger.trace("Deserializing PyList");
                o = GSON.fromJson(json, PyList.class);
            }
            else if (PyDataset.class.equals(pyClazz)) {
                logger.trace("Deserializing builtin PyDataset");
                o = GSON.fromJson(json, PyDataset.class);
            }
            else if (DatasetUtilities.PyDataSet.class.equals(pyClazz)) {
                logger.trace("Deserializing DatasetUtilities.PyDataSet");
                o = GSON.fromJson(json, DatasetUtilities.PyDataSet.class);
            }
            else if (PyInteger.class.equals(pyClazz)) {
                logger.trace("Deserializing PyInteger");
                o = GSON.fromJson(json, PyInteger.class);
            }
            else if (PyLong.class.equals(pyClazz)) {
                logger.trace("Deserializing PyLong");
                o = GSON.fromJson(json, PyLong.class);
            }
            else if (PyObjectDerived.class.equals(pyClazz)) {
                logger.trace("Deserializing PyObjectDerived");
                // A derived object encoded by native name comes back as a dictionary of its native name and encoded value
                if (json.isJsonObject() && json.getAsJsonObject().has(JSON_NATIVE_NAME)) {
                    JsonObject pyAsJson = json.getAsJsonObject();
                    PyDictionary dict = new PyDictionary();
                    dict.put(new PyString(JSON_NATIVE_NAME), pyAsJson.get(JSON_NATIVE_NAME).getAsString());
                    dict.put(new PyString(JSON_DERIVED_VALUE), pyAsJson.get(JSON_DERIVED_VALUE).getAsString());
                    o = dict;
                } else {
                    o = GSON.fromJson(json, PyObjectDerived.class);
                }
            }
            else if (PyString.class.equals(pyClazz)) {
                logger.trace("Deserializing PyString");
                // Strings and unicode are read straight from a JSON primitive; any other JSON
                // shape fails in getAsJsonPrimitive.
                o = new PyString(json.getAsJsonPrimitive().getAsString());
            }
            else if (PyUnicode.class.equals(pyClazz)) {
                logger.trace("Deserializing PyUnicode");
                o = new PyUnicode(json.getAsJsonPrimitive().getAsString());
            }
            else {
                logger.trace("Using TypeUtilities to deserialize value");
                o = TypeUtilities.gsonToPy(json);
            }
        }

        return (PyObject) o;
    }

    /**
     * Maps one JSON element inside a list or dictionary to the value stored there. Bare numbers
     * always become Double, so 3 comes back as 3.0. Booleans stay booleans, and other primitives
     * become strings. Only the tagged {value, dataType} form keeps an integer kind.
     */
    private static Object getJythonValue(JsonElement value, JsonDeserializationContext context) {
        Object ret;
        if (value.isJsonPrimitive()) {
            JsonPrimitive p = value.getAsJsonPrimitive();
            if (p.isNumber()) {
                ret = p.getAsDouble();
            } else if (p.isBoolean()) {
                ret = p.getAsBoolean();
            } else {
                ret = p.getAsString();
            }
        }
        else if (value instanceof JsonObject jsonObject) {
            // The order of these checks matters, because the first matching key decides the type.
            // An object with none of the known keys becomes a PyDictionary.
            if (jsonObject.has(JSON_VALUE) && jsonObject.has(JSON_DATATYPE)) {
                String dataType = jsonObject.get(JSON_DATATYPE).getAsString();

                // The type names are compared as full names, so only "java.lang.Integer" and
                // "java.lang.Long" give plain Java numbers. A tag such as
                // "org.python.core.PyInteger" is handed back to the context as PyObject.
                if (Integer.class.getName().equals(dataType)) {
                    // The value is stored as a string such as "5", which getAsInt parses.
                    ret = jsonObject.get(JSON_VALUE).getAsInt();
                } else if (Long.class.getName().equals(dataType)) {
                    ret = jsonObject.get(JSON_VALUE).getAsLong();
                } else {
                    ret = context.deserialize(value, PyObject.class);
                }
            }
            else if (jsonObject.has(JSON_DATASET_BUILTIN_VALUE)) {
                ret = context.deserialize(value, PyDataset.class);
            }
            else if (jsonObject.has(JSON_DATASET_DSUTILS_VALUE)) {
                ret = context.deserialize(value, PyDataSet.class);
            }
            else if (jsonObject.has(JSON_DERIVED_VALUE)) {
                ret = context.deserialize(value, PyObjectDerived.class);
            }
            else if (jsonObject.has(JSON_DATE) && jsonObject.get(JSON_DATE).isJsonPrimitive() && jsonObject.get(JSON_DATE).getAsJsonPrimitive().isNumber()) {
                ret = context.deserialize(value, Date.class);
            } else {
                ret = context.deserialize(value, PyDictionary.class);
            }
        } else if (value instanceof JsonArray) {
            ret = context.deserialize(value, PyList.class);
        } else {
            // Reached only for JsonNull, which becomes Python None.
            ret = Py.None;
        }
        return ret;
    }

    /**
     * Builds a PyList in array order, turning each element with getJythonValue. Input that is not
     * a JSON array fails in getAsJsonArray.
     */
    private static class JsonListAdapter implements JsonDeserializer<PyList> {
        @Override
        public PyList deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            PyList pyList = new PyList();
            JsonArray json = jsonElement.getAsJsonArray();
            for (int i = 0; i < json.size(); i++) {
                JsonElement value = json.get(i);
                Object v = getJythonValue(value, context);
                pyList.add(v);
            }
            return pyList;
        }
    }

    /**
     * Builds a PyDictionary whose keys are the JSON property names as Java strings. Each value is
     * turned with getJythonValue, so nested objects and arrays become nested dictionaries and
     * lists.
     */
    private static class JsonDictionaryAdapter implements JsonDeserializer<PyDictionary> {
        @Override
        public PyDictionary deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            PyDictionary pyDictionary = new PyDictionary();
            JsonObject jsonDictionary = jsonElement.getAsJsonObject();

            for (Map.Entry<String, JsonElement> entry : jsonDictionary.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                Object v = getJythonValue(value, jsonDeserializationContext);
                pyDictionary.put(key, v);
            }

            return pyDictionary;
        }
    }

    /**
     * Writes, for example, 5 as {"value":"5","dataType":"java.lang.Integer"}, which getJythonValue
     * reads back as a Java int.
     */
    private static class IntegerSerializer implements JsonSerializer<Integer> {
        @Override
        public JsonElement serialize(Integer src, Type typeOfSrc, JsonSerializationContext context) {
            return serializeWithDatatype(src, Integer.class);
        }
    }

    /**
     * Writes the same {value, dataType} form as Integer, but tagged "org.python.core.PyInteger".
     * On read the value must fit in an int, or getAsInt fails.
     */
    private static class PyIntegerSerializer implements JsonSerializer<PyInteger>, JsonDeserializer<PyInteger> {
        @Override
        public JsonElement serialize(PyInteger src, Type typeOfSrc, JsonSerializationContext context) {
            return serializeWithDatatype(src, PyInteger.class);
        }

        @Override
        public PyInteger deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Reads the value of the {value, dataType} form, tagged with either the Integer or
            // the PyInteger class name.
            Integer theInt = json.getAsJsonObject().get(JSON_VALUE).getAsInt();
            return new PyInteger(theInt);
        }
    }

    /**
     * Tags the value as java.lang.Long, so getJythonValue reads it back as a Java long.
     * longValue() keeps only the low 64 bits: 2^64 is written as "0" and 2^63 as
     * "-9223372036854775808".
     */
    private static class LongSerializer implements JsonSerializer<BigInteger> {
        @Override
        public JsonElement serialize(BigInteger src, Type typeOfSrc, JsonSerializationContext context) {
            return serializeWithDatatype(src.longValue(), Long.class);
        }
    }

    private static class PyLongSerializer implements JsonSerializer<PyLong>, JsonDeserializer<PyLong>{
        @Override
        public JsonElement serialize(PyLong src, Type typeOfSrc, JsonSerializationContext context) {
            // The value is written in PyLong.toString() form, for example "5L".
            return serializeWithDatatype(src, PyLong.class); // PyLong.toString()
        }

        @Override
        public PyLong deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Reads the value of the {value, dataType} form, tagged with either the Long or the
            // PyLong class name; the PyLong form carries a trailing "L".
            String longStr = json.getAsJsonObject().get(JSON_VALUE).getAsString();
            // Dropping the suffix turns "5L" into "5", which BigInteger can parse. Without it, the
            // constructor would throw NumberFormatException.
            if (longStr.endsWith("L")) {
                longStr = longStr.substring(0, longStr.length() - 1);
            }
            BigInteger theLong = new BigInteger(longStr);
            return new PyLong(theLong);
        }
    }

    /**
     * Stores the time as epoch milliseconds under "date", for example {"date": 1000}. It is
     * written as a number because getJythonValue only treats a numeric "date" as a Date.
     */
    private static class DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty(JSON_DATE, src.getTime());
            return json;
        }

        @Override
        public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            JsonObject json = jsonElement.getAsJsonObject();
            long time = json.get(JSON_DATE).getAsLong();
            return new Date(time);
        }
    }

    /**
     * Stores the wrapped dataset's JSON text as a string under the utils key. Reading coerces that
     * string back to a Dataset and wraps it in a new PyDataSet. Non-object input fails at the
     * JsonObject cast.
     */
    private static class LegacyPyDataSetSerializer implements JsonSerializer<PyDataSet>, JsonDeserializer<Dataset> {
        @Override
        public JsonElement serialize(PyDataSet src, Type typeOfSrc, JsonSerializationContext context) {
            Dataset ds = src.getUnderlyingDataset();
            JsonObject ret = new JsonObject();
            ret.addProperty(JSON_DATASET_DSUTILS_VALUE, TypeUtilities.datasetToJSON(ds).toString());
            return ret;
        }

        @Override
        public Dataset deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObj = (JsonObject) json;
            String datasetValue = jsonObj.get(JSON_DATASET_DSUTILS_VALUE).getAsString();
            Dataset ds = (Dataset) TypeUtilities.coerce(datasetValue, Dataset.class);
            return new PyDataSet(ds);
        }
    }

    /**
     * Same scheme as the legacy serializer but under the builtin key, so the two dataset wrappers
     * stay apart when getJythonValue reads them.
     */
    private static class PyDatasetSerializer implements JsonSerializer<PyDataset>, JsonDeserializer<Dataset> {
        @Override
        public JsonElement serialize(PyDataset src, Type typeOfSrc, JsonSerializationContext context) {
            Dataset ds = src.getUnderlyingDataset();
            JsonObject ret = new JsonObject();
            ret.addProperty(JSON_DATASET_BUILTIN_VALUE, TypeUtilities.datasetToJSON(ds).toString());
            return ret;
        }

        @Override
        public Dataset deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException  {
            JsonObject jsonObj = (JsonObject) json;
            String datasetValue = jsonObj.get(JSON_DATASET_BUILTIN_VALUE).getAsString();
            Dataset ds = (Dataset) TypeUtilities.coerce(datasetValue, Dataset.class);
            return new PyDataset(ds);
        }
    }

    /**
     * Only Python-defined types with no Java proxy class can be written. They are written as
     * "module.name", together with the output of a generic encoder registered under that name as a
     * string. A type with a proxy class, or with no registered encoder, makes serialization throw.
     */
    private static class PyObjectDerivedSerializer implements JsonSerializer<PyObjectDerived>, JsonDeserializer<PyObject> {
        @Override
        public JsonElement serialize(PyObjectDerived pyObjectDerived, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject ret = new JsonObject();
            PyType pyType = pyObjectDerived.getType();
            Class<?> clazz = pyType.getProxyType();
            if (clazz == null) {
                PyObject pyModule = pyType.getModule();
                String name = pyType.getName();
                // The module object is formatted through its own string form, so the name is, for
                // example, "mod.Thing" for type Thing in module mod.
                String pyName = String.format("%s.%s", pyModule, name);
                ret.addProperty(JSON_NATIVE_NAME, pyName);
                MetroProtobufRegistry.GenericJsonEncoder encoder = MetroProtobufRegistry.get().getGenericEncoder(pyName);
                if (encoder == null) {
                    throw new JsonParseException("No MetroProtobufRegistry.GenericJsonEncoder encoder implementation available for '%s'".formatted(pyName));
                }
                ret.addProperty(JSON_DERIVED_VALUE, encoder.toJson(pyObjectDerived).toString());
                return ret;
            }
            throw new JsonIOException("Cannot convert a PyObjectDerived object of type '%s' to JSON".formatted(clazz));
        }

        @Override
        public PyObject deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            JsonObject jsonObj = (JsonObject) jsonElement;
            // derivedValue is read before the branch, so it must be present in both forms. The
            // writer above never emits derivedClass; that key is needed only for input without
            // nativeName.
            String valueStr = jsonObj.get(JSON_DERIVED_VALUE).getAsString();
            // Input from the native-name path comes back as a dictionary of its native name and
            // encoded value, as in fromProtobufMessage.
            if (jsonObj.has(JSON_NATIVE_NAME)) {
                PyDictionary dict = new PyDictionary();
                dict.put(new PyString(JSON_NATIVE_NAME), jsonObj.get(JSON_NATIVE_NAME).getAsString());
                dict.put(new PyString(JSON_DERIVED_VALUE), valueStr);
                return dict;
            }
            String classStr = jsonObj.get(JSON_DERIVED_CLASS).getAsString();

            try {
                // The class is looked up in the registry and the inner JSON string is parsed with
                // GSON. The result is then wrapped by Py.java2py, so the returned object depends
                // on that conversion, not on PyObjectDerived.
                Class<?> derivedClazz = MetroProtobufRegistry.get().getJavaClassFor(classStr);
                Object derivedObj = GSON.fromJson(valueStr, derivedClazz);
                return Py.java2py(derivedObj);

            } catch (SerializableNotFoundException e) {
                throw new JsonParseException("Java class '%s' not found".formatted(classStr), e);
            }
        }
    }

    /**
     * Always stores the value as its toString() text and the tag as the type's full name. For
     * example, PyLong 5 becomes {"value":"5L","dataType":"org.python.core.PyLong"}.
     */
    private static JsonElement serializeWithDatatype(Object src, Type typeOfSrc) {
        JsonObject ret = new JsonObject();
        ret.addProperty(JSON_VALUE, src.toString());
        ret.addProperty(JSON_DATATYPE, typeOfSrc.getTypeName());
        return ret;
    }

}
