/*
 * Replays a fixed list of values as an AbstractChangingValueSource, one entry per base-rate tick.
 * The creator turns the string arguments into values of the row's data type and may take a
 * trailing true or false as the repeat flag. generateValue then picks the entry for the elapsed
 * time and publishes it as a fresh DataValue.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * ValueSource that spits out values cycling through a list of values in sequence
 */
public class ListValueSource extends AbstractChangingValueSource {

    public static final String NAME = "list";
    
    /**
     * Set to objects.length by the two-argument constructor; the no-argument constructor leaves it
     * at 0.
     */
    private int listSize;
    private Object[] objects;

    public ListValueSource() {
        super();
        this.objects = new String[] {};
    }

    public ListValueSource(Object[] objects, boolean repeating) {
        super(repeating);        
        this.objects = objects;
        this.listSize = objects.length;
    }

    @Override
    public void generateValue(long elapsedTime, long timeSliceBaseRateMillis) {
        // Advances one entry per base-rate tick and wraps, e.g. 2500 ms elapsed at 1000 ms with 3
        // entries gives index 2; an empty list produces no value.
        if (listSize == 0) {
            return;
        }
        int index = (int) ((elapsedTime / timeSliceBaseRateMillis) % listSize);
        this.setValue(new DataValue(new Variant(objects[index])));
    }

    @Override
    public String toString() {
        // Renders the list form: values 1 and 2 with repeat true give list(1, 2, true), and an
        // empty list gives list(true).
        String[] strings = Arrays.stream(objects).map(String::valueOf).toArray(String[]::new);
        if (strings.length > 0) {
            return String.format("list(%s, %s)", String.join(", ", strings), isRepeating());
        } else {
            return String.format("list(%s)", isRepeating());
        }
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator(ListValueSource.NAME) {
            @Override
            public SimulatedValueSource create(@Nonnull String[] args, BuiltinDataType type) throws Exception {
                if (args.length > 0) {
                    // first, if the last arg is true/false, the repeating flag has been set,
                    // otherwise the default is true
                    boolean repeating = true;
                    boolean foundRepeating = false;
                    try {
                        // The String coercion only serves to compare the raw text; the comparison
                        // is case-sensitive, so only lower-case true or false counts as the flag.
                        String lastArg = (String) coerceBuiltIn(args[args.length - 1], BuiltinDataType.String);

                        if ("true".equals(lastArg) || "false".equals(lastArg)) {
                            foundRepeating = true;
                            // A trailing true or false is treated as the flag even when the list
                            // type is Boolean.
                            repeating = coerceRepeating(args, args.length - 1, true);
                        }
                    } catch (Exception e) {

                    }

                    // Example: args 1, 2, false with Int32 give the list [1, 2] without repeat;
                    // args 1, 2 give [1, 2] with repeat true.
                    int argsLength = foundRepeating ? args.length - 1 : args.length;
                    Object typed[] = new Object[argsLength];
                    for (int i = 0; i < argsLength; i++) {
                        typed[i] = coerceBuiltIn(args[i], type);
                    }

                    return new ListValueSource(typed, repeating);
                } else {
                    // No arguments produce an empty list, which never publishes a value.
                    return new ListValueSource();
                }
            }
        };
    }
}
