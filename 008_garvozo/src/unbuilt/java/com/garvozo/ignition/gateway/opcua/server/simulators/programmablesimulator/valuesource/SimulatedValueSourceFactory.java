/*
 * Turns a simulation expression into a value source. The text is split into a function name and
 * argument strings, and the name is looked up, lowercased, among the registered creators. A name
 * with no creator, including plain text with no parentheses, goes to the creator registered under
 * the empty name, which gets the whole untrimmed text. Any exception from a creator is logged and
 * recorded as an error instead of propagating. The result is then a static source holding the
 * untouched input. The requested data type is set on whatever source results.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;

public class SimulatedValueSourceFactory {

    private static final LoggerEx logger = LoggerEx.newBuilder().build(SimulatedValueSourceFactory.class);

    private Map<String, SimulatedValueSourceCreator> functionToCreator = new HashMap<>();

    public SimulatedValueSourceFactory() {
        register(WaveValueSource.creators());
        register(RandomValueSource.creator());
        register(RealisticValueSource.creator());
        register(ListValueSource.creator());
        register(ReadOnlyStaticValueSource.creator());
        register(QualifiedValueSource.creator());

        // registered under the empty name, which is looked up as the default creator
        register(StaticValueSource.creator());
    }

    private void register(SimulatedValueSourceCreator... creators) {
        for (SimulatedValueSourceCreator creator: creators) {
            // Keys are lowercased here and at lookup, so matching ignores case. A later creator
            // with the same name replaces an earlier one.
            functionToCreator.put(creator.functionName().toLowerCase(), creator);
        }
    }

    public ParsedSimulation create(@Nonnull Object value, BuiltinDataType type) {
        List<String> errors = new ArrayList<>();

        // capture the raw string
        String function = value.toString().trim();
        Pair<String, String[]> functionPair = parseFunctionArgs(function);
        String functionName = functionPair.getLeft().toLowerCase();
        String[] args = functionPair.getRight();

        // Set up front so that if the creator throws, the caller still gets a source, namely a
        // static one wrapping the raw input object.
        SimulatedValueSource source = new StaticValueSource(value);
        try {
            SimulatedValueSourceCreator creator = functionToCreator.get(functionName);

            if (creator != null) {
                source = creator.create(args, type);
            } else {
                // Falls back to the whole original text, not the parsed args, so "foo(1)" with no
                // "foo" creator becomes a static value built from "foo(1)".
                source = defaultCreator().create(new String[]{value.toString()}, type);
            }
        } catch (Exception e) {
            // The message also goes back to the caller through ParsedSimulation, alongside the
            // fallback source.
            errors.add(e.getMessage());
            logger.error(e.getMessage());
            if (logger.isTraceEnabled()) {
                logger.trace("Stacktrace:", e);
            }
        }

        // Applied after the try so the fallback source created before it also gets the type.
        source.setDataType(type);
        return new ParsedSimulation(source, errors);
    }

    private SimulatedValueSourceCreator defaultCreator() {
        return functionToCreator.get("");
    }

    /**
     * Parses the passed function and arguments.
     *
     * Examples:
     *
     * ramp(0,10,1000, true) -> ("ramp", ["0", "10", "1000", "true"])
     * (0,10,1000, true)     -> ("", ["0", "10", "1000", "true"])
     * ramp()                -> ("ramp", [])
     * cosine(0.0, 100, 2000,false) -> ("cosine", ["0.0", "100", "2000", "false"])
     * cosine                -> ("", ["cosine"])
     */
    private static Pair<String, String[]> parseFunctionArgs(String function) {
        // Only the first '(' and first ')' are used, so nested parentheses cut the argument list
        // short. If ')' comes before '(', the text is treated as having no parentheses.
        if (function.contains("(") && function.indexOf(')') > function.indexOf('(')) {
            int openParen = function.indexOf('(');
            int closeParen = function.indexOf(')');

            // no inner parens (no args provided)
            if (openParen + 1 == closeParen) {
                // For example, "ramp()" yields no args, which the wave creators treat as a request
                // for their defaults.
                return Pair.of(function.substring(0, openParen), new String[]{});
            }

            // String.split drops trailing empty pieces, so "ramp(0,10,)" gives ["0", "10"]. Empty
            // pieces in the middle are kept, and each piece is then stripped of surrounding
            // whitespace.
            String[] array = function.substring(openParen+1, closeParen).split (",");
            String[] newArr = Arrays.stream(array).map(String::strip).toArray(String[]::new);
            // The name is the text before the first '(' and is not trimmed. So "ramp (1)" looks up
            // "ramp " and reaches the default creator. "(0,10)" yields the empty name, so the
            // static creator receives ["0", "10"].
            return Pair.of(function.split("\\(")[0], newArr);
        }
        return Pair.of("", new String[]{function});
    }

    /**
     * Pairs the built source with the error messages collected while building it. The list is
     * empty when creation succeeded.
     */
    public static class ParsedSimulation {

        private SimulatedValueSource source;
        private List<String> errors;

        ParsedSimulation(SimulatedValueSource source, List<String> errors) {
            this.source = source;
            this.errors= errors;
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
}
