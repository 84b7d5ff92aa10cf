/*
 * Describes one stored-procedure call and its outcome: the procedure name, datasource, transaction
 * id, an optional return parameter, and in/out parameters keyed by name or by position. Callers
 * register parameters first. A later call to _notifyCallFinished stores the result dataset and
 * update count and sets callFinished. Until then, every result getter raises a Python
 * RuntimeError. A key can hold a parameter that is both in and out: registering the second
 * direction on an existing entry only sets its flag, and the type code must match.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.Dataset;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.python.core.Py;

public class SProcCall implements Serializable {
    private String procedureName;
    private String datasource = "";
    private String txId;
    private SProcArg returnParam;
    /**
     * Name keys and index keys never compare equal, so naming a parameter and also giving its
     * position creates two separate entries.
     */
    private Map<SProcArgKey, SProcArg> params = new HashMap<SProcArgKey, SProcArg>();

    /**
     * Guards getUpdateCount, getReturnValue, getResultSet and both getOutParamValue overloads.
     */
    private boolean callFinished = false;
    private Dataset resultset;
    private int updateCount;

    private boolean skipAudit;

    @Override
    public String toString() {
        // Leaves out txId, skipAudit and the call results; the datasource appears under the label
        // "database".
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
     * Returns the map field itself, so changes to it or to its SProcArg objects change this call.
     */
    public Map<SProcArgKey, SProcArg> _getParams() {
        return params;
    }

    public SProcArg _getReturnParam() {
        return returnParam;
    }

    /**
     * Only stores the dataset and count; return and out-param values are read later from the
     * SProcArg objects themselves.
     */
    public void _notifyCallFinished(Dataset resultset, int updateCount) {
        callFinished = true;
        this.resultset = resultset;
        this.updateCount = updateCount;
    }

    /**
     *
     * Container class for parameter values of a stored procedure
     *
     */
    public static class SProcArg implements Serializable {
        /** Whether or not this argument is registered as an out param **/
        boolean outParam = false;

        /** Whether or not this argument is registered as an in param **/
        boolean inParam = false;

        /** The type code for this argument **/
        int paramType;

        /** The Value - filled with null if outParam only **/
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
            // The instance initializer turns off the class name and identity hash but keeps field
            // names, giving output like ArgValue[type=...,value=...,inParam=true,outParam=false].
            ToStringStyle style = new ToStringStyle() {
                {
                    setUseClassName(false);
                    setUseIdentityHashCode(false);
                    setUseFieldNames(true);
                }
            };

            return "ArgValue" +
                new ToStringBuilder(this, style)
                        .append("type", paramType)
                        .append("value", value)
                        .append("inParam", inParam)
                        .append("outParam", outParam)
                        .toString();
        }
    }

    /**
     *
     * Used to distinguish stored procedure args by name or by index
     *
     */
    public static class SProcArgKey implements Serializable {
        /** The keys index if it's a index reg. ; else -1 **/
        int index = -1;

        /** The keys name if it's a named parameter; else null **/
        String name = null;

        /**
         * A name key keeps index -1.
         */
        SProcArgKey(String name) {
            this.name = name;
        }

        /**
         * An index key keeps name null.
         */
        SProcArgKey(int index) {
            this.index = index;
        }

        public boolean isNamedParam() {
            return name != null;
        }

        public String getParamName() {
            return name;
        }

        public int getParamIndex() {
            return index;
        }

        @Override
        public String toString() {
            // The branch is chosen by index, so a key built from a negative index prints as
            // name=null.
            return "ArgKey[" + (index < 0 ? "name=" + name : "index=" + index) + "]";
        }

        @Override
        public int hashCode() {
            // Mixes both fields, so an index key 2 hashes to 31*(31+2)+0 = 1023, and a name key
            // "id" hashes to 31*(31-1) + "id".hashCode() = 930 plus that string hash.
            final int prime = 31;
            int result = 1;
            result = prime * result + index;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            // Requires the exact same class, so subclass instances never match; equality needs
            // both index and name to agree.
            if (getClass() != obj.getClass()) return false;
            SProcArgKey other = (SProcArgKey) obj;
            if (index != other.index) return false;
            if (name == null) {
                if (other.name != null) return false;
            }
            else if (!name.equals(other.name)) return false;
            return true;
        }

    }

    public int getUpdateCount() {
        if (!callFinished)
            throw Py.RuntimeError("Stored procedure not called yet.");
        return this.updateCount;
    }

    public Object getReturnValue() {
        if (!callFinished)
            throw Py.RuntimeError("Stored procedure not called yet.");

        // Checked after callFinished, so before the call a missing return parameter still raises
        // RuntimeError rather than ValueError.
        if (returnParam == null)
            throw Py.ValueError("No return parameter registered.");

        return returnParam.value;
    }

    public Dataset getResultSet() {
        if (!callFinished)
            throw Py.RuntimeError("Stored procedure not called yet.");

        return resultset;
    }

    public Object getOutParamValue(int index) {
        if (!callFinished)
            throw Py.RuntimeError("Stored procedure not called yet.");

        // A fresh key finds the stored entry because equals and hashCode compare field values.
        SProcArgKey key = new SProcArgKey(index);
        SProcArg arg = params.get(key);

        // Also raised for an entry registered only as an in-param, since its outParam flag is
        // false.
        if (arg == null || !arg.outParam) {
            throw Py.IndexError("No out-param registered for index \"" + index + "\"");
        }

        return arg.value;
    }

    public Object getOutParamValue(String name) {
        if (!callFinished)
            throw Py.RuntimeError("Stored procedure not called yet.");

        SProcArgKey key = new SProcArgKey(name);
        SProcArg arg = params.get(key);

        if (arg == null || !arg.outParam) {
            throw Py.IndexError("No out-param registered under name \"" + name + "\"");
        }

        return arg.value;
    }

    public void registerReturnParam(int type) {
        // Only one return parameter is allowed; it starts with a null value.
        if (returnParam != null)
            throw Py.ValueError("Return parameter already registered.");

        returnParam = newOutParam(type);
    }

    public void registerOutParam(String name, int type) {
        SProcArgKey key = new SProcArgKey(name);
        SProcArg arg = params.get(key);

        //if the parameter is already registered as an
        // in or out parameter
        if (arg != null) {
            // A duplicate out registration fails; an existing in-param becomes in/out only when
            // its type code matches.
            if (arg.outParam) {
                throw Py.ValueError("Error registering out-param. Out-param \"" + name + "\" already registered.");
            }
            else if (arg.paramType != type) {
                throw Py.ValueError("Error registering out-param. In-parameter \"" + name + "\" registered with different type-code.");
            }
            else {
                // The in-param's value is kept, so it is the starting value of the in/out
                // parameter.
                arg.outParam = true;
            }

        }
        else {
            params.put(key, newOutParam(type));
        }
    }

    public void registerOutParam(int index, int type) {
        SProcArgKey key = new SProcArgKey(index);
        SProcArg arg = params.get(key);

        //if the parameter is already registered as an
        // in or out parameter
        if (arg != null) {
            // Same rules as the named overload, applied to positional keys.
            if (arg.outParam) {
                throw Py.ValueError("Error registering out-param. Out-param \"" + index + "\" already registered.");
            }
            else if (arg.paramType != type) {
                throw Py.ValueError("Error registering out-param. In-parameter \"" + index + "\" registered with different type-code.");
            }
            else {
                arg.outParam = true;
            }

        }
        else {
            params.put(key, newOutParam(type));
        }
    }

    public void registerInParam(String name, int type, Object value) {
        SProcArgKey key = new SProcArgKey(name);
        SProcArg arg = params.get(key);

        //if the parameter is already registered as an
        // in or out parameter
        if (arg != null) {
            // A duplicate in registration fails; an existing out-param with the same type code
            // becomes in/out.
            if (arg.inParam) {
                throw Py.ValueError("Error registering in-param. In-param \"" + name + "\" already registered.");
            }
            else if (arg.paramType != type) {
                throw Py.ValueError("Error registering in-param. Out-parameter \"" + name + "\" registered with different type-code.");
            }
            else {
                arg.inParam = true;
                // Replaces whatever value the out-param held with the given input.
                arg.value = value;
            }

        }
        else {
            params.put(key, newInParam(type, value));
        }
    }

    public void registerInParam(int index, int type, Object value) {
        SProcArgKey key = new SProcArgKey(index);
        SProcArg arg = params.get(key);

        //if the parameter is already registered as an
        // in or out parameter
        if (arg != null) {
            // Same rules as the named overload, applied to positional keys.
            if (arg.inParam) {
                throw Py.ValueError("Error registering in-param. In-param \"" + index + "\" already registered.");
            }
            else if (arg.paramType != type) {
                throw Py.ValueError("Error registering in-param. Out-parameter \"" + index + "\" registered with different type-code.");
            }
            else {
                arg.inParam = true;
                arg.value = value;
            }

        }
        else {
            params.put(key, newInParam(type, value));
        }
    }

    private SProcArg newInParam(int type, Object value) {
        SProcArg arg = new SProcArg();
        arg.paramType = type;
        arg.inParam = true;
        arg.value = value;

        return arg;
    }

    /**
     * Leaves value null and inParam false until an in registration or setValue changes them.
     */
    private SProcArg newOutParam(int type) {
        SProcArg arg = new SProcArg();
        arg.paramType = type;
        arg.outParam = true;

        return arg;
    }
}
