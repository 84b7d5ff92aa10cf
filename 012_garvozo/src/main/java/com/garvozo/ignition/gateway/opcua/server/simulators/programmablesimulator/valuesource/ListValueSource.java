/*
 * Cycles through a fixed list of values. The element is picked from how many whole base timeslices
 * have elapsed, so each tick moves one position and the index wraps back to the start. The nested
 * creator turns the parsed text arguments into that list: it removes a trailing true or false as
 * the repeat flag and coerces the remaining arguments to the requested data type.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource;

import java.util.Arrays;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;

/**
 * list(value1, value2, ...)
 * Emits a value based on the runtime of the program, an argument list is provided and on each timeslice the next
 * element of the list is emitted, wrapping around to the start after the last element.
 */
public class ListValueSource extends AbstractChangingValueSource {

    public static final String NAME = "list";
    private int listSize;
    private Object[] objects;

    public ListValueSource() {
        // The default constructor leaves listSize at 0, so generateValue on this instance emits
        // nothing.
        objects = new String[0];
    }

    public ListValueSource(Object[] objects, boolean repeating) {
        super(repeating);
        this.objects = objects;
        listSize = objects.length;
    }

    @Override
    public void generateValue(long elapsedTime, long timeSliceBaseRateMillis) {
        // An empty list would make the modulo below divide by zero, so the current value is left
        // as it is.
        if (listSize == 0) {
            return;
        }
        // Integer division counts whole base ticks before the modulo. With a base of 1000, an
        // elapsed time of 2500 and three elements, 2500/1000 = 2 and 2 % 3 = 2, so the third
        // element is emitted; at 4000 the index wraps to 1.
        int index = (int) (((elapsedTime / timeSliceBaseRateMillis) % listSize));
        this.setValue(new DataValue(new Variant(objects[index])));
    }

    @Override
    public String toString() {
        // The repeat flag is appended after the elements, giving for example list(1, 2, true), or
        // list(true) when the list is empty.
        String[] strings = Arrays.stream(objects).map(String::valueOf).toArray(String[]::new);
        if (strings.length > 0) {
            return String.format("list(%s, %s)", String.join(", ", strings), isRepeating());
        } else {
            return String.format("list(%s)", isRepeating());
        }
    }

    static SimulatedValueSourceCreator creator() {
        return new SimulatedValueSourceCreator(NAME) {
            @Override
            public SimulatedValueSource create(@NonNull String[] args, OpcUaDataType type) throws Exception {

                if (args.length > 0) {
                    boolean repeating = true;
                    boolean foundRepeating = false;
                    try {
                        // The last argument counts as the flag only if it is exactly true or false
                        // in lower case, so a trailing element with that text is always taken as
                        // the flag. Any failure while checking is ignored, and the argument then
                        // stays in the list.
                        String lastArg = (String) coerceBuiltIn(args[args.length - 1], OpcUaDataType.String);
                        if ("true".equals(lastArg) || "false".equals(lastArg)) {
                            foundRepeating = true;
                            repeating = coerceRepeating(args, args.length - 1, true);
                        }
                    } catch (Exception ignored) {
                    }

                    int argsLength = foundRepeating ? args.length - 1 : args.length;

                    Object[] typed = new Object[argsLength];
                    for (int i = 0; i < argsLength; i++) {
                        typed[i] = coerceBuiltIn(args[i], type);
                    }

                    return new ListValueSource(typed, repeating);
                } else {
                    return new ListValueSource();
                }
            }
        };
    }

}
