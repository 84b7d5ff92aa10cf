/*
 * Contract for reading console input as plain text lines, hidden password characters, or whole
 * JSON elements.
 */
package com.garvozo.ignition.gateway.secrets.cli.io;

import com.garvozo.ignition.common.gson.JsonElement;

import java.io.IOException;

public interface Input {
    String readLine() throws IOException;

    char[] readPassword() throws IOException;

    JsonElement readJsonElement();
}
