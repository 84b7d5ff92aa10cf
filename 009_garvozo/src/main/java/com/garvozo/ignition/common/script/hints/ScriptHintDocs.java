package com.garvozo.ignition.common.script.hints;

import java.io.Serializable;
import java.util.Map;

/**
 * This interface defines a type of object that can provide documentation
 * of scripting functions for display to the user in the client.
 */
public interface ScriptHintDocs extends Serializable {


    /**
     * Returns the method signature (for display purposes)
     * including parameter names and types along with
     * the method's return type.
     *
     * @return the method signature.
     */
    String getMethodSignature();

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

    /**
     * Returns the method description for display purposes.
     *
     * @return the method description.
     */
    String getMethodDescription();

    /**
     * Returns true if the {@link #getMethodDescription() method description}
     * of the method should be rendered as a URL link for the user
     * to click.
     *
     * @return true if method description is a link; otherwise, false.
     */
    boolean methodDescriptionIsLink();



}
