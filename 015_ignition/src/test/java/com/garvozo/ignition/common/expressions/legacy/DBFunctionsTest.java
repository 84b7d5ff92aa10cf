/*
 * Checks that, with no provider, the function that reports database connection availability
 * answers false.
 */
package com.garvozo.ignition.common.expressions.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.expressions.Expression;
import org.junit.jupiter.api.Test;

class DBFunctionsTest {

    @Test
    void connectionIsNotAvailableWithoutProvider() throws Exception {
        for (DBFunctions.DBFunction f : new DBFunctions(null).getFunctions()) {
            if (f instanceof DBFunctions.IsDBConnectionAvailableFunction) {
                // The function is called with no arguments. The loop returns on the first match,
                // so reaching the throw means the function is missing from the list.
                assertEquals(Boolean.FALSE, f.execute(new Expression[0]).getValue());
                return;
            }
        }
        throw new AssertionError("isDBConnectionAvailable not registered");
    }
}
