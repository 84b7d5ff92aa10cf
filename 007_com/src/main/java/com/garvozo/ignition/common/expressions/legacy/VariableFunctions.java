/*
 * Keeps named values in one static map that lives as long as the class and is shared by every
 * instance of the five function classes. Each of them lowercases the name before touching the map,
 * so "Speed" and "speed" are the same variable. Every access holds the map's lock, so a read or
 * delete never runs at the same time as a store or clear from another thread. A value stored by
 * one expression is visible to every other expression until it is deleted or the map is cleared.
 */
package com.garvozo.ignition.common.expressions.legacy;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains a series of static functions that operate on variables,
 * all sharing one static variables map.
 */
public class VariableFunctions  {

    /**
     * HashMap is not thread-safe, so every function synchronizes on this map before using it.
     */
    private static Map<String, QualifiedValue> variables = new HashMap<String, QualifiedValue>();

    public static class StoreVariableFunction extends AbstractFunction {
        public static final String FUNCTION_NAME = "storeVariable";
        /**
         * Starts as Object and is replaced in initArgs by the value argument's type, so getType
         * reports the type that will be stored.
         */
        private Class<?> retClass = Object.class;

        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // The name and the value are both evaluated before the lock is taken.
            QualifiedValue[] vals = this.executeAll(args);
            synchronized (variables) {
                // the local name is lowercase, so variable names are case insensitive.
                variables.put(((String) vals[0].getValue()).toLowerCase(), vals[1]);
            }
            // The stored value is returned unchanged, with its quality, so storeVariable can be
            // used inside a larger expression.
            return vals[1];
        }

        public String getArgDocString() {
            return "name, value";
        }

        public Class<?> getType() {
            return retClass;
        }

        public void initArgs(Expression[] args) {
            super.initArgs(args);
            // Takes the type from the second argument, the value.
            retClass = args[1].getType();
        }

        protected boolean validateNumArgs(int num) {
            return num == 2;
        }

        @Override
        protected String getFunctionDisplayName() {
            return "storeVariable";
        }
    }

    public static class ClearVariablesFunction extends AbstractFunction {
        public static final String FUNCTION_NAME = "clearVariables";

        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue ret = null;
            synchronized (variables) {
                // The count is taken inside the same lock as the clear, so it matches exactly what
                // is removed. For example, three stored names return 3.
                ret = new BasicQualifiedValue(variables.size());
                variables.clear();
            }
            return ret;
        }

        public String getArgDocString() {
            return "";
        }

        public Class<?> getType() {
            return Integer.class;
        }

        protected boolean validateNumArgs(int num) {
            return num == 0;
        }

        @Override
        protected String getFunctionDisplayName() {
            return "clearVariables";
        }
    }

    public static class GetVariableFunction extends AbstractFunction {
        public static final String FUNCTION_NAME = "getVariable";

        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue[] vals = this.executeAll(args);
            QualifiedValue retVal = null;

            synchronized (variables) {
                // the local name is lowercase, so variable names are case insensitive.
                String lName = ((String) vals[0].getValue()).toLowerCase();
                // The lookup and the read happen under one lock, so a concurrent delete cannot
                // slip between them.
                if (variables.containsKey(lName)) {
                    retVal = variables.get(lName);
                }
            }

            // A missing name, or one mapped to null, returns the default argument with its own
            // quality.
            return retVal == null ? vals[1] : retVal;
        }

        public String getArgDocString() {
            return "name, default";
        }

        public Class<?> getType() {
            return Object.class;
        }

        protected boolean validateNumArgs(int num) {
            return num == 2;
        }

        @Override
        protected String getFunctionDisplayName() {
            return "getVariable";
        }
    }

    public static class DeleteVariableFunction extends AbstractFunction {

        public static final String FUNCTION_NAME = "deleteVariable";

        @Override
        protected String getFunctionDisplayName() {
            return "deleteVariable";
        }

        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue[] vals = executeAll(args);

            synchronized (variables) {
                String lName = ((String) vals[0].getValue()).toLowerCase();
                // True only when a non-null value was removed, so a name that was never stored
                // gives false.
                Object old = variables.remove(lName);
                return new BasicQualifiedValue(old != null);
            }
        }

        public String getArgDocString() {
            return "name";
        }

        public Class<?> getType() {
            return Boolean.class;
        }
    }

    public static class IsVariableDefinedFunction extends AbstractFunction {

        public static final String FUNCTION_NAME = "isVariableDefined";


        @Override
        protected String getFunctionDisplayName() {
            return "isVariableDefined";
        }

        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue[] vals = executeAll(args);

            synchronized (variables) {
                // Presence only: a stored name reports true whatever value it holds.
                return new BasicQualifiedValue(variables.containsKey(((String)vals[0].getValue()).toLowerCase()));
            }
        }

        public String getArgDocString() {
            return "name";
        }

        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }
    }
}
