/*
 * Serializes JSON elements onto a PrintWriter using the Gson instance it is given, ending each
 * element with a line separator.
 */
package com.garvozo.ignition.gateway.secrets.cli.io;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;

import java.io.PrintWriter;
import java.util.Objects;

public class WriterOutput implements Output {

    private final Gson gson;
    private final PrintWriter writer;

    public WriterOutput(Gson gson, PrintWriter writer){
        this.gson = Objects.requireNonNull(gson, "gson cannot be null");
        this.writer = Objects.requireNonNull(writer, "writer cannot be null");
    }

    public PrintWriter getWriter() {
        return writer;
    }

    @Override
    public void writeJsonElement(JsonElement jsonElement) {
        gson.toJson(jsonElement, writer);
        // toJson writes no newline of its own, so this keeps successive elements on separate
        // lines.
        writer.println();
    }

}
