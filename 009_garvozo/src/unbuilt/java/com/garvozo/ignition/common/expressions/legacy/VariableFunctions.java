/*
 * Keeps one static map of named qualified values that every instance of these function classes
 * shares. A value stored by one expression can therefore be read, tested, deleted or cleared by
 * any other expression that uses the same class. Names are lowercased before each put, lookup and
 * removal, so names that differ only in case refer to the same entry. Every read and write of the
 * map happens inside a block synchronized on the map itself. The store and get functions pass
 * values through with their quality, and the delete, test and clear functions report booleans or
 * counts about the map's contents.
 */
package com.garvozo.ignition.common.expressions.legacy;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds some static variables functions for storing variable values used across many evaluators.
 */
public class VariableFunctions {

    /**
     * Keys are lowercased names, and values are the qualified values as they were stored. Entries
     * have no expiry and stay until they are deleted or cleared.
     */
    private static Map<String, QualifiedValue> variables = new HashMap<String, QualifiedValue>();

    /**
     * The actual storeVariable function.
     */
    public static class StoreVariableFunction extends AbstractFunction {
        public static final String FUNCTION_NAME = "storeVariable";
        /**
         * Stays Object until initArgs sets it from the declared type of the value argument.
         */
        private Class<?> retClass = Object.class;

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.Function#execute(com.
         * garvozo .ignition.common.expressions.Expression[])
         */
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // vals[0] is the variable name and vals[1] is the value to store.
            QualifiedValue[] vals = super.executeAll(args);

            // Set the variable
            synchronized (variables) {
                // The name is lowercased, so storeVariable("Temp", x) and getVariable("TEMP", d)
                // refer to the same entry. A null name value throws NullPointerException at
                // toLowerCase.
                VariableFunctions.variables.put(((String) vals[0].getValue()).toLowerCase(), vals[1]);
            }
            // Return the same thing we put into the variables map, so that way this function has no impact on
            // the result of the expression.
            return vals[1];
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.Function#getArgDocString()
         */
        public String getArgDocString() {
            return "name, value";
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.Function#getType()
         */
        public Class<?> getType() {
            return retClass;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.AbstractFunction#initArgs(com.garvozo
         * .ignition.common.expressions.Expression[])
         */
        @Override
        public void initArgs(Expression[] args) {
            super.initArgs(args);
            // getType then reports the value argument's type, so the function's result type
            // matches what it returns.
            retClass = args[1].getType();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.AbstractFunction#validateNumArgs(int)
         */
        @Override
        protected boolean validateNumArgs(int num) {
            // Takes exactly two arguments, the name and the value.
            return num == 2;
        }

        @Override
        protected boolean validateArgType(int argNum, Class<?> type) {
            // Only the name is type-checked. The value may be of any type.
            if (argNum == 0 && type != String.class) {
                return false;
            }
            return true;
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNCTION_NAME;
        }

    }

    /**
     * The actual clearVariables function.
     */
    public static class ClearVariablesFunction extends AbstractFunction {

        public static final String FUNCTION_NAME = "clearVariables";

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.Function#execute(com.
         * garvozo .ignition.common.expressions.Expression[])
         */
        public TagValue execute(Expression[] args) throws ExpressionException {
            // The size is read and the map is cleared under the same lock, so the count equals the
            // number of entries removed. For example, with three stored variables the call returns
            // 3 and leaves the map empty.
            TagValue ret = null;
            synchronized (variables) {
                ret = new BasicTagValue(Integer.valueOf(variables.size()));
                variables.clear();
            }
            return ret;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.Function#getArgDocString()
         */
        public String getArgDocString() {
            // The doc string is empty because the function takes no arguments.
            return "";
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.Function#getType()
         */
        public Class<?> getType() {
            return Integer.class;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.AbstractFunction#validateNumArgs(int)
         */
        @Override
        protected boolean validateNumArgs(int num) {
            // The function accepts no arguments.
            return num == 0;
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNCTION_NAME;
        }
    }

    /**
     * The getVariable function.
     */
    public static class GetVariableFunction extends AbstractFunction {
        public static final String FUNCTION_NAME = "getVariable";

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.Function#execute(com.
         * garvozo .ignition.common.expressions.Expression[])
         */
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue[] vals = executeAll(args);

            QualifiedValue retVal = null;
            synchronized (variables) {
                // The name is lowercased here as well, to match the keys that storeVariable
                // writes.
                String lName = ((String) vals[0].getValue()).toLowerCase();
                // containsKey and get run under one lock, so no other thread can remove the entry
                // between the two calls.
                if (variables.containsKey(lName)) {
                    retVal = variables.get(lName);
                }
            }
            // If the name has no entry, the evaluated default argument vals[1] is returned as it
            // is, including its quality.
            return retVal == null ? vals[1] : retVal;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.Function#getArgDocString()
         */
        public String getArgDocString() {
            return "name, default";
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.Function#getType()
         */
        public Class<?> getType() {
            return Object.class;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.garvozo.ignition.common.expressions.functions.AbstractFunction#validateNumArgs(int)
         */
        @Override
        protected boolean validateNumArgs(int num) {
            // Takes exactly two arguments, the name and the default.
            return num == 2;
        }

        @Override
        protected boolean validateArgType(int argNum, Class<?> type) {
            // The default may be of any type. Only the name must be a String.
            if (argNum == 0 && type != String.class) {
                return false;
            }
            return true;
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNCTION_NAME;
        }

    }

    /**
     * The deleteVariable function.
     */
    public static class DeleteVariableFunction extends AbstractFunction {
        public static final String FUNCTION_NAME = "deleteVariable";

        @Override
        protected String getFunctionDisplayName() {
            return FUNCTION_NAME;
        }

        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue[] vals = executeAll(args);

            BasicQualifiedValue value;
            synchronized (variables) {
                String lName = ((String) vals[0].getValue()).toLowerCase();
                // remove returns the previous value, so the result is true only when an entry
                // existed. Deleting the same name twice yields true and then false.
                Object old = variables.remove(lName);
                // The result carries only a Boolean value, with no quality passed through from the
                // arguments.
                value = new BasicQualifiedValue(new Boolean(old != null));
            }
            return value;
        }

        public String getArgDocString() {
            return "name";
        }

        public Class<?> getType() {
            return Boolean.class;
        }

    }

    /**
     * The isVariableDefined function.
     */
    public static class IsVariableDefinedFunction extends AbstractFunction {
        public static final String FUNCTION_NAME = "isVariableDefined";

        @Override
        protected String getFunctionDisplayName() {
            return FUNCTION_NAME;
        }

        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue[] vals = executeAll(args);

            BasicQualifiedValue value;
            synchronized (variables) {
                // The test looks only for the presence of the lowercased key and does not inspect
                // the stored value.
                value = new BasicQualifiedValue(new Boolean(variables.containsKey(((String) vals[0].getValue())
                        .toLowerCase())));
            }
            return value;
        }

        public String getArgDocString() {
            return "name";
        }

        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        protected boolean validateArgType(int argNum, Class<?> type) {
            // The single argument, the name, must be a String.
            return type == String.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // The function takes exactly one argument, the variable name.
            return num == 1;
        }

    }

}
