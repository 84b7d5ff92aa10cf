package com.garvozo.ignition.common.licensing.hash.windows;

import com.garvozo.ignition.common.licensing.hash.AbstractSystemHashParameter;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs bare "wmic" only to see that it can be started; the value is whatever it prints.
 */
public class WmicPresenceVerifier extends AbstractSystemHashParameter {
    /**
     * One static list, filled once, is passed to every instance's constructor.
     */
    private static final List<String> command = new ArrayList<String>();

    static {
        command.add("wmic");
    }

    public WmicPresenceVerifier() {
        super(command);
    }

    @Override
    protected void handleInput(BufferedReader br) throws Exception {
        // If wmic is not found, 
        // Windows will throw an exception before we get here.
        // So, this message should only be printed if wmic
        // exists and isn't functional. No need to throw an 
        // exception to activation code.

        // Still, no harm in reading what the output is.
        String result = "";
        String line;
        while ((line = br.readLine()) != null) {
            result += line;
        }
        this.value = result;
    }

    public String getKey() {
        return "wmic-presence";
    }

    public String getValue() {
        return value;
    }
}
