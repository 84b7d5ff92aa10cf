/*
 * Checks that hal-get-property is on the PATH by running "which hal-get-property" and keeping its
 * output, with lines joined, as the value. Unlike the Windows wmic check, this class fails
 * outright when the tool is absent.
 */
package com.garvozo.ignition.common.licensing.hash.linux;

import com.garvozo.ignition.common.licensing.hash.AbstractSystemHashParameter;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper for H-A-L verification
 */
public class HalPresenceVerifier extends AbstractSystemHashParameter {

    private static final List<String> command = new ArrayList<String>();

    static {
        command.add("which");
        command.add("hal-get-property");
    }

    public HalPresenceVerifier() {
        super(command);
    }

    @Override
    protected void handleInput(BufferedReader br) throws Exception {
        // Will be blank if hal-get-property is not available in PATH
        String result = "";
        String line;
        while ((line = br.readLine()) != null) {
            result += line;
        }
        this.value = result;

        // which prints nothing when the binary is missing, so an empty result is fatal. It throws
        // a RuntimeException naming the required binary, after value has already been set to the
        // empty string.
        if (result.length() == 0) {
            throw new RuntimeException("Cannot activate without required \"hal-get-property\" binary.");
        }
    }

    public String getKey() {
        return "hal-presence";
    }

    public String getValue() {
        return value;
    }
}
