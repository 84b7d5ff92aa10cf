/*
 * Finds the UDI of the HAL device whose info.product is Computer by running hal-find-by-property.
 * It stores all output lines as the value, joined without separators. LinuxSystemHashParameter
 * creates one of these for each command it builds and passes the value as the --udi argument.
 */
package com.garvozo.ignition.common.licensing.hash.linux;

import com.garvozo.ignition.common.licensing.hash.AbstractSystemHashParameter;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper for hardware value lookup and verification
 */
public class HalGetUdi extends AbstractSystemHashParameter {

    /**
     * One list is shared by every instance and is filled once in the static block.
     */
    private static final List<String> command = new ArrayList<String>();

    static {
        command.add("hal-find-by-property");
        command.add("--key");
        command.add("info.product");
        command.add("--string");
        command.add("Computer");
    }

    public HalGetUdi() {
        super(command);
    }

    @Override
    protected void handleInput(BufferedReader br) throws Exception {
        //Should be just the UDI
        String result = "";
        String line;
        while ((line = br.readLine()) != null) {
            result += line;
        }
        this.value = result;
    }


    public String getKey() {
        return "hal-udi";
    }

    public String getValue() {
        return value;
    }
}
