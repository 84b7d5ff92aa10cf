package com.garvozo.ignition.common.script.builtin;

import com.fazecast.jSerialComm.SerialPort;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.abc.ContextManager;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * <p>Utilities for doing simple serial work directly from Jython scripts.
 * Includes utilities to open, configure and close serial ports, and read and write
 * data directly over those ports.</p>
 */
@SystemLibrary(mountPath = "system.serial")
@SuppressWarnings({"unused", "WeakerAccess"})
public class SerialUtilities {

    public static final int BIT_RATE_110 = 110;
    public static final int BIT_RATE_150 = 150;
    public static final int BIT_RATE_300 = 300;
    public static final int BIT_RATE_600 = 600;
    public static final int BIT_RATE_1200 = 1200;
    public static final int BIT_RATE_2400 = 2400;
    public static final int BIT_RATE_4800 = 4800;
    public static final int BIT_RATE_9600 = 9600;
    public static final int BIT_RATE_19200 = 19200;
    public static final int BIT_RATE_38400 = 38400;
    public static final int BIT_RATE_57600 = 57600;
    public static final int BIT_RATE_115200 = 115200;
    public static final int BIT_RATE_230400 = 230400;
    public static final int BIT_RATE_460800 = 460800;
    public static final int BIT_RATE_921600 = 921600;

    /**
     * CTS on output, DTR on input.
     *
     * @deprecated Use {@link #FLOW_CONTROL_CTS_ENABLED} and {@link #FLOW_CONTROL_DTR_ENABLED} instead.
     */
    @Deprecated
    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static final int HANDSHAKE_CTS_DTR = 1 << 12 | 1 << 4;

    /**
     * CTS and RTS is in effect on input and output.
     *
     * @deprecated Use {@link #FLOW_CONTROL_CTS_ENABLED} and {@link #FLOW_CONTROL_RTS_ENABLED} instead.
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @Deprecated
    public static final int HANDSHAKE_CTS_RTS = 1 << 4 | 1 << 0;

    /**
     * DSR on output, DTR on input.
     *
     * @deprecated Use {@link #FLOW_CONTROL_DSR_ENABLED} and {@link #FLOW_CONTROL_DTR_ENABLED} instead.
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @Deprecated
    public static final int HANDSHAKE_DSR_DTR = 1 << 12 | 1 << 8;

    /**
     * Equivalent to {@link #HANDSHAKE_NONE}.
     *
     * @deprecated Use the FLOW_CONTROL constants instead.
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @Deprecated
    public static final int HANDSHAKE_HARD_IN = 0;

    /**
     * Equivalent to {@link #HANDSHAKE_NONE}.
     *
     * @deprecated Use the FLOW_CONTROL constants instead.
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @Deprecated
    public static final int HANDSHAKE_HARD_OUT = 0;

    /**
     * No handshake.
     *
     * @deprecated Use {@link #FLOW_CONTROL_DISABLED} instead.
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @Deprecated
    public static final int HANDSHAKE_NONE = 0;

    /**
     * XON / XOFF on input.
     *
     * @deprecated Use {@link #FLOW_CONTROL_XONXOFF_IN_ENABLED} instead.
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @Deprecated
    public static final int HANDSHAKE_SOFT_IN = 1 << 16;

    /**
     * XON / XOFF on output.
     *
     * @deprecated Use {@link #FLOW_CONTROL_XONXOFF_OUT_ENABLED} instead.
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @Deprecated
    public static final int HANDSHAKE_SOFT_OUT = 1 << 20;

    /**
     * @deprecated This field is not used.
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @Deprecated
    public static final int HANDSHAKE_SPLIT_MASK = 0;

    /**
     * XON / XOFF on input and output.
     *
     * @deprecated Use {@link #FLOW_CONTROL_XONXOFF_OUT_ENABLED} and
     * {@link #FLOW_CONTROL_XONXOFF_IN_ENABLED} instead.
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @Deprecated
    public static final int HANDSHAKE_XON_XOFF = HANDSHAKE_SOFT_IN | HANDSHAKE_SOFT_OUT;

    public static final int FLOW_CONTROL_DISABLED = SerialPort.FLOW_CONTROL_DISABLED;
    public static final int FLOW_CONTROL_RTS_ENABLED = SerialPort.FLOW_CONTROL_RTS_ENABLED;
    public static final int FLOW_CONTROL_CTS_ENABLED = SerialPort.FLOW_CONTROL_CTS_ENABLED;
    public static final int FLOW_CONTROL_DSR_ENABLED = SerialPort.FLOW_CONTROL_DSR_ENABLED;
    public static final int FLOW_CONTROL_DTR_ENABLED = SerialPort.FLOW_CONTROL_DTR_ENABLED;
    public static final int FLOW_CONTROL_XONXOFF_IN_ENABLED = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
    public static final int FLOW_CONTROL_XONXOFF_OUT_ENABLED = SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;

    public static final int DATA_BITS_5 = 5;
    public static final int DATA_BITS_6 = 6;
    public static final int DATA_BITS_7 = 7;
    public static final int DATA_BITS_8 = 8;

    public static final int PARITY_EVEN = SerialPort.EVEN_PARITY;
    public static final int PARITY_MARK = SerialPort.MARK_PARITY;
    public static final int PARITY_NONE = SerialPort.NO_PARITY;
    public static final int PARITY_ODD = SerialPort.ODD_PARITY;
    public static final int PARITY_SPACE = SerialPort.SPACE_PARITY;

    public static final int STOP_BITS_1 = SerialPort.ONE_STOP_BIT;
    public static final int STOP_BITS_2 = SerialPort.TWO_STOP_BITS;

    public static final int DEFAULT_BIT_RATE          = BIT_RATE_9600;
    public static final int DEFAULT_DATA_BITS         = DATA_BITS_8;
    public static final int DEFAULT_PARITY            = PARITY_NONE;
    public static final int DEFAULT_STOP_BITS         = STOP_BITS_1;

    /**
     * @deprecated Use {@link #DEFAULT_FLOW_CONTROL} instead.
     */
    @Deprecated
    public static final int DEFAULT_HANDSHAKE         = HANDSHAKE_NONE;

    // Zero, the same value as FLOW_CONTROL_DISABLED's deprecated counterpart HANDSHAKE_NONE.
    public static final int DEFAULT_FLOW_CONTROL      = HANDSHAKE_NONE;
    public static final boolean DEFAULT_HARDWARE_FLOW_CONTROL = false;

    // Applied as blocking timeouts when a port is opened, and used by every overload that takes no
    // timeout.
    public static final int DEFAULT_READ_TIMEOUT_MS   = 5_000;
    public static final int DEFAULT_WRITE_TIMEOUT_MS  = 5_000;

    // Both maps are keyed by port name. Compound check-then-act sequences on them also synchronize
    // on PORT_MAP itself, since the synchronized wrapper only guards single calls.
    private static final Map<String, SerialConfigurator> CONFIG_MAP = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, SerialPortWrapper> PORT_MAP = Collections.synchronizedMap(new HashMap<>());

    static {
        // Registers this class's resource bundle under its simple name, which the docBundlePrefix
        // values on the script elements refer to.
        BundleUtil.get().addBundle(
            SerialUtilities.class.getSimpleName(),
            SerialUtilities.class.getClassLoader(),
            SerialUtilities.class.getName().replace('.', '/')
        );
    }

    private SerialUtilities() {
        // Prevent instantiation;
    }

    // One configurator exists per port name, created with defaults on first use. Later configure
    // calls mutate the same instance, and openSerialPort reads it.
    private static synchronized SerialConfigurator getSerialConfigForPort(String port) {
        return CONFIG_MAP.computeIfAbsent(port, SerialConfigurator::new);
    }

    // Looks up the wrapper under the PORT_MAP monitor, then takes its lock after releasing it. A
    // concurrent close may close the port between the lookup and the lock, so the port is checked
    // again once the lock is held. A long read therefore does not block other ports. The
    // caller owns the lock and must unlock it in a finally block.
    private static SerialPortWrapper getAndLockSerialPort(String port) throws IOException {
        SerialPortWrapper wrapper;
        synchronized (PORT_MAP) {
            wrapper = PORT_MAP.get(port);
            if (wrapper == null) {
                throw new IOException(String.format("Port %s has not been opened.", port));
            }
        }
        // The PORT_MAP monitor is never taken while the wrapper lock is held, since
        // closeSerialPort holds the monitor while waiting for the wrapper lock.
        wrapper.lock.lock();
        if (!wrapper.serialPort.isOpen()) {
            wrapper.lock.unlock();
            throw new IOException(String.format("Port %s has not been opened.", port));
        }
        return wrapper;
    }

    /**
     * Configure the serial port to the specified parameters.
     *
     * @param pyArgs the parsed arguments from Python
     * @param keywords the keyword arguments from Python
     * @return the {@link SerialConfigurator} that can be used for further configuration
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    @KeywordArgs(
        names = {
            "port",
            "bitRate",
            "dataBits",
            "handshake",
            "hardwareFlowControl",
            "parity",
            "stopBits"
        },
        types = {
            String.class,
            Integer.class,
            Integer.class,
            Integer.class,
            Boolean.class,
            Integer.class,
            Integer.class
        }
    )
    public static SerialConfigurator configureSerialPort(PyObject[] pyArgs, String[] keywords) {

        // Every keyword is optional except port. Arguments left out keep whatever the configurator
        // already holds, not the defaults.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, SerialUtilities.class, "configureSerialPort");

        String port = args.getStringArg("port");
        if (port == null) {
            throw Py.JavaError(new Exception("\"port\" must be specified."));
        }

        SerialConfigurator configurator = getSerialConfigForPort(port);

        args.getIfInteger("bitRate").ifPresent(configurator::setBitRate);
        args.getIfInteger("dataBits").ifPresent(configurator::setDataBits);
        // Deprecated handshake values are stored as-is into the flow control field. For example,
        // HANDSHAKE_CTS_RTS passes through as 17.
        args.getIfInteger("handshake").ifPresent(configurator::setHandshake);
        // Stored on the configurator but not read when the port is opened.
        args.getIfBoolean("hardwareFlowControl").ifPresent(configurator::setHardwareFlowControl);
        args.getIfInteger("parity").ifPresent(configurator::setParity);
        args.getIfInteger("stopBits").ifPresent(configurator::setStopBits);

        return configurator;
    }

    @JythonElement(docBundlePrefix = "SerialUtilities")
    @KeywordArgs(
        names = {
            "port",
            "bitRate",
            "dataBits",
            "handshake",
            "hardwareFlowControl",
            "parity",
            "stopBits"
        },
        types = {
            String.class,
            Integer.class,
            Integer.class,
            Integer.class,
            Boolean.class,
            Integer.class,
            Integer.class
        }
    )
    public static PortManager port(PyObject[] pyArgs, String[] keywords) throws IOException {
        // Opens the port during construction, so a failed open throws before any context is
        // entered.
        return new PortManager(configureSerialPort(pyArgs, keywords));
    }

    /**
     * Open the given serial port at the configured parameters according to the most
     * recent call to {@link #configureSerialPort(org.python.core.PyObject[], java.lang.String[])}.
     *
     * @param port the name of the port on which to open
     * @throws IOException if the open command fails.
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static void openSerialPort(
        @ScriptArg("port") String port) throws IOException {

        // The whole open runs under the PORT_MAP monitor, so two callers can't both open the same
        // name. Opening an already open port returns without applying the current configuration
        // again.
        synchronized (PORT_MAP) {
            if (PORT_MAP.containsKey(port)) return;
            SerialPort serialPort = SerialPort.getCommPort(port);

            SerialConfigurator config = getSerialConfigForPort(port);
            // Holding the configurator's monitor gives one consistent snapshot of its fields,
            // since every setter synchronizes on the same object.
            synchronized (config) {

                serialPort.setComPortParameters(
                    config.bitRate,
                    config.dataBits,
                    config.stopBits,
                    config.parity
                );

                serialPort.setFlowControl(config.flowControl);

                serialPort.setComPortTimeouts(
                    SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING,
                    DEFAULT_READ_TIMEOUT_MS,
                    DEFAULT_WRITE_TIMEOUT_MS
                );
            }

            // Only a successfully opened port enters the map. On failure nothing is recorded, and
            // a later call may retry.
            if (serialPort.openPort()) {
                PORT_MAP.put(port, new SerialPortWrapper(port, serialPort));
            } else {
                throw new IOException("failed to open port: " + port);
            }
        }
    }

    /**
     * Close the given serial port.
     *
     * @param port the port to close
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static void closeSerialPort(
        @ScriptArg("port") String port) throws IOException {

        synchronized (PORT_MAP) {
            // The port is removed from the map before it is closed. New lookups fail with "not
            // opened" at once, while an operation already holding the lock finishes first. The
            // PORT_MAP monitor stays held while waiting, so other lookups wait too. Closing an
            // unknown or already closed port does nothing.
            SerialPortWrapper wrapper = PORT_MAP.remove(port);

            if (wrapper != null) {
                wrapper.lock.lock();
                try {
                    wrapper.serialPort.closePort();
                } finally {
                    wrapper.lock.unlock();
                }
            }
        }
    }

    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static void sendBreak(
        @ScriptArg("port") String port,
        @ScriptArg("millis") int millis) throws IOException, InterruptedException {

        // The break is held for millis while the port lock is held, so no other read or write on
        // this port runs during it.
        SerialPortWrapper wrapper = getAndLockSerialPort(port);
        try {
            wrapper.serialPort.setBreak();
            // If the sleep is interrupted, clearBreak is skipped. Only the lock is released.
            Thread.sleep(millis);
            wrapper.serialPort.clearBreak();
        } finally {
            wrapper.lock.unlock();
        }
    }

    /**
     * @see #readBytes(String, int, int)
     */
    @NoHint
    public static byte[] readBytes(
        String port,
        int numberOfBytes) throws IOException {

        return readBytes(port, numberOfBytes, DEFAULT_READ_TIMEOUT_MS);
    }

    /**
     * Read the passed integer number of bytes from the passed serial port with
     * the passed timeout.
     *
     * @param port          the port from which to read
     * @param numberOfBytes the number of bytes to read
     * @param timeout       the number of milliseconds to timeout
     * @return the bytes read
     * @throws IOException if the port has not been opened
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static byte[] readBytes(
        @ScriptArg("port") String port,
        @ScriptArg("numberOfBytes") int numberOfBytes,
        @ScriptArg(value = "timeout", optional = true) int timeout) throws IOException {

        SerialPortWrapper wrapper = getAndLockSerialPort(port);
        // The timeout set here stays on the port for later calls. Every read or write therefore
        // compares against the port's current value rather than assuming the default. The write
        // timeout is carried over unchanged.
        int configuredTimeout = wrapper.serialPort.getReadTimeout();

        try {
            if (configuredTimeout != timeout) {
                wrapper.serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, timeout, wrapper.serialPort.getWriteTimeout());
            }

            byte[] bs = new byte[numberOfBytes];
            // The array is trimmed to the number of bytes readBytes actually delivers before the
            // timeout.
            int read = wrapper.serialPort.readBytes(bs, numberOfBytes);
            if (read < 0) {
                throw new IOException("failed to read from port: " + port);
            }

            return read == numberOfBytes ? bs : Arrays.copyOf(bs, read);
        } finally {
            wrapper.lock.unlock();
        }
    }

    /**
     * @see #readBytesAsString(String, int, int, String)
     */
    @NoHint
    public static String readBytesAsString(
        String port,
        int numberOfBytes) throws IOException {

        return readBytesAsString(port, numberOfBytes, DEFAULT_READ_TIMEOUT_MS);
    }

    /**
     * @see #readBytesAsString(String, int, int, String)
     */
    @NoHint
    public static String readBytesAsString(
        @ScriptArg("port") String port,
        @ScriptArg("numberOfBytes") int numberOfBytes,
        @ScriptArg(value = "timeout", optional = true) int timeout) throws IOException {

        return readBytesAsString(port, numberOfBytes, timeout, null);
    }

    /**
     * Read the passed number of bytes and return as a String. If no encoding parameter
     * is passed, the default platform encoding will be used.
     *
     * @param port          the COM port
     * @param numberOfBytes the number of bytes to read
     * @param timeout       the number of milliseconds to wait before timeout
     * @param encoding      optional, the encoding of the data
     * @return the string identified by numberOfBytes
     * @throws IOException if the port has not been opened or the encoding is not supported
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static String readBytesAsString(
        @ScriptArg("port") String port,
        @ScriptArg("numberOfBytes") int numberOfBytes,
        @ScriptArg(value = "timeout", optional = true) int timeout,
        @ScriptArg(value = "encoding", optional = true) String encoding) throws IOException {

        // A null encoding falls back to the platform default charset. An unknown name raises an
        // unsupported-encoding IOException.
        if (encoding != null) {
            return new String(readBytes(port, numberOfBytes, timeout), encoding);
        } else {
            return new String(readBytes(port, numberOfBytes, timeout));
        }
    }

    /**
     * @see #readLine(String, int, String, boolean)
     */
    @NoHint
    public static String readLine(String port) throws IOException {
        return readLine(port, DEFAULT_READ_TIMEOUT_MS);
    }

    /**
     * @see #readLine(String, int, String, boolean)
     */
    @NoHint
    public static String readLine(
        String port,
        int timeout) throws IOException {

        // Line reads default to UTF-8, unlike readBytesAsString and write, which default to the
        // platform charset.
        return readLine(port, timeout, StandardCharsets.UTF_8.name(), false);
    }

    /**
     * Equivalent to {@link #readLine(String, int, String, boolean)} with crlfRequired == false
     *
     * @see #readLine(String, int, String, boolean)
     */
    @NoHint
    public static String readLine(
        String port,
        int timeout,
        String encoding) throws IOException {

        return readLine(port, timeout, encoding, false);
    }

    /**
     * Read a line from the given port, with the given timeout.
     *
     * @param port         the COM port
     * @param timeout      number of milliseconds to wait before timeout
     * @param encoding     the encoding of the data
     * @param crlfRequired If true, then the sequence 0x0d 0x0a (CR LF) MUST be used as the line terminator. Otherwise,
     *                     either a single 0x0d or 0x0a byte suffices as the line terminator.
     * @return the string identified by the line terminating character
     * @throws IOException if the port has not been opened or reading fails
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static String readLine(
        @ScriptArg("port") String port,
        @ScriptArg(value = "timeout", optional = true) int timeout,
        @ScriptArg(value = "encoding", optional = true) String encoding,
        @ScriptArg(value = "crlfRequired", optional = true) boolean crlfRequired) throws IOException {

        SerialPortWrapper wrapper = getAndLockSerialPort(port);
        int configuredTimeout = wrapper.serialPort.getReadTimeout();

        try {
            if (configuredTimeout != timeout) {
                wrapper.serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, timeout, wrapper.serialPort.getWriteTimeout());
            }

            InputStream is = wrapper.serialPort.getInputStream();

            return readLineFromInputStream(is, encoding, crlfRequired);

        } finally {
            wrapper.lock.unlock();
        }
    }

    /**
     * Reads bytes until a line terminator is seen and returns them without the terminator.
     */
    @NoHint
    static String readLineFromInputStream(
        InputStream is,
        String encoding,
        boolean crlfRequired) throws IOException {

        ExposedByteArrayOutputStream baos = new ExposedByteArrayOutputStream();

        int read;

        // Each byte is buffered, terminator included. The terminator is trimmed from the end after
        // the loop rather than skipped here.
        while ((read = is.read()) != -1) {
            baos.write(read);

            // Without crlfRequired, the first CR or LF ends the line. With it, a lone CR or LF is
            // kept as data and reading continues until the last two bytes are CR LF. Example:
            // "A\rB\r\n" yields "A\rB".
            if (read == 0x0d || read == 0x0a) {
                if (!crlfRequired) {
                    break;
                }

                byte[] bs = baos.getBytes();
                int size = baos.size();

                // Only the tail of the buffer is inspected, so CR LF split across many reads is
                // still found.
                if (size >= 2 && bs[size - 2] == 0x0d && bs[size - 1] == 0x0a) {
                    break;
                }
            }
        }

        // We want to minimize copying here so let's get a handle on the internal buffer
        byte[] bs = baos.getBytes();
        int size = baos.size();

        // Strips the terminator length, if one ended the line: 2 for CR LF, else 1. Example:
        // "AB\r\n" has size 4 and gives "AB"; "AB\n" has size 3 and gives "AB".
        if (crlfRequired) {
            int end = (size >= 2 && bs[size - 2] == 0x0d && bs[size - 1] == 0x0a) ? size - 2 : size;
            return new String(bs, 0, end, encoding);
        } else {
            int end = (size >= 1 && (bs[size - 1] == 0x0d || bs[size - 1] == 0x0a)) ? size - 1 : size;
            return new String(bs, 0, end, encoding);
        }
    }

    /**
     * @see #readUntil(String, char, boolean, int)
     */
    @NoHint
    public static String readUntil(
        @ScriptArg("port") String port,
        @ScriptArg("delimiter") char delimiter,
        @ScriptArg("includeDelimiter") boolean includeDelimiter) throws IOException {

        return readUntil(port, delimiter, includeDelimiter, DEFAULT_READ_TIMEOUT_MS);
    }

    /**
     * Read until the passed delimiter is encountered, optionally including
     * that character in the returned String.
     *
     * @param port             the COM port
     * @param delimiter        the delimiter
     * @param includeDelimiter whether the delimiter should be included in the returned String
     * @param timeout          number of milliseconds to wait before timeout
     * @return the characters read up to the delimiter
     * @throws IOException if the delimiter is not matched before timeout or end of stream
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static String readUntil(
        @ScriptArg("port") String port,
        @ScriptArg("delimiter") char delimiter,
        @ScriptArg("includeDelimiter") boolean includeDelimiter,
        @ScriptArg(value = "timeout", optional = true) int timeout) throws IOException {

        SerialPortWrapper wrapper = getAndLockSerialPort(port);
        int configuredTimeout = wrapper.serialPort.getReadTimeout();

        try {
            if (configuredTimeout != timeout) {
                wrapper.serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, timeout, wrapper.serialPort.getWriteTimeout());
            }

            StringBuilder sb = new StringBuilder();
            InputStream is = wrapper.serialPort.getInputStream();

            int read;
            boolean delimiterMatched = false;
            while ((read = is.read()) != -1) {
                delimiterMatched = read == delimiter;

                // The delimiter is appended only when includeDelimiter is true. All other bytes
                // are always appended.
                if (!delimiterMatched || includeDelimiter) {
                    sb.append((char) read);
                }

                if (delimiterMatched) break;
            }

            // End of stream or a timeout before the delimiter is an error. Partial data read so
            // far is discarded.
            if (!delimiterMatched) {
                throw new IOException("Delimiter not matched before timeout/EOS.");
            }

            return sb.toString();
        } finally {
            wrapper.lock.unlock();
        }
    }

    /**
     * @see #write(String, String, int, String)
     */
    @NoHint
    public static void write(
        String port,
        String toWrite) throws IOException {

        write(port, toWrite, DEFAULT_WRITE_TIMEOUT_MS);
    }

    /**
     * @see #write(String, String, int, String)
     */
    @NoHint
    public static void write(
        String port,
        String toWrite,
        int timeout) throws IOException {

        write(port, toWrite, timeout, null);
    }

    /**
     * Write the passed string to the serial port, encoded with the given encoding,
     * or the default platform encoding if none is passed.
     *
     * @param port    the COM port
     * @param toWrite the String to write
     * @param timeout number of milliseconds to wait before timeout
     * @param encoding the encoding of the string to write
     * @throws IOException if the port has not been opened or writing fails
     */
    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static void write(
        @ScriptArg("port") String port,
        @ScriptArg("toWrite") String toWrite,
        @ScriptArg(value = "timeout", optional = true) int timeout,
        @ScriptArg(value = "encoding", optional = true) String encoding) throws IOException {

        // Encodes the string before the port is looked up or locked.
        writeBytes(port, encoding == null ? toWrite.getBytes() : toWrite.getBytes(encoding), timeout);
    }

    /**
     * @see #writeBytes(String, byte[], int)
     */
    @NoHint
    public static void writeBytes(
        String port,
        byte[] toWrite) throws IOException {

        writeBytes(port, toWrite, DEFAULT_WRITE_TIMEOUT_MS);
    }

    @JythonElement(docBundlePrefix = "SerialUtilities")
    public static void writeBytes(
        @ScriptArg("port") String port,
        @ScriptArg("toWrite") byte[] toWrite,
        @ScriptArg(value = "timeout", optional = true) int timeout) throws IOException {

        SerialPortWrapper wrapper = getAndLockSerialPort(port);

        try {
            // Unlike the reads, the write timeout is compared here, and the read timeout is
            // carried over unchanged.
            int configuredTimeout = wrapper.serialPort.getWriteTimeout();

            if (configuredTimeout != timeout) {
                wrapper.serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, wrapper.serialPort.getReadTimeout(), timeout);
            }

            OutputStream os = wrapper.serialPort.getOutputStream();

            os.write(toWrite);
            // Flushes while still holding the lock, so bytes from two callers never interleave on
            // the wire.
            os.flush();
        } finally {
            wrapper.lock.unlock();
        }
    }

    // Exposes the internal buffer without copying. Callers must bound reads by size().
    private static class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
        byte[] getBytes() {
            return buf;
        }
    }

    // Opens on construction and closes on exit, so a Python "with" block owns the port for its
    // body. Exit closes even when the body raised.
    public static class PortManager extends ContextManager {
        private final transient SerialConfigurator config;

        public PortManager(SerialConfigurator config) throws IOException {
            this.config = config;
            openSerialPort(config.port);
        }

        @Override
        public PyObject __enter__() {
            synchronized (PORT_MAP) {
                // Returns the wrapper registered for this port, which scripts then call methods
                // on.
                return PORT_MAP.get(config.port);
            }
        }

        @Override
        public void __exit__(PyObject type, PyObject value, PyObject traceback) {
            try {
                closeSerialPort(config.port);
            } catch (IOException e) {
                // Rethrows as a Python-visible Java error, since __exit__ cannot declare
                // IOException.
                throw Py.JavaError(e);
            }
        }
    }

    // Setters return this for chaining and synchronize on the instance. Changes affect only ports
    // opened afterwards.
    public static class SerialConfigurator {
        private final String port;
        private int bitRate = DEFAULT_BIT_RATE;
        private int dataBits = DEFAULT_DATA_BITS;
        private int parity = DEFAULT_PARITY;
        private int stopBits = DEFAULT_STOP_BITS;
        private int flowControl = DEFAULT_FLOW_CONTROL;
        private boolean hardwareFlowControl = DEFAULT_HARDWARE_FLOW_CONTROL;

        public SerialConfigurator(String port) {
            this.port = port;
        }

        public synchronized SerialConfigurator setBitRate(int bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public synchronized SerialConfigurator setDataBits(int dataBits) {
            this.dataBits = dataBits;
            return this;
        }

        public synchronized SerialConfigurator setParity(int parity) {
            this.parity = parity;
            return this;
        }

        public synchronized SerialConfigurator setStopBits(int stopBits) {
            this.stopBits = stopBits;
            return this;
        }

        public synchronized SerialConfigurator setFlowControl(int flowControl) {
            this.flowControl = flowControl;
            return this;
        }

        /**
         * Use {@link SerialConfigurator#setFlowControl(int)} instead.
         */
        @Deprecated
        public synchronized SerialConfigurator setHandshake(int handshake) {
            // Shares the field with setFlowControl, so the last of the two calls wins.
            this.flowControl = handshake;
            return this;
        }

        public synchronized SerialConfigurator setHardwareFlowControl(boolean hardwareFlowControl) {
            this.hardwareFlowControl = hardwareFlowControl;
            return this;
        }
    }

    // Script-facing handle bound to one port name. Each method parses Python arguments, then
    // delegates to the static method of the same name, which looks the port up again by name.
    public static class SerialPortWrapper extends PyObject {
        private final String port;
        private final transient SerialPort serialPort;

        /**
         * Serializes all operations on one port. Only getAndLockSerialPort and closeSerialPort
         * acquire it.
         */
        final ReentrantLock lock = new ReentrantLock();

        SerialPortWrapper(String port, SerialPort serialPort) {
            this.port = port;
            this.serialPort = serialPort;
        }

        public byte[] readBytes(PyObject[] args, String[] keywords) throws IOException {

            PyArgParser parsedArgs = PyArgParser.parseArgs(
                args,
                keywords,
                new String[]{
                    "numberOfBytes",
                    "timeout"
                },
                new Class<?>[]{
                    Integer.class,
                    Integer.class
                },
                "readBytes"
            );

            return SerialUtilities.readBytes(
                port,
                parsedArgs.requireInteger("numberOfBytes"),
                parsedArgs.getInteger("timeout").orElse(DEFAULT_READ_TIMEOUT_MS)
            );
        }

        public String readBytesAsString(PyObject[] args, String[] keywords) throws IOException {

            PyArgParser parsedArgs = PyArgParser.parseArgs(
                args,
                keywords,
                new String[]{
                    "numberOfBytes",
                    "timeout",
                    "encoding"
                },
                new Class<?>[]{
                    Integer.class,
                    Integer.class,
                    String.class
                },
                "readBytesAsString"
            );

            return SerialUtilities.readBytesAsString(
                port,
                parsedArgs.requireInteger("numberOfBytes"),
                parsedArgs.getInteger("timeout").orElse(DEFAULT_READ_TIMEOUT_MS),
                parsedArgs.getString("encoding").orElse(null)
            );
        }

        public String readLine(PyObject[] args, String[] keywords) throws IOException {

            PyArgParser parsedArgs = PyArgParser.parseArgs(
                args,
                keywords,
                new String[]{
                    "timeout",
                    "encoding",
                    "crlfRequired"
                },
                new Class<?>[]{
                    Integer.class,
                    String.class,
                    Boolean.class
                },
                "readLine"
            );

            return SerialUtilities.readLine(
                port,
                parsedArgs.getInteger("timeout").orElse(DEFAULT_READ_TIMEOUT_MS),
                parsedArgs.getString("encoding").orElse(StandardCharsets.UTF_8.name()),
                parsedArgs.getBoolean("crlfRequired").orElse(false)
            );
        }

        public String readUntil(PyObject[] args, String[] keywords) throws IOException {

            PyArgParser parsedArgs = PyArgParser.parseArgs(
                args,
                keywords,
                new String[]{
                    "delimiter",
                    "includeDelimiter",
                    "timeout"
                },
                new Class<?>[]{
                    String.class,
                    Boolean.class,
                    Integer.class
                },
                "readUntil"
            );

            return SerialUtilities.readUntil(
                port,
                ((Character) parsedArgs.requirePyObject("delimiter").__tojava__(Character.class)),
                parsedArgs.requireBoolean("includeDelimiter"),
                parsedArgs.getInteger("timeout").orElse(DEFAULT_READ_TIMEOUT_MS)
            );
        }

        public void sendBreak(PyObject[] args, String[] keywords) throws IOException, InterruptedException {

            PyArgParser parsedArgs = PyArgParser.parseArgs(
                args,
                keywords,
                new String[]{
                    "millis"
                },
                new Class<?>[]{
                    Integer.class
                },
                "sendBreak"
            );

            SerialUtilities.sendBreak(
                port,
                parsedArgs.requireInteger("millis")
            );
        }

        public void write(PyObject[] args, String[] keywords) throws IOException {

            PyArgParser parsedArgs = PyArgParser.parseArgs(
                args,
                keywords,
                new String[]{
                    "toWrite",
                    "timeout",
                    "encoding"
                },
                new Class<?>[]{
                    String.class,
                    Integer.class,
                    String.class
                },
                "write"
            );

            SerialUtilities.write(
                port,
                parsedArgs.requireString("toWrite"),
                parsedArgs.getInteger("timeout").orElse(DEFAULT_WRITE_TIMEOUT_MS),
                parsedArgs.getString("encoding").orElse(null)
            );
        }

        public void writeBytes(PyObject[] args, String[] keywords) throws IOException {

            PyArgParser parsedArgs = PyArgParser.parseArgs(
                args,
                keywords,
                new String[]{
                    "toWrite",
                    "timeout"
                },
                new Class<?>[]{
                    Byte[].class,
                    Integer.class
                },
                "writeBytes"
            );

            SerialUtilities.writeBytes(
                port,
                (byte[]) parsedArgs.requirePyObject("toWrite").__tojava__(byte[].class),
                parsedArgs.getInteger("timeout").orElse(DEFAULT_WRITE_TIMEOUT_MS)
            );
        }
    }
}
