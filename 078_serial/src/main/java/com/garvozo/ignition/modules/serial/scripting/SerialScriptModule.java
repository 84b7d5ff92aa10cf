/*
 * Exposes serial-port script functions under system.serial. Every public function first calls
 * checkTrial, then passes its arguments unchanged to the SerialUtilities method of the same name
 * and returns that method's result. The only state is the static trialExpired flag, written by
 * setTrialExpired and read by each call, so a license change takes effect on the next script call.
 * Overloads marked NoHint give fixed shorter arities, while the JythonElement form of each
 * function carries the full argument list, with optional trailing arguments, for script hints.
 */
package com.garvozo.ignition.modules.serial.scripting;

import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.SerialUtilities;
import com.garvozo.ignition.common.script.builtin.SerialUtilities.PortManager;
import com.garvozo.ignition.common.script.builtin.SerialUtilities.SerialConfigurator;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import java.io.IOException;

import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyObject;

/**
 * The serial support module's script functions, mounted at "system.serial" by the module hooks.
 * Each function does the work of {@link SerialUtilities} (whose constants stay in the same script
 * module) once the module's license allows it: after the trial has expired every call fails.
 */
@SystemLibrary(mountPath = "system.serial")
@SuppressWarnings({"unused", "WeakerAccess"})
public class SerialScriptModule {

    // Script threads read this flag and the module hooks write it; volatile lets any thread's next
    // checkTrial see a new value without locking. It starts false, so calls are allowed until a
    // license state says otherwise.
    private static volatile boolean trialExpired = false;

    // The private constructor means the class is only a holder of static functions and is never
    // instantiated.
    private SerialScriptModule() {
    }

    /**
     * Set by the module hooks from the module's license state, at startup and on every change.
     * Declaring PyIgnoreMethodTag keeps it out of system.serial, so scripts can't clear the flag.
     */
    public static void setTrialExpired(boolean expired) throws PyIgnoreMethodTag {
        // A plain overwrite with no transition check, so the same value may be set repeatedly, and
        // clearing it re-enables every function at once, as the test's trial reset relies on.
        trialExpired = expired;
    }

    // Runs as the first statement of each function, so nothing reaches SerialUtilities once the
    // trial has expired. It throws the unchecked IllegalStateException, which passes through
    // methods that declare only IOException.
    private static void checkTrial() {
        if (trialExpired) {
            throw new IllegalStateException("The Serial Support module's trial has expired.");
        }
    }

    // KeywordArgs lists, in order, the keywords a script may pass. pyArgs holds all the values and
    // keywords names the trailing ones, so ('ttyTEST7', 19200) with ['bitRate'] gives the port by
    // position and bitRate by name.
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @KeywordArgs(
        names = {"port", "bitRate", "dataBits", "handshake", "hardwareFlowControl", "parity", "stopBits"},
        types = {String.class, Integer.class, Integer.class, Integer.class, Boolean.class, Integer.class, Integer.class}
    )
    public static SerialConfigurator configureSerialPort(PyObject[] pyArgs, String[] keywords) {
        checkTrial();
        // Returns whatever configurator SerialUtilities hands back; the test shows that repeated
        // calls for one port name yield the same object.
        return SerialUtilities.configureSerialPort(pyArgs, keywords);
    }

    // Takes the same keyword set as configureSerialPort, but returns a PortManager and may throw
    // IOException.
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @KeywordArgs(
        names = {"port", "bitRate", "dataBits", "handshake", "hardwareFlowControl", "parity", "stopBits"},
        types = {String.class, Integer.class, Integer.class, Integer.class, Boolean.class, Integer.class, Integer.class}
    )
    public static PortManager port(PyObject[] pyArgs, String[] keywords) throws IOException {
        checkTrial();
        return SerialUtilities.port(pyArgs, keywords);
    }

    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static void openSerialPort(@ScriptArg("port") String port) throws IOException {
        checkTrial();
        SerialUtilities.openSerialPort(port);
    }

    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static void closeSerialPort(@ScriptArg("port") String port) throws IOException {
        checkTrial();
        SerialUtilities.closeSerialPort(port);
    }

    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static void sendBreak(
        @ScriptArg("port") String port,
        @ScriptArg("millis") int millis) throws IOException, InterruptedException {
        checkTrial();
        SerialUtilities.sendBreak(port, millis);
    }

    // NoHint keeps this two-argument form out of the script hints; the three-argument form below
    // is the documented one, with timeout optional.
    @NoHint
    public static byte[] readBytes(String port, int numberOfBytes) throws IOException {
        checkTrial();
        return SerialUtilities.readBytes(port, numberOfBytes);
    }

    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static byte[] readBytes(
        @ScriptArg("port") String port,
        @ScriptArg("numberOfBytes") int numberOfBytes,
        @ScriptArg(value = "timeout", optional = true) int timeout) throws IOException {
        checkTrial();
        return SerialUtilities.readBytes(port, numberOfBytes, timeout);
    }

    // The shorter readBytesAsString forms delegate to the matching SerialUtilities overload rather
    // than filling in defaults here, so the default timeout and encoding are decided there.
    @NoHint
    public static String readBytesAsString(String port, int numberOfBytes) throws IOException {
        checkTrial();
        return SerialUtilities.readBytesAsString(port, numberOfBytes);
    }

    @NoHint
    public static String readBytesAsString(String port, int numberOfBytes, int timeout) throws IOException {
        checkTrial();
        return SerialUtilities.readBytesAsString(port, numberOfBytes, timeout);
    }

    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static String readBytesAsString(
        @ScriptArg("port") String port,
        @ScriptArg("numberOfBytes") int numberOfBytes,
        @ScriptArg(value = "timeout", optional = true) int timeout,
        @ScriptArg(value = "encoding", optional = true) String encoding) throws IOException {
        checkTrial();
        return SerialUtilities.readBytesAsString(port, numberOfBytes, timeout, encoding);
    }

    // readLine has four arities, and each shorter one leaves its missing arguments to
    // SerialUtilities. The test calls this form on a configured but unopened port and expects an
    // IOException.
    @NoHint
    public static String readLine(String port) throws IOException {
        checkTrial();
        return SerialUtilities.readLine(port);
    }

    @NoHint
    public static String readLine(String port, int timeout) throws IOException {
        checkTrial();
        return SerialUtilities.readLine(port, timeout);
    }

    @NoHint
    public static String readLine(String port, int timeout, String encoding) throws IOException {
        checkTrial();
        return SerialUtilities.readLine(port, timeout, encoding);
    }

    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static String readLine(
        @ScriptArg("port") String port,
        @ScriptArg(value = "timeout", optional = true) int timeout,
        @ScriptArg(value = "encoding", optional = true) String encoding,
        @ScriptArg(value = "crlfRequired", optional = true) boolean crlfRequired) throws IOException {
        checkTrial();
        return SerialUtilities.readLine(port, timeout, encoding, crlfRequired);
    }

    @NoHint
    public static String readUntil(String port, char delimiter, boolean includeDelimiter) throws IOException {
        checkTrial();
        return SerialUtilities.readUntil(port, delimiter, includeDelimiter);
    }

    // Only timeout is optional here; delimiter is a single char, and includeDelimiter must be
    // given.
    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static String readUntil(
        @ScriptArg("port") String port,
        @ScriptArg("delimiter") char delimiter,
        @ScriptArg("includeDelimiter") boolean includeDelimiter,
        @ScriptArg(value = "timeout", optional = true) int timeout) throws IOException {
        checkTrial();
        return SerialUtilities.readUntil(port, delimiter, includeDelimiter, timeout);
    }

    @NoHint
    public static void write(String port, String toWrite) throws IOException {
        checkTrial();
        SerialUtilities.write(port, toWrite);
    }

    @NoHint
    public static void write(String port, String toWrite, int timeout) throws IOException {
        checkTrial();
        SerialUtilities.write(port, toWrite, timeout);
    }

    // This is the text write form, with encoding optional; writeBytes below takes raw bytes and
    // has no encoding argument.
    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static void write(
        @ScriptArg("port") String port,
        @ScriptArg("toWrite") String toWrite,
        @ScriptArg(value = "timeout", optional = true) int timeout,
        @ScriptArg(value = "encoding", optional = true) String encoding) throws IOException {
        checkTrial();
        SerialUtilities.write(port, toWrite, timeout, encoding);
    }

    @NoHint
    public static void writeBytes(String port, byte[] toWrite) throws IOException {
        checkTrial();
        SerialUtilities.writeBytes(port, toWrite);
    }

    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static void writeBytes(
        @ScriptArg("port") String port,
        @ScriptArg("toWrite") byte[] toWrite,
        @ScriptArg(value = "timeout", optional = true) int timeout) throws IOException {
        // The gate applies to writes as well, so an expired trial also blocks sending data.
        checkTrial();
        SerialUtilities.writeBytes(port, toWrite, timeout);
    }
}
