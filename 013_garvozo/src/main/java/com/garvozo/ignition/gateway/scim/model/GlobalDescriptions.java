/*
 * Shared description texts that model classes pass to the Description annotation on their meta,
 * schemas and id fields. The private constructor keeps the class from being instantiated.
 */
package com.garvozo.ignition.gateway.scim.model;

public class GlobalDescriptions {
    private GlobalDescriptions (){
    }

    /**
     * The closing delimiter sits on its own line, so these text block values end with a newline.
     */
    public static final String META = """
        A complex attribute containing resource metadata. This attribute is ignored when provided by clients.
        """;

    public static final String SCHEMAS = """
        A list of one or more URIs that indicate included SCIM schemas that are used to indicate the attributes contained within a resource.
        """;

    public static final String ID = " A unique identifier for a SCIM resource as defined by the service provider.";
}
