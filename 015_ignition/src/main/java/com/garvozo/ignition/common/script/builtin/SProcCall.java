/*
 * Describes one stored-procedure call for scripts: the procedure name, the datasource, an optional
 * transaction id, an optional return parameter and a map of in/out arguments keyed by position or
 * by name. Scripts first call the register methods to build the argument list. Whatever runs the
 * procedure then reports the outcome through _notifyCallFinished, and after that the result
 * getters stop raising. SProcArgKey gives index and name keys value equality, so registration and
 * lookup find the same entry. The nested GsonAdapters carry the whole call, results included,
 * through JSON, with the result dataset and every argument value first turned into bytes by
 * ObjectSerializers.UNSAFE_OBJECT.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.rpc.proto.ObjectSerializers;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jspecify.annotations.NonNull;
import org.python.core.Py;

public class SProcCall implements Serializable {

    private String procedureName;
    /**
     * Starts as an empty string rather than null. A call built without setDatasource therefore
     * still writes a datasource property, and a deserialized call keeps "" when the JSON has no
     * such key.
     */
    private String datasource = "";

    private String txId;

    private SProcArg returnParam;

    /**
     * Holds in, out and in/out arguments together. An argument registered both ways is one
     * SProcArg with both flags set, not two entries.
     */
    private Map<SProcArgKey, SProcArg> params = new HashMap<>();

    /**
     * Set to true only by _notifyCallFinished or by the JSON adapter, and no method here clears it
     * again. Every result getter raises RuntimeError while it is false.
     */
    private boolean callFinished = false;
    private Dataset resultset;
    private int updateCount;
    private boolean skipAudit;

    @Override
    public String toString() {
        // The datasource is labelled "database" in this text, and params is printed through the
        // map's own toString, which uses the SProcArgKey and SProcArg toString methods below.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("procedureName", procedureName)
                .append("database", datasource)
                .append("params", params.toString())
                .append("returnParam", returnParam)
                .toString();
    }

    public String getProcedureName() {
        return procedureName;
    }

    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    public String getDatasource() {
        return datasource;
    }

    public boolean isSkipAudit() {
        return skipAudit;
    }

    public void setSkipAudit(boolean skipAudit) {
        this.skipAudit = skipAudit;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }


    public String getTxId() {
        return txId;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter what this call registers
     * and serializes.
     */
    public Map<SProcArgKey, SProcArg> _getParams() {
        return params;
    }


    public SProcArg _getReturnParam() {
        return returnParam;
    }

    /**
     * Records the outcome once the procedure has run. resultset may be null, and getResultSet then
     * returns null. This method leaves params and returnParam as they are, so out and return
     * values are whatever those SProcArg objects already hold.
     */
    public void _notifyCallFinished(Dataset resultset, int updateCount) {
        this.callFinished = true;
        this.resultset = resultset;
        this.updateCount = updateCount;
    }

    /**
     * Converts a whole SProcCall, results included, to and from a JsonObject. The constants below
     * are the JSON keys and must match on both sides.
     */
    public static class GsonAdapter implements JsonSerializer<SProcCall>, JsonDeserializer<SProcCall> {

        private static final String PROCEDURE_NAME = "procedureName";
        private static final String DATASOURCE = "datasource";
        private static final String TX_ID = "txId";
        private static final String SKIP_AUDIT = "skipAudit";
        private static final String CALL_FINISHED = "callFinished";
        private static final String UPDATE_COUNT = "updateCount";
        private static final String RESULTSET = "resultset";
        private static final String RETURN_PARAM = "returnParam";
        private static final String PARAMS = "params";

        /**
         * Captures the generic map type, so the context can rebuild SProcArgKey keys and SProcArg
         * values instead of a raw map.
         */
        private final TypeToken<Map<SProcArgKey, SProcArg>> typeToken =
                new TypeToken<Map<SProcArgKey, SProcArg>>() {};

        @Override
        public JsonElement serialize(SProcCall sProcCall, Type type, JsonSerializationContext context) {

            JsonObject object = createJsonObject(sProcCall);

            // The dataset is encoded to a byte array first, and the context then serializes that
            // array. deserialize must undo both steps in reverse order.
            if (sProcCall.resultset != null) {
                object.add(RESULTSET, context.serialize(ObjectSerializers.UNSAFE_OBJECT.encode(sProcCall.resultset)));
            }

            if (sProcCall.returnParam != null) {
                object.add(RETURN_PARAM, context.serialize(sProcCall.returnParam));
            }

            // An empty map is still written. Only a null map leaves out the key, and deserialize
            // then keeps the new call's empty map.
            if (sProcCall.params != null) {
                JsonElement json = context.serialize(sProcCall.params);
                object.add(PARAMS, json);
            }

            return object;
        }

        /**
         * Writes the scalar state. Null strings are left out, but the three primitives are always
         * written because deserialize reads them without a has check.
         */
        private @NonNull JsonObject createJsonObject(SProcCall sProcCall) {
            JsonObject object = new JsonObject();
            if (sProcCall.procedureName != null) {
                object.addProperty(PROCEDURE_NAME, sProcCall.procedureName);
            }

            if (sProcCall.datasource != null) {
                object.addProperty(DATASOURCE, sProcCall.datasource);
            }

            if (sProcCall.txId != null) {
                object.addProperty(TX_ID, sProcCall.txId);
            }

            object.addProperty(SKIP_AUDIT, sProcCall.skipAudit);
            object.addProperty(CALL_FINISHED, sProcCall.callFinished);
            object.addProperty(UPDATE_COUNT, sProcCall.updateCount);

            return object;
        }

        @Override
        public SProcCall deserialize(JsonElement element, Type type, JsonDeserializationContext context)
                throws JsonParseException {

            // Fails with an exception if the element is not a JSON object.
            final JsonObject object = element.getAsJsonObject();

            SProcCall sProcCall = new SProcCall();

            if (object.has(PROCEDURE_NAME)) {
                sProcCall.setProcedureName(object.get(PROCEDURE_NAME).getAsString());
            }

            if (object.has(DATASOURCE)) {
                sProcCall.setDatasource(object.get(DATASOURCE).getAsString());
            }

            if (object.has(TX_ID)) {
                sProcCall.setTxId(object.get(TX_ID).getAsString());
            }

            // Read without a has check, so input lacking skipAudit, callFinished or updateCount
            // fails here. The string fields, by contrast, just keep their defaults when absent.
            sProcCall.setSkipAudit(object.get(SKIP_AUDIT).getAsBoolean());
            // Assigned directly rather than through _notifyCallFinished, so a call that had not
            // finished stays unfinished after a round trip.
            sProcCall.callFinished = object.get(CALL_FINISHED).getAsBoolean();
            sProcCall.updateCount = object.get(UPDATE_COUNT).getAsInt();

            if (object.has(RESULTSET)) {
                // Reverses serialize: the context first rebuilds the byte array, then the codec
                // turns it back into an object, which is cast to Dataset.
                Object decoded = ObjectSerializers.UNSAFE_OBJECT.decode(
                        (byte[]) context.deserialize(object.get(RESULTSET), byte[].class)
                );

                sProcCall.resultset = (Dataset) decoded;
            }

            if (object.has(RETURN_PARAM)) {
                sProcCall.returnParam = context.deserialize(object.get(RETURN_PARAM), SProcArg.class);
            }

            if (object.has(PARAMS)) {
                JsonElement json = object.get(PARAMS);
                // Replaces the default empty map. Without this key the new call keeps an empty
                // map.
                sProcCall.params = context.deserialize(json, typeToken.getType());
            }

            return sProcCall;
        }
    }


    /**
     * One argument slot. outParam and inParam are independent, so an in/out argument has both set
     * to true. paramType is the type code given at registration, and value is the registered input
     * or whatever output value the slot holds.
     */
    public static class SProcArg implements Serializable {
        boolean outParam = false;
        boolean inParam = false;
        int paramType;
        Object value;

        public int getParamType() {
            return paramType;
        }

        public void setParamType(int paramType) {
            this.paramType = paramType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public boolean isOutParam() {
            return outParam;
        }

        public boolean isInParam() {
            return inParam;
        }

        @Override
        public String toString() {
            // Turns off the class name and identity hash that the default style prints, so the
            // result reads like ArgValue[type=4,value=x,inParam=true,outParam=false].
            ToStringStyle TSTYLE = new ToStringStyle() {

                {
                    this.setUseClassName(false);
                    this.setUseIdentityHashCode(false);
                    this.setUseFieldNames(true);
                }
            };

            return "ArgValue" + new ToStringBuilder(this, TSTYLE)
                    .append("type", paramType)
                    .append("value", value)
                    .append("inParam", inParam)
                    .append("outParam", outParam);
        }

        public static class GsonAdapter implements JsonSerializer<SProcArg>, JsonDeserializer<SProcArg> {

            private static final String OUT_PARAM = "outParam";
            private static final String IN_PARAM = "inParam";
            private static final String PARAM_TYPE = "paramType";
            private static final String VALUE = "value";

            @Override
            public JsonElement serialize(SProcArg arg, Type type, JsonSerializationContext context) {

                JsonObject object = new JsonObject();

                object.addProperty(OUT_PARAM, arg.isOutParam());
                object.addProperty(IN_PARAM, arg.isInParam());
                object.addProperty(PARAM_TYPE, arg.getParamType());
                // The value is always encoded, even when null, so deserialize can read VALUE
                // without a has check.
                object.add(VALUE, context.serialize(ObjectSerializers.UNSAFE_OBJECT.encode(arg.getValue())));

                return object;
            }

            @Override
            public SProcArg deserialize(JsonElement element, Type type, JsonDeserializationContext context)
                    throws JsonParseException {

                JsonObject object = element.getAsJsonObject();

                SProcArg arg = new SProcArg();

                // All four keys are required here, and serialize always writes all four.
                arg.inParam = object.get(IN_PARAM).getAsBoolean();
                arg.outParam = object.get(OUT_PARAM).getAsBoolean();
                arg.paramType = object.get(PARAM_TYPE).getAsInt();

                arg.value = ObjectSerializers.UNSAFE_OBJECT.decode(
                        (byte[]) context.deserialize(object.get(VALUE), byte[].class)
                );

                return arg;
            }
        }
    }

    /**
     * Identifies an argument by position or by name. A name key keeps index at -1 and an index key
     * keeps name null, and equals and hashCode compare both fields. So a key for index 2 never
     * matches a key for "x", while two keys built from the same index, or the same name, always
     * match.
     */
    public static class SProcArgKey implements Serializable {

        int index = -1;
        String name = null;

        SProcArgKey(String name) {
            this.name = name;
        }

        SProcArgKey(int index) {
            this.index = index;
        }

        public boolean isNamedParam() {
            return this.name != null;
        }

        public String getParamName() {
            return this.name;
        }

        public int getParamIndex() {
            return this.index;
        }

        @Override
        public String toString() {
            // Chooses the form by the sign of index: a name key prints ArgKey[name=x] and an index
            // key prints ArgKey[index=2].
            return "ArgKey[" + (index < 0 ? "name=" + name : "index=" + index) + "]";
        }

        @Override
        public int hashCode() {
            // Combines both fields. For example, index 2 with no name gives 31*(31*1+2)+0 = 1023,
            // consistent with equals below.
            final int prime = 31;
            int result = 1;
            result = prime * result + index;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Compares exact classes, so a subclass instance never equals a base key.
            if (getClass() != obj.getClass()) {
                return false;
            }
            SProcArgKey other = (SProcArgKey) obj;
            if (index != other.index) {
                return false;
            }
            if (name == null) {
                return other.name == null;
            }
            else {
                return name.equals(other.name);
            }
        }

    }

    public int getUpdateCount() {
        if (!callFinished) {
            throw Py.RuntimeError("Stored procedure not called yet.");
        }

        return this.updateCount;
    }

    /**
     * Checks run in this order: RuntimeError before the call finishes, then ValueError if
     * registerReturnParam was never called.
     */
    public Object getReturnValue() {
        if (!callFinished) {
            throw Py.RuntimeError("Stored procedure not called yet.");
        }

        if (returnParam == null) {
            throw Py.ValueError("No return parameter registered.");
        }

        return returnParam.value;
    }

    public Dataset getResultSet() {
        if (!callFinished) {
            throw Py.RuntimeError("Stored procedure not called yet.");
        }
        return this.resultset;
    }

    /**
     * Builds a fresh key to find the entry registered under this index. An entry that exists but
     * is only an in-param raises IndexError, just like a missing one.
     */
    public Object getOutParamValue(int index) {
        if (!callFinished) {
            throw Py.RuntimeError("Stored procedure not called yet.");
        }

        SProcArgKey key = new SProcArgKey(index);
        SProcArg arg = this.params.get(key);
        if (arg == null || !arg.outParam) {
            throw Py.IndexError("No out-param registered for index \"" + index + "\"");
        }

        return arg.value;
    }

    /**
     * A key built from a name never matches an index entry, so a parameter registered by index
     * cannot be read here by name.
     */
    public Object getOutParamValue(String name) {
        if (!callFinished) {
            throw Py.RuntimeError("Stored procedure not called yet.");
        }

        SProcArgKey key = new SProcArgKey(name);
        SProcArg arg = this.params.get(key);
        if (arg == null || !arg.outParam) {
            throw Py.IndexError("No out-param registered under name \"" + name + "\"");
        }

        return arg.value;
    }

    /**
     * Allows one return parameter per call; a second registration raises ValueError. Unlike
     * registerOutParam, it never merges with an in-param.
     */
    public void registerReturnParam(int type) {
        if (this.returnParam != null) {
            throw Py.ValueError("Return parameter already registered.");
        }
        returnParam = newOutParam(type);
    }

    /**
     * Merges with an existing in-param of the same name and type code, making it in/out; a type
     * mismatch or a repeated out registration raises ValueError. For example, registerInParam("p",
     * 4, v) then registerOutParam("p", 4) leaves one entry with both flags true and value v.
     */
    public void registerOutParam(String name, int type) {
        SProcArgKey key = new SProcArgKey(name);
        SProcArg arg = this.params.get(key);
        if (arg != null) {
            if (arg.outParam) {
                throw Py.ValueError("Error registering out-param. Out-param \"" + name + "\" already registered.");
            }
            else if (arg.paramType != type) {
                throw Py.ValueError("Error registering out-param. In-parameter \"" + name + "\" registered with " +
                                    "different type-code.");
            }
            else {
                arg.outParam = true;
            }
        }
        else {
            this.params.put(key, newOutParam(type));
        }
    }

    /**
     * Same merge rules as the named variant, applied to the index key.
     */
    public void registerOutParam(int index, int type) {
        SProcArgKey key = new SProcArgKey(index);
        SProcArg arg = this.params.get(key);
        if (arg != null) {
            if (arg.outParam) {
                throw Py.ValueError("Error registering out-param. Out-param \"" + index + "\" already registered.");
            }
            else if (arg.paramType != type) {
                throw Py.ValueError("Error registering out-param. In-parameter \"" + index + "\" registered with " +
                                    "different type-code.");
            }
            else {
                arg.outParam = true;
            }
        }
        else {
            this.params.put(key, newOutParam(type));
        }
    }

    /**
     * Mirror of registerOutParam: an existing out-only entry with the same type code becomes
     * in/out and takes the value. A repeated in registration or a type mismatch raises ValueError.
     */
    public void registerInParam(String name, int type, Object value) {
        SProcArgKey key = new SProcArgKey(name);
        SProcArg arg = this.params.get(key);
        if (arg != null) {
            if (arg.inParam) {
                throw Py.ValueError("Error registering in-param. In-param \"" + name + "\" already registered.");
            }
            else if (arg.paramType != type) {
                throw Py.ValueError("Error registering in-param. Out-parameter \"" + name + "\" registered with " +
                                    "different type-code.");
            }
            else {
                arg.inParam = true;
                arg.value = value;
            }
        }
        else {
            this.params.put(key, newInParam(type, value));
        }
    }

    /**
     * Applies the same rules as above, keyed by index.
     */
    public void registerInParam(int index, int type, Object value) {
        SProcArgKey key = new SProcArgKey(index);
        SProcArg arg = this.params.get(key);
        if (arg != null) {
            if (arg.inParam) {
                throw Py.ValueError("Error registering in-param. In-param \"" + index + "\" already registered.");
            }
            else if (arg.paramType != type) {
                throw Py.ValueError("Error registering in-param. Out-parameter \"" + index + "\" registered with " +
                                    "different type-code.");
            }
            else {
                arg.inParam = true;
                arg.value = value;
            }
        }
        else {
            this.params.put(key, newInParam(type, value));
        }
    }

    /**
     * outParam stays false here; registerOutParam sets it later if the same key is also registered
     * as output.
     */
    private SProcArg newInParam(int type, Object value) {
        SProcArg arg = new SProcArg();
        arg.paramType = type;
        arg.inParam = true;
        arg.value = value;
        return arg;
    }

    /**
     * value stays null until something writes the output value into this slot.
     */
    private SProcArg newOutParam(int type) {
        SProcArg arg = new SProcArg();
        arg.paramType = type;
        arg.outParam = true;
        return arg;
    }
}
