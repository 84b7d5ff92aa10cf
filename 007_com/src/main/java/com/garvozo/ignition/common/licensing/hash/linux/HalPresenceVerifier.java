/*
 * Passes `which hal-get-property` to the base class and treats empty output as a missing binary.
 * getLinuxHash constructs this class only so that it throws before any Linux parameter is
 * gathered.
 */
package com.garvozo.ignition.common.licensing.hash.linux;

import com.garvozo.ignition.common.licensing.hash.AbstractSystemHashParameter;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

public class HalPresenceVerifier extends AbstractSystemHashParameter {
    //which hal-get-property
    private static final List<String> COMMAND = new ArrayList<>();

    static {
        COMMAND.add("which");
        COMMAND.add("hal-get-property");
    }

    public HalPresenceVerifier() {
        super(COMMAND);
    }

    @Override
    protected void handleInput(BufferedReader br) throws Exception {
        String result = "";
        String line = null;
        while ((line = br.readLine()) != null) {
            result += line;

        }
        value = result;
        // `which` prints nothing for a name it cannot find, so empty text means absent. value is
        // assigned before the check, so it already holds "" when this throws.
        if (result.length() == 0) {
            throw new RuntimeException("Cannot activate without required \"hal-get-property\" binary.");
        }
    }

    @Override
    public String getKey() {
        return "hal-presence";
    }

    @Override
    public String getValue() {
        return value;
    }

}
