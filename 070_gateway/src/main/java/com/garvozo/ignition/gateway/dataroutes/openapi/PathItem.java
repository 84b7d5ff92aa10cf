/*
 * An OpenAPI path item holding a summary, a description and one optional operation slot for each
 * of eight HTTP methods. forHttpMethod fills only the slot that matches the method and leaves the
 * other seven null. For example, POST puts the operation in post, while get, put and the rest stay
 * null, so each item built this way describes a single operation.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.gateway.dataroutes.HttpMethod;

public record PathItem(
    String summary,
    String description,
    OperationObject get,
    OperationObject put,
    OperationObject post,
    OperationObject delete,
    OperationObject options,
    OperationObject head,
    OperationObject patch,
    OperationObject trace
) {

    /** Useful for creating a new PathItem based upon a HTTP method */
    public static PathItem forHttpMethod(
        HttpMethod method,
        String summary,
        String description,
        OperationObject operation
    ) {
        OperationObject get = null;
        OperationObject put = null;
        OperationObject post = null;
        OperationObject delete = null;
        OperationObject options = null;
        OperationObject head = null;
        OperationObject patch = null;
        OperationObject trace = null;
        // A null method throws NullPointerException here before any slot is set.
        switch (method) {
            case GET -> get = operation;
            case PUT -> put = operation;
            case POST -> post = operation;
            case DELETE -> delete = operation;
            case OPTIONS -> options = operation;
            case HEAD -> head = operation;
            case PATCH -> patch = operation;
            case TRACE -> trace = operation;
        }

        // Arguments follow the record's component order, so adding a component means updating this
        // call.
        return new PathItem(summary, description, get, put, post, delete, options, head, patch, trace);
    }

}
