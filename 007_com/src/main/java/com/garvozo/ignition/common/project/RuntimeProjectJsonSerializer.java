/*
 * Reads and writes whole RuntimeProject instances as JSON through one shared Gson configured with
 * the project, resource and byte-array adapters. Every fromJson overload ends in the Reader form,
 * and streams are read and written as UTF-8. Output is pretty-printed.
 */
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.project.resource.ImmutableProjectResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class RuntimeProjectJsonSerializer {

    private static final Gson GSON;

    static {
        // Registers the resource and byte-array adapters because RuntimeProject.GsonAdapter
        // delegates resource and nested values back to the context.
        GsonBuilder gsonBuilder = new GsonBuilder()
            .registerTypeAdapter(RuntimeProject.class, new RuntimeProject.GsonAdapter())
            .registerTypeAdapter(ImmutableProjectResource.class, new ImmutableProjectResource.GsonAdapter())
            .registerTypeAdapter(byte[].class, new JsonUtilities.ByteArrayAdapter())
            .setPrettyPrinting();

        GSON = gsonBuilder.create();
    }

    public static RuntimeProject fromJson(String json) {
        return fromJson(new StringReader(json));
    }

    public static RuntimeProject fromJson(InputStream stream) {
        return fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public static RuntimeProject fromJson(Reader reader) {
        return GSON.fromJson(reader, RuntimeProject.class);
    }

    public static String toJson(RuntimeProject p) {
        return GSON.toJson(p);
    }

    public static void toJsonStream(RuntimeProject project, OutputStream outStream) throws IOException {
        Writer out = new OutputStreamWriter(outStream, StandardCharsets.UTF_8);

        GSON.toJson(project, out);
        // Flushes so the encoder's buffered bytes reach the stream; the stream is left open for
        // the caller to close.
        out.flush();
    }
}
