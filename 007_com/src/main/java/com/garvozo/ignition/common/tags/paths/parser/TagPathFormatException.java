/*
 * Signals malformed tag path text; as an IOException it reaches parse callers unwrapped.
 */
package com.garvozo.ignition.common.tags.paths.parser;

import java.io.IOException;

public class TagPathFormatException extends IOException {

    public TagPathFormatException(String reason) {
        super(reason);
    }
}
