/*
 * Drives SerialScriptModule's script functions directly with Jython argument arrays. It checks
 * keyword parsing, the errors for a missing port and an unopened port, and the trial-expiry gate
 * set through SerialSupportClientHook. The second test changes static state that the whole module
 * shares, so it restores that state in a finally block before checking that the calls work again.
 */
package com.garvozo.ignition.modules.serial;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.licensing.TrialLicenseState;
import com.garvozo.ignition.common.script.builtin.SerialUtilities;
import com.garvozo.ignition.common.script.builtin.SerialUtilities.SerialConfigurator;
import com.garvozo.ignition.modules.serial.scripting.SerialScriptModule;
import java.io.IOException;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;

class SerialSupportScriptsTest {

    @Test
    void scriptArgumentsConfigureOnePortThatIsNotYetOpen() {
        // configureSerialPort('ttyTEST7', bitRate=19200), then configureSerialPort(port='ttyTEST7', parity=...)
        SerialConfigurator first = SerialScriptModule.configureSerialPort(
            new PyObject[]{Py.newString("ttyTEST7"), Py.newInteger(SerialUtilities.BIT_RATE_19200)},
            new String[]{"bitRate"});
        // Both values are keywords here, because two keywords name the last two of two arguments;
        // in the first call only the second value was named, which left the port positional.
        SerialConfigurator second = SerialScriptModule.configureSerialPort(
            new PyObject[]{Py.newString("ttyTEST7"), Py.newInteger(SerialUtilities.PARITY_EVEN)},
            new String[]{"port", "parity"});
        // one configurator per port name, which later calls keep changing
        assertSame(first, second);

        // The call passes only a bitRate keyword and no port value, so it is expected to fail with
        // a PyException whose text names "port".
        PyException noPort = assertThrows(PyException.class, () -> SerialScriptModule.configureSerialPort(
            new PyObject[]{Py.newInteger(9600)}, new String[]{"bitRate"}));
        assertTrue(noPort.toString().contains("\"port\" must be specified."), noPort::toString);
        // Configuring a port does not open it, so readLine on the name configured above must raise
        // IOException.
        IOException notOpen = assertThrows(IOException.class, () -> SerialScriptModule.readLine("ttyTEST7"));
        assertTrue(notOpen.getMessage().contains("Port ttyTEST7 has not been opened."), notOpen::getMessage);
    }

    @Test
    void anExpiredTrialRefusesTheFunctionsUntilTheLicenseChanges() throws IOException {
        SerialSupportClientHook hook = new SerialSupportClientHook();
        PyObject[] args = {Py.newString("ttyTEST8")};
        try {
            // A TrialLicenseState built with true must, through the hook, make every gated call
            // throw IllegalStateException.
            hook.notifyActivationStateChanged(new TrialLicenseState(true, new Date()));
            IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> SerialScriptModule.configureSerialPort(args, new String[0]));
            assertTrue(refused.getMessage().contains("trial has expired"));
            assertThrows(IllegalStateException.class, () -> SerialScriptModule.closeSerialPort("ttyTEST8"));
        } finally {
            // a trial reset lets the calls through again
            hook.notifyActivationStateChanged(new TrialLicenseState(false, new Date()));
        }
        // Outside the try, these calls must now complete without throwing, including closing a
        // port that was only configured and never opened.
        SerialScriptModule.configureSerialPort(args, new String[0]);
        SerialScriptModule.closeSerialPort("ttyTEST8");
    }
}
