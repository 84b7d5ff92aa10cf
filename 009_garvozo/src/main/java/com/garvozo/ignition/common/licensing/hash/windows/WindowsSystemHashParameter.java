package com.garvozo.ignition.common.licensing.hash.windows;

import com.garvozo.ignition.common.licensing.hash.AbstractSystemHashParameter;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper for hardware value lookup and verification
 */
public abstract class WindowsSystemHashParameter extends AbstractSystemHashParameter {

    /**
     * Static because it is evaluated inside super(...). For example, alias "cpu" and option
     * "processorid" build "wmic cpu get processorid /value".
     */
    private static List<String> getCommand(String alias, String option) {
        List<String> command = new ArrayList<String>();
        command.add("wmic");
        command.add(alias);
        command.add("get");
        command.add(option);
        command.add("/value");
        return command;
    }

    public WindowsSystemHashParameter(String alias, String option) {
        super(getCommand(alias, option));
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void handleInput(BufferedReader br) throws Exception {
        /** The /VALUE flag produces 2 lines of output.
         * The first line will be blank and the second will contain the data.
         * The data will be of the form, "<property>=<value>".
         * It might be safer to do this by pattern, but split works just as well for now...
         */

        String result = "";
        String line;
        while ((line = br.readLine()) != null) {
            result += line;
        }

        // The joined output must contain exactly one "=". With none, with several instances
        // ("A=1A=2" gives three parts), or with "Prop=" (split drops the trailing empty part), the
        // value becomes "".
        String[] s = result.split("=");
        if( s.length == 2 ) {
            this.value = s[1];
        } else {
            this.value = "";
        }
    }
}
