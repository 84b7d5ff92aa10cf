package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.jspecify.annotations.NonNull;

public class SimulatedValueSourceFactory {

    private static final LoggerEx logger =
        LoggerEx.newBuilder().build(SimulatedValueSourceFactory.class);

    public static class ParsedSimulation {
        private SimulatedValueSource source;
        private List<String> errors;

        ParsedSimulation(SimulatedValueSource source, List<String> errors) {
            this.source = source;
            this.errors = errors;
        }

        public SimulatedValueSource getSource() {
            return source;
        }

        public void setSource(SimulatedValueSource source) {
            this.source = source;
        }

        public List<String> getErrors() {
            return errors;
        }

        public void setErrors(List<String> errors) {
            this.errors = errors;
        }
    }

    // Map function name to its corresponding creator
    private Map<String, SimulatedValueSourceCreator> functionToCreator = new HashMap<>();

    /**
     * Keys are lower-cased function names, and a later registration with the same name replaces an
     * earlier one. The static creator registers under the empty name, which is where
     * unparenthesised input is routed.
     */
    public SimulatedValueSourceFactory() {
        register(WaveValueSource.creators());
        register(RandomValueSource.creator());
        register(RealisticValueSource.creator());
        register(ListValueSource.creator());
        register(ReadOnlyStaticValueSource.creator());
        register(QualifiedValueSource.creator());
        //register the static-value creator with the empty function name, which is our default
        register(StaticValueSource.creator());
    }

    /**
     * Registers the given {@link SimulatedValueSourceCreator} functions
     */
    private void register(SimulatedValueSourceCreator... creators) {
        for (var creator : creators) {
            functionToCreator.put(creator.functionName().toLowerCase(), creator);
        }
    }

    /**
     * Creates a simulated value source from the given user data.
     *
     * @param value source value object
     * @param type data type
     * @return the source and any error messages
     */
    public ParsedSimulation create(@NonNull Object value, OpcUaDataType type) {
        // Parse errors never reach the caller as exceptions: the source falls back to a static
        // value holding the raw input, and the messages are returned in the errors list.
        var errors = new ArrayList<String>();
        var function = value.toString().trim();
        var functionPair = parseFunctionArgs(function);
        // Lower-casing makes function lookup case-insensitive, matching the registration keys.
        var functionName = functionPair.getLeft().toLowerCase();
        var args = functionPair.getRight();
        SimulatedValueSource source = new StaticValueSource(value);
        try {
            var creator = functionToCreator.get(functionName);
            if (creator != null) {
                source = creator.create(args, type);
            } else {
                // unknown function name, treat the whole string as a value
                source = defaultCreator().create(new String[] {value.toString()}, type);
            }
        } catch (Exception e) {
            // getMessage may be null for some exceptions, in which case a null entry is added to
            // the error list.
            errors.add(e.getMessage());
            logger.error(e.getMessage());
            if (logger.isTraceEnabled()) {
                logger.trace("Stacktrace:", e);
            }
        }
        // The data type is set even on the fallback source, so every returned source carries the
        // requested type.
        source.setDataType(type);
        return new ParsedSimulation(source, errors);
    }

    private SimulatedValueSourceCreator defaultCreator() {
        return functionToCreator.get("");
    }

    /**
     * Parses the given user data into a pair of the function name and the arguments.
     *
     * <p>"random(0, 10, true)" => Pair.of("random", ["0", "10", "true"]).
     *
     * @param function user "function call" from the source code
     * @return Parsed function name and arguments
     */
    private static Pair<String, String[]> parseFunctionArgs(String function) {
        // Only the first '(' and first ')' are used, so "sine(0,1,2)x" parses as sine with three
        // arguments. A ')' before the first '(' counts as no parentheses.
        if (function.contains("(") && function.indexOf(')') > function.indexOf('(')) {
            int openParen = function.indexOf('(');
            int closeParen = function.indexOf(')');
            if ((openParen + 1) == closeParen) {
                // no args
                return Pair.of(function.substring(0, openParen), new String[0]);
            }
            // Each argument is stripped, so "random(0, 10, true)" gives ["0", "10", "true"]. A
            // single blank argument like "f( )" yields one empty string, not zero args.
            var array = function.substring(openParen + 1, closeParen).split(",");
            var newArr = Arrays.stream(array).map(String::strip).toArray(String[]::new);
            return Pair.of(function.split("\\(")[0], newArr);
        } else {
            // no parens
            return Pair.of("", new String[] {function});
        }
    }
}
