/*
 * Converts script-message payloads and request results between Jython objects and JSON text, using
 * one shared Gson instance. Dictionaries and lists are walked recursively, and getJythonValue
 * chooses how each JSON value is rebuilt. Integers, big integers and dates are written as
 * value/dataType objects, and datasets as datasetValue objects, so they can be told apart when
 * read back. An invocation goes from a PyDictionary to JSON text and back, and the sender id is
 * read from the decoded dictionary. A result goes from a PyObject to JSON text tagged with its
 * Python class name, and fromJsonText uses that name to rebuild the same root type.
 */
package com.garvozo.ignition.gateway.clientcomm.scriptmsg;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities.PyDataSet;
import com.garvozo.ignition.common.script.builtin.PythonSendRequestResult;
import com.garvozo.ignition.common.script.builtin.SendRequestResult;
import com.garvozo.metro.api.ServerId;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

/**
 *  • Serializes outgoing PyDictionary payload into JSON text
 *  • Deserializes incoming JSON text payload into PyDictionary
 *  • Same for return results
 */
public class ScriptMsgJsonAdapter
{
    /**
     * Built once and used for every conversion here. Reading a Dataset goes through
     * DatasetSerializer, which returns the coerced dataset wrapped in a PyDataSet.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(PyDictionary.class, new JsonDictionaryAdapter())
        .registerTypeAdapter(PyList.class, new JsonListAdapter())
        .registerTypeAdapter(Integer.class, new IntegerSerializer())
        .registerTypeAdapter(BigInteger.class, new LongSerializer())
        .registerTypeAdapter(Date.class, new DateSerializer())
        .registerTypeAdapter(PyDataSet.class, new DatasetSerializer())
        .registerTypeAdapter(Dataset.class, new DatasetSerializer())
        .registerTypeAdapter(PyObject.class, new ValueDeserializer())
        .create();

    /**
     * Keys of the tagged forms: a value/dataType pair marks a typed scalar and datasetValue marks
     * a dataset, and getJythonValue checks for these keys to pick a decoder.
     */
    private static final String JSON_VALUE = "value";
    private static final String JSON_DATATYPE = "dataType";
    private static final String JSON_DATASET_VALUE = "datasetValue";

    private ScriptMsgJsonAdapter()
    {
    }

    /**
     * The payload must be a PyDictionary, or the cast fails. Project, handler and filter params
     * are copied into a new message whose payload is the JSON text.
     */
    public static RemoteScriptMsg adaptOutgoingInvocation(RemoteScriptMsg data)
    {
        PyDictionary dict = (PyDictionary) data.messagePayload;
        String payloadStr = GSON.toJsonTree(dict).toString();
        return new RemoteScriptMsg(data.project, data.messageHandler, payloadStr, data.filterParams);
    }

    /**
     * Only a PythonSendRequestResult is converted, and its result must be the JSON String. The
     * stored class name selects the root type to rebuild. Any other result passes through as is,
     * and errors from class lookup or parsing propagate to the caller.
     */
    public static SendRequestResult adaptOutgoingReturn(SendRequestResult response) throws Exception
    {
        if (response instanceof PythonSendRequestResult) {
            PythonSendRequestResult pyResponse = (PythonSendRequestResult) response;
            Object pyObject = fromJsonText(pyResponse.getRootPythonClass(), (String) pyResponse.getResult());
            return new SendRequestResult(response.getOpId(), pyObject, response.getException());
        } else {
            return response;
        }
    }

    /**
     * The sendServerId entry must be a String. The decoded dictionary keeps that entry as well as
     * passing it on as the sender id.
     */
    public static RemoteScriptMsg adaptIncomingInvocation(RemoteScriptMsg data)
    {
        PyDictionary dict = GSON.fromJson((String) data.messagePayload, PyDictionary.class);
        String senderId = (String) dict.get("sendServerId");
        return new RemoteScriptMsg(data.project, data.messageHandler, dict, data.filterParams,
            ServerId.fromString(senderId));
    }

    /**
     * The Python class name is kept beside the JSON text so that fromJsonText can restore the same
     * root type. A result that is not a PyObject, including null, is returned unchanged.
     */
    public static SendRequestResult adaptIncomingReturn(SendRequestResult response)
    {
        if (response.getResult() instanceof PyObject) {
            PyObject pyObject = (PyObject) response.getResult();
            String newResult = GSON.toJsonTree(pyObject).toString();
            return new PythonSendRequestResult(response.getOpId(), newResult, response.getException(),
                pyObject.getClass().getName());
        } else {
            return response;
        }
    }

    /**
     * The class is loaded without running its static initializers. Anything that is not a PyObject
     * is rejected before Gson reads the text, so only Python types can be produced from a received
     * name.
     */
    public static Object fromJsonText(String rootPythonClass, String data) throws Exception
    {
        Class<?> clazz = Class.forName(rootPythonClass, false, ScriptMsgJsonAdapter.class.getClassLoader());
        if (!PyObject.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("Unsupported result type: " + rootPythonClass);
        }
        return GSON.fromJson(data, clazz);
    }

    /**
     * Nested objects and arrays recurse through the context, which routes them back into the
     * registered adapters.
     */
    private static Object getJythonValue(JsonElement value, JsonDeserializationContext context)
    {
        Object ret;

        if (value.isJsonPrimitive()) {
            JsonPrimitive p = value.getAsJsonPrimitive();
            if (p.isNumber()) {
                // Every JSON number becomes a Double, so an untagged 5 comes back as 5.0.
                ret = p.getAsDouble();
            } else if (p.isBoolean()) {
                ret = p.getAsBoolean();
            } else {
                ret = p.getAsString();
            }
        } else if (value instanceof JsonObject ) {
            JsonObject jsonObject = (JsonObject) value;
            // Both keys are needed for a typed scalar. A datasetValue key is checked next, and any
            // other object becomes an ordinary dictionary.
            if (jsonObject.has(JSON_VALUE) && jsonObject.has(JSON_DATATYPE)) {
                ret = context.deserialize(value, PyObject.class);
            } else if (jsonObject.has(JSON_DATASET_VALUE)) {
                ret = context.deserialize(value, Dataset.class);
            } else {
                ret = context.deserialize(value, PyDictionary.class);
            }
        } else if (value instanceof JsonArray) {
            ret = context.deserialize(value, PyList.class);
        } else {
            // Anything else, such as a JSON null, becomes a String holding its JSON text.
            ret = value.toString();
        }

        return ret;
    }

    /**
     * Each key is written in its string form, so a later key with the same string form replaces an
     * earlier one. On reading, every key is a String and each value goes through getJythonValue.
     */
    private static class JsonDictionaryAdapter implements JsonDeserializer<PyDictionary>, JsonSerializer<PyDictionary>
    {

        @Override
        public JsonElement serialize(PyDictionary src, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject serialized = new JsonObject();
            Set set = src.entrySet();

            for (Object obj : set) {
                Map.Entry entry = (Map.Entry) obj;
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Values go through the context so the registered type adapters apply to them.
                serialized.add(key.toString(), context.serialize(value));
            }
            return serialized;
        }


        @Override
        public PyDictionary deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
        {
            PyDictionary dict = new PyDictionary();
            JsonObject json = jsonElement.getAsJsonObject();

            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonElement value = entry.getValue();
                Object v = getJythonValue(value, context);
                dict.put(entry.getKey(), v);
            }
            return dict;
        }
    }

    /**
     * Handles reading only: the array elements are decoded in order through getJythonValue.
     */
    private static class JsonListAdapter implements JsonDeserializer<PyList>
    {
        @Override
        public PyList deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
        {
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

    private static class IntegerSerializer implements JsonSerializer<Integer>
    {
        @Override
        public JsonElement serialize(Integer src, Type typeOfSrc, JsonSerializationContext context)
        {
            // For example, 42 becomes {"value":"42","dataType":"java.lang.Integer"}.
            return serializeWithDatatype(src, Integer.class);
        }
    }

    private static class LongSerializer implements JsonSerializer<BigInteger>
    {
        @Override
        public JsonElement serialize(BigInteger src, Type typeOfSrc, JsonSerializationContext context)
        {
            // Sent with the Long tag, so it is read back as a Long. longValue keeps only the low
            // 64 bits of a larger value.
            return serializeWithDatatype(src.longValue(), Long.class);
        }
    }

    private static class DateSerializer implements JsonSerializer<Date>
    {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context)
        {
            // Sent as epoch milliseconds under the java.util.Date tag.
            return serializeWithDatatype(src.getTime(), Date.class);
        }
    }

    /**
     * Carries a dataset as one datasetValue property whose string holds the dataset's JSON text.
     */
    private static class DatasetSerializer implements JsonSerializer<PyDataSet>, JsonDeserializer<Dataset>
    {
        @Override
        public JsonElement serialize(PyDataSet src, Type typeOfSrc, JsonSerializationContext context)
        {
            Dataset ds = src.getUnderlyingDataset();
            JsonObject ret = new JsonObject();
            ret.addProperty(JSON_DATASET_VALUE, TypeUtilities.datasetToJSON(ds).toString());
            return ret;
        }

        @Override
        public Dataset deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            JsonObject jsonObj = (JsonObject) json;
            String datasetValue = jsonObj.get(JSON_DATASET_VALUE).getAsString();
            Dataset ds = (Dataset) TypeUtilities.coerce(datasetValue, Dataset.class);
            return new PyDataSet(ds);
        }
    }

    /**
     * Both the value and the Java type name are stored as strings, and ValueDeserializer with
     * resolveDataType reads the pair back.
     */
    private static JsonElement serializeWithDatatype(Object src, Type typeOfSrc)
    {
        JsonObject ret = new JsonObject();
        ret.addProperty(JSON_VALUE, src.toString());
        ret.addProperty(JSON_DATATYPE, typeOfSrc.getTypeName());
        return ret;
    }

    /**
     * Resolves the type name, coerces the string value to that class, then turns the Java object
     * into its Jython form with Py.java2py.
     */
    private static class ValueDeserializer implements JsonDeserializer<PyObject>
    {
        @Override
        public PyObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            JsonObject jsonObj = (JsonObject) json;
            String value = jsonObj.get(JSON_VALUE).getAsString();
            String dataType = jsonObj.get(JSON_DATATYPE).getAsString();

            Class clazz = resolveDataType(dataType);

            Object obj = TypeUtilities.coerce(value, clazz);
            return Py.java2py(obj);
        }
    }

    /**
     * Maps only the three tag names this adapter writes. Any other name falls back to String, so
     * the value stays a string.
     */
    private static Class<?> resolveDataType(String dataType)
    {
        if (Integer.class.getTypeName().equals(dataType)) {
            return Integer.class;
        } else if (Long.class.getTypeName().equals(dataType)) {
            return Long.class;
        } else if (Date.class.getTypeName().equals(dataType)) {
            return Date.class;
        }
        return String.class;
    }

}
