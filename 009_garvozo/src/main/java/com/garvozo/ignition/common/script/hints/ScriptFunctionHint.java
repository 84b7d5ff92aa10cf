package com.garvozo.ignition.common.script.hints;

import java.io.Serializable;
import java.util.Map;

/**
 * Interface for a wrapper around methods with script function annotations that provides information that
 * can be used to provide doc and autocompletion for client-side scripting.
 */
public interface ScriptFunctionHint extends Serializable {
    /**
     * Get the text to use for auto-completion.
     *
     * @return the autocomplete text.
     */
    String getAutocompleteText();

    /**
     * Returns the method signature (for display purposes)
     * including parameter names and types along with
     * the method's return type.
     *
     * @return the method signature.
     */
    String getMethodSignature();

    /**
     * Returns the method description for display purposes.
     *
     * @return the method description.
     */
    String getMethodDescription();

    /**
     * Returns the parameter description for the method for display purposes.
     *
     * @return the parameter description.
     */
    Map<String, String> getParameterDescriptions();

    /**
     * Returns the return value descriptions for display purposes.
     *
     * @return the return value descriptions.
     */
    String getReturnValueDescription();
}
