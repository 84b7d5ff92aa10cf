/*
 * Adapts a character Reader to Input by wrapping it in a LineReader and building the JSON stream
 * parser on that same LineReader rather than on the raw Reader. Line reads, password reads and
 * JSON reads therefore all consume one shared input, and the order of calls decides what each read
 * sees.
 */
package com.garvozo.ignition.gateway.secrets.cli.io;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonStreamParser;
import com.garvozo.ignition.gateway.secrets.io.LineReader;

import java.io.IOException;
import java.io.Reader;

public class ReaderInput implements Input {

    private final LineReader reader;
    private final JsonStreamParser parser;

    public ReaderInput(Reader in) {
        reader = new LineReader(in);
        parser = new JsonStreamParser(reader);
    }

    public Reader getReader() {
        return reader;
    }

    @Override
    public String readLine() throws IOException {
        return reader.readLine();
    }

    @Override
    public char[] readPassword() throws IOException {
        return reader.readPassword();
    }

    @Override
    public JsonElement readJsonElement() {
        // Gson's stream parser throws NoSuchElementException when the input holds no further
        // element.
        return parser.next();
    }
}
