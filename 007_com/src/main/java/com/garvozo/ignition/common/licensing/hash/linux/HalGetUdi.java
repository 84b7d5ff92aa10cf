/*
 * Passes `hal-find-by-property --key info.product --string Computer` to the base class as its
 * command and exposes what handleInput reads as the "hal-udi" parameter.
 */
package com.garvozo.ignition.common.licensing.hash.linux;

import com.garvozo.ignition.common.licensing.hash.AbstractSystemHashParameter;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the Linux `hal-find-by-property` command.
 */
public class HalGetUdi extends AbstractSystemHashParameter {
    private static final List<String> COMMAND = new ArrayList<>();
    static {
        //hal-find-by-property --key info.product --string Computer
        COMMAND.add("hal-find-by-property");
        COMMAND.add("--key");
        COMMAND.add("info.product");
        COMMAND.add("--string");
        COMMAND.add("Computer");
    }

    public HalGetUdi() {
        super(COMMAND);
    }

    @Override
    protected void handleInput(BufferedReader br) throws Exception {
        String result = "";
        String line = null;
        // Lines are joined with no separator, so the lines "a" and "b" become "ab". Input with no
        // lines leaves the value as "".
        while ((line = br.readLine()) != null) {
            result += line;
        }
        value = result;
    }

    @Override
    public String getKey() {
        return "hal-udi";
    }

    @Override
    public String getValue() {
        return value;
    }

}
