/*
 * Fills a script hint entry for a package step: autocomplete inserts the stored current path, the
 * signature shows the path element followed by ".*", and the descriptive parts are empty.
 */
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;

import java.util.Collections;
import java.util.Map;

/**
 * A {@link ScriptFunctionHint} that stands for a package path element rather than a function.
 */
public class PackageHint implements ScriptFunctionHint {

    private final String pathElement;
    private final String currentPath;

    public PackageHint(String pathElement, String currentPath) {
        this.pathElement = pathElement;
        this.currentPath = currentPath;
    }

    @Override
    public String getAutocompleteText() {
        return currentPath;
    }

    @Override
    public String getMethodSignature() {
        return pathElement + ".*";
    }

    @Override
    public String getMethodDescription() {
        return "";
    }

    @Override
    public Map<String, String> getParameterDescriptions() {
        // The empty map and empty strings give the hint no parameter or return documentation.
        return Collections.emptyMap();
    }

    @Override
    public String getReturnValueDescription() {
        return "";
    }
}
