/*
 * Bit flags for alarm evaluation errors, built on Flags.
 */
package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.util.Flags;

public class AlarmEvalState extends Flags {

    public static final int COMPILE_ERRORS        = 1;
    /**
     * Value 2, distinct from COMPILE_ERRORS (1), so both set together read 3.
     */
    public static final int BOUND_PROP_EXEC_ERRORS = 1<<1;

    public AlarmEvalState() {
    }
    public AlarmEvalState(int raw) {
        super(raw);
    }
}
