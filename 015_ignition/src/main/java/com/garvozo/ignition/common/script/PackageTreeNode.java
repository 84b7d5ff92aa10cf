/*
 * Tree node for a script package, holding its name, its child nodes keyed by name, and the
 * attributes and methods offered for completion.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.script.typing.CompletionDescriptor;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record PackageTreeNode(String name,
                              Map<String, PackageTreeNode> children,
                              List<CompletionDescriptor.Attribute> attributes,
                              List<CompletionDescriptor.Method> methods) {

    /**
     * A null component fails construction with a NullPointerException that carries the component's
     * name; empty collections are accepted.
     */
    public PackageTreeNode {
        // All components are required
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(children, "children");
        Objects.requireNonNull(attributes, "attributes");
        Objects.requireNonNull(methods, "methods");
    }

}
