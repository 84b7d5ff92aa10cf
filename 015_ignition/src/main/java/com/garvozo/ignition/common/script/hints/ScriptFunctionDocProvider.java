package com.garvozo.ignition.common.script.hints;

import com.garvozo.ignition.common.script.typing.CompletionDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jspecify.annotations.Nullable;

/**
 * A controller to translate reflective Java descriptions to Ignition documentation based representations.
 *
 */
public interface ScriptFunctionDocProvider {

    /**
     * A documentation provider that does <strong>NOT</strong> provide any documentation.
     */
    ScriptFunctionDocProvider NO_DOC_PROVIDER = new ScriptFunctionDocProvider() {
        // Returning null here tells callers there is no descriptor, the same result the interface
        // allows when a member is hidden.
        @Override
        public CompletionDescriptor.Method getMethodDescriptor(String path, Method m) {
            return null;
        }

        // Like the method lookup, this never documents any field, whatever the path or
        // annotations.
        @Override
        public CompletionDescriptor.Attribute getFieldDescriptor(String path, Field f) {
            return null;
        }
    };

    /**
     * Gets the descriptor for a reflected method.
     *
     * @param path   The path to the library.
     * @param method the method being documented.
     * @return the descriptor for use in the scripting console.
     */
    CompletionDescriptor.@Nullable Method getMethodDescriptor(String path, Method method);

    /**
     * Gets the descriptor for a reflected field.
     *
     * @param path the path to the library
     * @param field the field being documented.
     * @return the descriptor for use in the scripting console.
     */
    CompletionDescriptor.@Nullable Attribute getFieldDescriptor(String path, Field field);
}
