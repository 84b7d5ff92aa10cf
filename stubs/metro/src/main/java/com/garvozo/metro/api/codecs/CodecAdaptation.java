// Stands in for com.garvozo.metro.api.codecs.CodecAdaptation of the gateway network library.
package com.garvozo.metro.api.codecs;

/**
 * Data to be encoded with another codec than the one it would go with: the id of the codec to use,
 * the id of the codec it replaces, and the data.
 */
public class CodecAdaptation {
    private final String codecId;
    private final String replacedCodecId;
    private final Object data;

    public CodecAdaptation(String codecId, String replacedCodecId, Object data) {
        this.codecId = codecId;
        this.replacedCodecId = replacedCodecId;
        this.data = data;
    }

    public String getCodecId() {
        return codecId;
    }

    public String getReplacedCodecId() {
        return replacedCodecId;
    }

    public Object getData() {
        return data;
    }
}
