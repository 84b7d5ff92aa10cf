/*
 * Checks that registering a parameter as out and then as in under the same name keeps the in value
 * 5 on the single entry keyed by that name.
 */
package com.garvozo.ignition.common.script.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;
import org.junit.jupiter.api.Test;

class SProcCallTest {

    @Test
    void inOutParamKeepsItsInValue() {
        SProcCall call = new SProcCall();
        call.registerOutParam("level", Types.INTEGER);
        call.registerInParam("level", Types.INTEGER, 5);
        assertEquals(5, call._getParams().get(new SProcCall.SProcArgKey("level")).getValue());
    }
}
