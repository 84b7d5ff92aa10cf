package com.garvozo.ignition.common.licensing.hash.linux;

import com.garvozo.ignition.common.licensing.hash.AbstractSystemHashParameter;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class to handle Linux-based system parameters.
 * Linux parameters are requested via the "hal-get-property" CLI tool.
 */
public abstract class LinuxSystemHashParameter extends AbstractSystemHashParameter {

    /**
     * Static because it runs inside the super(...) call, before this object exists. Each call
     * builds a new HalGetUdi to supply the --udi argument.
     */
    private static List<String> getCommand(String key) {
        List<String> command = new ArrayList<String>();
        command.add("hal-get-property");
        command.add("--udi");
        command.add(new HalGetUdi().getValue());
        command.add("--key");
        command.add(key);
        return command;
    }

    public LinuxSystemHashParameter(String key) {
        super(getCommand(key));
    }

    @Override
    protected void handleInput(BufferedReader br) throws Exception {
        // We should only get the specific value we're asking for...
        String result = "";
        String line;
        // readLine drops line breaks, so lines join without a separator: "ab" then "cd" gives
        // "abcd".
        while ((line = br.readLine()) != null) {
            result += line;
        }
        this.value = result;
    }

    public String getValue() {
        return value;
    }
}
