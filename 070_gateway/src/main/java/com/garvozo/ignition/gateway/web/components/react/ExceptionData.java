package com.garvozo.ignition.gateway.web.components.react;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is itself the JSON object describing an exception for the status pages: its type, message and
 * full stack trace. A null exception gives an object with an empty message.
 */
public class ExceptionData extends JSONObject {

    public ExceptionData(Throwable t) throws JSONException {
        if (t == null) {
            // Only "message" is set, so "type" and "stacktrace" are absent for a null exception.
            this.put("message", "");
            return;
        }
        this.put("type", t.getClass().getName());
        // When there is no message, toString is used instead. It gives at least the class name, so
        // "message" is never null.
        this.put("message", t.getMessage() == null ? t.toString() : t.getMessage());
        StringWriter stackTrace = new StringWriter();
        t.printStackTrace(new PrintWriter(stackTrace));
        this.put("stacktrace", stackTrace.toString());
    }
}
