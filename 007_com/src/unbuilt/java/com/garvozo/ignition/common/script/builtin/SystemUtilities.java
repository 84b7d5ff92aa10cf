/*
 * Supplies the functions scripts reach under system.util: running processes, reading system
 * properties, playing sounds, looking up loggers and changing their levels, thread dumps, JSON
 * encoding and decoding, translation, session info, messaging, request/response calls and gateway
 * status checks. Most entry points parse Python positional and keyword arguments, check the
 * required values, and then pass them to protected abstract hooks that a concrete subclass
 * implements. JSON decoding walks org.json values recursively into Jython objects and turns
 * dictionaries shaped like a table into datasets. RequestImpl is a Request handle whose monitor
 * coordinates completion, blocked waiters, timeouts and one-shot Python callbacks. The static
 * initialiser registers the resource bundle and builds the trust-all SSL context that
 * getGatewayStatus depends on.
 */
package com.garvozo.ignition.common.script.builtin;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.script.message.Request;
import com.garvozo.ignition.common.script.message.RequestWatcher;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ThreadDumpUtil;
import com.garvozo.ignition.common.util.TrustAllX509ExtendedTrustManager;

import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ThreadInfo;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyDictionary;
import org.python.core.PyFloat;
import org.python.core.PyFunction;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is abstract. Instance entry points such as invokeAsynchronous, translate, sendMessage
 * and sendRequest call abstract hooks, so they need a concrete subclass. The static functions work
 * without an instance.
 */
@PythonBuiltinLib(mountPath = "system.util", scope = "A")
public abstract class SystemUtilities {
    /**
     * Timeout in milliseconds for sendRequest when timeoutSec is absent, which is 30 seconds.
     */
    protected static final int DEFAULT_REQUEST_TIMEOUT = 30_000;
    /**
     * The logger name is the scope prefix followed by ".scripting.SystemUtilities", so each
     * application scope logs under its own name.
     */
    protected static final LoggerEx LOG =
        LoggerEx.newBuilder().build(String.format("%s.scripting.SystemUtilities", ApplicationScope.getScopePrefix()));
    /**
     * A separate logger for the messaging and request lifecycle: creation, timeout, completion and
     * handler dispatch. It uses the same scope prefix.
     */
    protected static final Logger MSGLOG =
        LoggerFactory.getLogger(String.format("%s.scripting.Message", ApplicationScope.getScopePrefix()));
    /**
     * Shared counter for RequestImpl ids. Because incrementAndGet is used, the first id is 1 and
     * ids stay unique across threads.
     */
    protected static final AtomicLong MSGID_GENERATOR = new AtomicLong();
    /**
     * An SSL context whose trust manager accepts any certificate. Only getGatewayStatus uses it,
     * and only when bypassCertValidation is true.
     */
    private static final SSLContext NO_TRUST_SSL_CONTEXT;

    static {
        // Registers the resource bundle under the simple class name, loaded through this class
        // loader from the class name with dots turned into slashes. The simple name matches the
        // docBundlePrefix given on each script function below.
        BundleUtil.get().addBundle(
            SystemUtilities.class.getSimpleName(),
            SystemUtilities.class.getClassLoader(),
            SystemUtilities.class.getName().replace('.', '/')
        );

        try {
            NO_TRUST_SSL_CONTEXT = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException impossible) {
            // thrown only if given protocol not available. this protocol is required by spec so can't happen but
            // convert to unchecked exception for convenience
            throw new IllegalStateException(impossible);
        }
        try {
            // Null key managers and a null SecureRandom make JSSE fall back to its defaults, so
            // only the trust side is replaced.
            NO_TRUST_SSL_CONTEXT.init(null, new TrustManager[]{new TrustAllX509ExtendedTrustManager()}, null);
        } catch (KeyManagementException e) {
            // no ExtendedKeyManager instances used, so this can't happen, convert to unchecked for convenience
            throw new IllegalStateException(e);
        }
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static void execute(@ScriptArg("commands") String[] commands) throws IOException {
        // Starts the program named by the first array element and passes the remaining elements as
        // its arguments, without a shell. The returned Process is discarded, so this call neither
        // waits for the process nor reads its output.
        Runtime.getRuntime().exec(commands);
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static String getProperty(@ScriptArg("propertyName") String name) {
        // Returns null when the property is unset. A null name makes System.getProperty throw
        // NullPointerException.
        return System.getProperty(name);
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static void playSoundClip(@ScriptArg("wavFile") String wavFile) throws IOException {
        // Uses a volume of 1.0, which becomes 0 dB of gain in the byte overload, and wait set to
        // true, so the script blocks until playback stops.
        playSoundClip(wavFile, 1.0, true);
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public String threadDump() throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // Passes _getCpuUsageString as the per-thread CPU callback; in this class it gives null
        // for every thread. The dump is rendered as indented JSON.
        return gson.toJson(ThreadDumpUtil.threadDump(this::_getCpuUsageString));
    }

    @NoHint
    protected Double _getCpuUsageString(ThreadInfo threadInfo) {
        // no CPU usage available here; subclasses may supply it
        return null;
    }

    /**
     * Finds the logback logger whose name ends with loggerName and sets its level. Every failure
     * inside the try, including the NameErrors raised there, is caught below and rethrown as a
     * ValueError.
     */
    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static void setLoggingLevel(@ScriptArg("loggerName") String loggerName,
                                       @ScriptArg("loggerLevel") String loggerLevel) throws IOException {

        // The accepted level names, checked after upper-casing, so 'debug' and 'Debug' both pass.
        // FATAL is accepted here and mapped to ERROR further down.
        List<String> logLevels = new ArrayList<>(
            Arrays.asList(
                "DEBUG",
                "INFO",
                "WARN",
                "ERROR",
                "FATAL",
                "OFF",
                "TRACE"));

        // the LoggerContext tells us all about our logging configuration
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        // And get a list of all the loggers
        List<ch.qos.logback.classic.Logger> loggers = lc.getLoggerList();

        // Make an empty list of logger names
        List<String> loggerNames = new ArrayList<>(0);

        // Populate the list with logger names
        for (ch.qos.logback.classic.Logger logger : loggers) {
            loggerNames.add(logger.getName());
        }
        try {
            // found counts every match so that both the no-match case and the ambiguous case can
            // be reported. matchedName keeps the last match and is used only when exactly one name
            // matched.
            int found = 0;
            String matchedName = null;
            for (String name : loggerNames) {
                // Matching is by suffix, not by exact name. For example, 'Foo' matches both
                // 'a.Foo' and 'a.BarFoo', which gives found == 2 and the 'Multiple loggers' error.
                // A null or empty loggerName matches nothing, so found stays 0.
                if (!TypeUtilities.isNullOrEmpty(loggerName) && name.endsWith(loggerName)) {
                    found++;
                    matchedName = name;
                }
            }
            if (found == 0) {
                throw Py.NameError("The Logger " + loggerName + " could not be found.\n");
            } else if (found > 1) {
                throw Py.NameError("Multiple loggers named \"" + loggerName + "\" found.\n");
            }

            // A null loggerLevel throws NullPointerException here, and the catch below turns it
            // into a ValueError like every other failure.
            if (!logLevels.contains(loggerLevel.toUpperCase())) {
                throw Py.NameError(
                    "Unable to change Logger level. Level \"" + loggerLevel + "\" is invalid.");
            }

            // The lookup uses the single suffix-matched name found above. Logback's
            // getLogger creates the logger if no logger with that exact name exists.
            ch.qos.logback.classic.Logger logger = lc.getLogger(matchedName);
            if (logger != null) {
                // Level.toLevel is case-insensitive. The list check above already limits its input
                // to known names.
                // Logback has no FATAL level, so FATAL maps to ERROR.
                logger.setLevel("FATAL".equalsIgnoreCase(loggerLevel) ? Level.ERROR : Level.toLevel(loggerLevel));
            }
        } catch (Exception e) {
            // Callers therefore see a ValueError for an unknown logger, an ambiguous name and a
            // bad level alike. The message carries the caught exception's toString.
            throw Py.ValueError("Unable to change logger level:  " + e.toString());
        }
    }

    /**
     * Treats wavFile first as a local path and, if no such file exists, as a URL. The bytes it
     * reads are then played by the byte-array overload.
     */
    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static void playSoundClip(@ScriptArg("wavFile") String wavFile,
                                     @ScriptArg(value = "volume", optional = true) double volume,
                                     @ScriptArg(value = "wait", optional = true) boolean wait) throws IOException {
        byte[] bytes;

        // First try a file
        File file = new File(wavFile);
        // A path that exists is always read as a file, even when the same text would also parse as
        // a URL.
        if (file.exists()) {
            bytes = FileUtils.readFileToByteArray(file);
        } else {
            try {
                // If this doesn't throw a malformed url exception, try to read it from wherever it points.
                URL url = new URL(wavFile);
                // Any scheme java.net.URL understands can be read here. An IOException while
                // connecting or reading reaches the caller unchanged; only a MalformedURLException
                // becomes a ValueError.
                URLConnection con = url.openConnection();
                InputStream is = con.getInputStream();
                bytes = IOUtils.toByteArray(is);
                IOUtils.closeQuietly(is);
            } catch (MalformedURLException ex) {
                // Wasn't a file, or a URL
                throw Py.ValueError("Unable to open file/url: " + wavFile);
            }
        }
        playSoundClip(bytes, volume, wait);
    }

    @NoHint
    public static void playSoundClip(@ScriptArg("wavBytes") byte[] soundData) throws IOException {
        // Uses the same values as the path overload: full volume and playback that blocks until
        // done.
        playSoundClip(soundData, 1.0, true);
    }

    /**
     * Decodes the bytes with AudioSystem into a Clip, sets the master gain from volume, starts
     * playback and, when wait is true, blocks until the clip reports STOP. Null or empty input
     * raises a ValueError. A LineUnavailableException becomes a RuntimeError. Any other failure,
     * such as an unsupported format, a missing gain control or an interruption, becomes a Java
     * error.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static void playSoundClip(
        @ScriptArg("wavBytes") byte[] soundData,
        @ScriptArg(value = "volume", optional = true) double volume,
        @ScriptArg(value = "wait", optional = true) boolean wait) throws IOException {

        if (soundData != null && soundData.length > 0) {
            // the case when sound data is neither null nor empty
            try {
                AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(soundData));
                AudioFormat format = stream.getFormat();
                // The buffer size requested for the line is the frame count times the bytes per
                // frame. For example, 44100 frames of 4 bytes each give 176400 bytes.
                DataLine.Info info = new DataLine.Info(Clip.class, stream.getFormat(),
                    ((int) stream.getFrameLength() * format.getFrameSize()));
                Clip clip = (Clip) AudioSystem.getLine(info);
                clip.open(stream);

                // Set the volume
                FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                // Calculate gain with formula: (20 * Math.log(newLevel) / Math.log(10.0));
                float dB = (float) (Math.log(volume) / Math.log(10.0) * 20.0);
                // The gain in decibels is 20·log10(volume): 1.0 gives 0 dB, 0.5 gives about -6.02
                // dB and 0.1 gives -20 dB. A volume of 0 gives negative infinity, which Math.max
                // raises to the control's minimum, the quietest setting.
                gainControl.setValue(Math.max(dB, gainControl.getMinimum()));

                // custom LineListener to block the thread and unblock it at the end of playback
                boolean[] done = new boolean[]{false};
                // done is a one-element array so the listener lambda can set it. Both the flag and
                // the notify are guarded by lock, so the waiting thread cannot miss the signal
                // between its check and its wait.
                Object lock = new Object();

                clip.addLineListener(event -> {
                    // STOP arrives when playback ends or the clip is stopped. Closing the clip
                    // here frees the line whether or not the caller waited.
                    if (event.getType() == LineEvent.Type.STOP) {
                        // closing the stream
                        ((Clip) event.getSource()).close();

                        // thread is notified that playback is finished
                        synchronized (lock) {
                            done[0] = true;
                            lock.notify();
                        }
                    }
                });
                // Rewinds to the first frame so playback starts from the beginning of the data.
                clip.setFramePosition(0);
                clip.start(); // playing the clip

                // block if wait == true
                synchronized (lock) {
                    // Waits in 50 ms slices and rechecks done, so the end of playback is noticed
                    // within 50 ms even if a notify is missed. When wait is false the loop is
                    // skipped and the method returns as soon as playback starts.
                    while (wait && !done[0]) {
                        lock.wait(50);
                    }
                }
            } catch (LineUnavailableException e) {
                // Raised when the clip line cannot be obtained or opened, for example when no
                // audio output is available.
                throw Py.RuntimeError("Audio playback capability not available.");
            } catch (Exception e) {
                throw Py.JavaError(e);
            }
        } else {
            throw Py.ValueError("Sound bytes cannot be None or empty");
        }
    }

    /**
     * Flattens the optional args sequence and kwargs mapping into one argument array plus an array
     * of keyword names, in Jython's call layout. It then hands function, these arrays and the
     * optional description to _invokeAsyncImpl and returns the Thread that it gives back.
     */
    @KeywordArgs(
        names = {"function", "args", "kwargs", "description"},
        types = {PyFunction.class, Iterable.class, Map.class, String.class}
    )
    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public final Thread invokeAsynchronous(PyObject[] args, String[] keywords) {
        // Replicate the scriptArg annotation behavior of the other args
        PyArgParser asyncArgs = PyArgParser.parseArgs(
            args,
            keywords,
            new String[]{"function", "args", "kwargs", "description"},
            new Class<?>[]{PyObject.class, PyObject.class, PyObject.class, String.class},
            "invokeAsynchronous"
        );

        // A kwargs value that is not a mapping is dropped rather than rejected. Each entry becomes
        // a pair of (value, key name).
        Stream<Pair<PyObject, String>> kwargs = asyncArgs.getPyObject("kwargs")
            .filter(PyObject::isMappingType)
            .stream()
            .flatMap(PyUtilities::streamEntries)
            .map(entry -> Pair.of(entry.getValue(), entry.getKey().asString()));

        // An args value that is not a sequence is likewise dropped. Positional values get a null
        // key so they can be told apart from keyword values below.
        Stream<Pair<PyObject, String>> arguments = asyncArgs.getPyObject("args")
            .filter(PyUtilities::isSequence)
            .stream()
            .flatMap(PyUtilities::stream)
            .map(pyObject -> Pair.of(pyObject, null));

        // Positional values come first and keyword values last, the order Jython uses when the
        // keyword names label the trailing arguments. For example, args (1, 2) with kwargs {'x':
        // 3} give pyArgs [1, 2, 3] and keys ['x'].
        List<Pair<PyObject, String>> collected = Stream.concat(arguments, kwargs)
            .collect(Collectors.toList());

        PyObject[] pyArgs = collected.stream().map(Pair::getLeft).toArray(PyObject[]::new);
        String[] keys = collected.stream().map(Pair::getRight).filter(Objects::nonNull).toArray(String[]::new);

        // function is mandatory, so requirePyObject is used for it. description falls back to null
        // when it is absent.
        return _invokeAsyncImpl(
            asyncArgs.requirePyObject("function"),
            pyArgs,
            keys,
            asyncArgs.getString("description").orElse(null)
        );
    }

    /**
     * Hook that performs the asynchronous call. It receives the arguments already in the
     * positional-then-keyword layout built above.
     */
    protected abstract Thread _invokeAsyncImpl(PyObject function, PyObject[] args, String[] keys, @Nullable String description);

    @NoHint
    public static Logger logger(String loggerName) {
        // Returns a plain SLF4J logger, unlike getLogger, which returns the LoggerEx wrapper from
        // LogUtil.
        return LoggerFactory.getLogger(loggerName);
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static LoggerEx getLogger(@ScriptArg("name") String name) {
        return LogUtil.getLogger(name);
    }

    /**
     * Chooses an encoding from the object's exact class and falls back to TypeUtilities.pyToGson
     * for anything not covered. A Java null encodes as the text null.
     */
    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static String jsonEncode(@ScriptArg("pyObj") PyObject pyObj) throws JSONException {
        if (pyObj == null) {
            return "null";
        } else if (pyObj.getClass() == PyLong.class) {
            // toString messes up the formatting on numbers being stored in a long
            // used this solution to get rid of the L from the value.
            return ((PyLong) pyObj).getValue().toString();
        } else if (pyObj.getClass() == PyInteger.class || pyObj.getClass() == PyFloat.class) {
            // The exact-class tests matter here. Jython's PyBoolean extends PyInteger, so True
            // skips this branch and reaches its own, becoming true instead of its Python text.
            return pyObj.toString();
        } else if (pyObj instanceof PyString) {
            // Any PyString, including its subclasses, is quoted and escaped by org.json. For
            // example, a"b becomes "a\"b".
            return JSONObject.valueToString(pyObj.toString());
        } else if (pyObj.getClass() == PyBoolean.class) {
            return JSONObject.valueToString(((PyBoolean) pyObj).getBooleanValue());
        } else if (pyObj instanceof Map || pyObj instanceof Collection) {
            // Containers that are also Java Maps or Collections are serialised by org.json's own
            // walk over their elements.
            return JSONObject.valueToString(pyObj);
        } else {
            // Everything else goes through the Gson tree built by TypeUtilities.
            return TypeUtilities.pyToGson(pyObj).toString();
        }
    }

    @NoHint
    public static String jsonEncode(DatasetUtilities.PyDataSet dataSet) throws JSONException {
        if (dataSet == null) {
            return "null";
        } else {
            return JSONObject.valueToString(DatasetUtilities.toJSONObject(dataSet.getUnderlyingDataset()));
        }
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static String jsonEncode(@ScriptArg("pyObj") PyObject pyObj,
                                    @ScriptArg("indentFactor") int indentFactor) throws JSONException {
        // Pretty printing works by parsing the compact text again. Only values whose class is
        // exactly dict, list or tuple are re-parsed; anything else, including subclasses of those
        // three, comes back compact and indentFactor is ignored.
        String encoded = jsonEncode(pyObj);
        // need to make sure there's only pretty printing on dictionaries, lists or tuples
        // and they're converted to JSONObjects or JSONArrays to get access to the pretty printing
        if (pyObj != null && (pyObj.getClass() == PyDictionary.class ||
            pyObj.getClass() == PyList.class ||
            pyObj.getClass() == PyTuple.class)
        ) {
            // this is slightly inefficient, but the objects can still turn into JSONObjects and
            // be output pretty prettily
            if (pyObj.getClass() == PyDictionary.class) {
                // indentFactor is the number of spaces per nesting level. For example, 2 puts each
                // key on its own line, indented two spaces deeper per level.
                return new JSONObject(encoded).toString(indentFactor);
            }
            // Lists and tuples both end up as JSON arrays.
            return new JSONArray(encoded).toString(indentFactor);
        } else {
            return encoded;
        }
    }

    /**
     * Parses the whole dataset JSON again to indent it, whatever its contents.
     */
    @NoHint
    public static String jsonEncode(DatasetUtilities.PyDataSet dataSet, int indentFactor) throws JSONException {
        // dataset is too complicated to consider prettying the output
        return new JSONObject(jsonEncode(dataSet)).toString(indentFactor);
    }

    /**
     * Chooses how to parse from the first non-blank character: objects and arrays are parsed
     * whole, a quoted value by a tokenizer, and anything else as a bare scalar. Null, empty or
     * blank input gives None.
     */
    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static PyObject jsonDecode(@ScriptArg("jsonString") String jsonString) throws JSONException {
        if (jsonString == null || jsonString.isEmpty()) {
            return Py.None;
        }
        final String trimmed = jsonString.trim();
        if (trimmed.isEmpty()) {
            return Py.None;
        }
        // The untrimmed text is passed on; org.json's tokenizer skips leading whitespace by
        // itself.
        if (trimmed.charAt(0) == '{') {
            JSONObject jsObject = new JSONObject(jsonString);
            return decodeJsonObject(jsObject);
        } else if (trimmed.charAt(0) == '[') {
            JSONArray jsArray = new JSONArray(jsonString);
            return decodeJsonArray(jsArray);
        } else if (trimmed.charAt(0) == '"') {
            // nextValue reads one quoted string and stops at its closing quote. For example, the
            // text "hi" yields the Python string hi.
            return decodeJson(new JSONTokener(trimmed).nextValue());
        } else {
            // scalar values (strings, numbers, booleans, null)
            return decodeJson(JSONObject.stringToValue(jsonString));
        }
    }

    /**
     * Maps one org.json value to a Jython object, recursing through decodeJsonObject and
     * decodeJsonArray for containers. Values of any other type fall through to a string built from
     * their toString.
     */
    private static PyObject decodeJson(Object o) throws JSONException {
        // JSONObject.NULL is org.json's marker for a JSON null; it decodes to None, as a Java null
        // does.
        if (o == null || o == JSONObject.NULL) {
            return Py.None;
        }
        if (o instanceof JSONObject) {
            JSONObject jsObject = (JSONObject) o;
            return decodeJsonObject(jsObject);
        }
        if (o instanceof JSONArray) {
            JSONArray jsArray = (JSONArray) o;
            return decodeJsonArray(jsArray);
        }
        if (o instanceof Number) {
            // Only Float and Double become PyFloat. Every other Number is read through longValue.
            if (o instanceof Float || o instanceof Double) {
                return new PyFloat(((Number) o).doubleValue());
            } else {
                long longValue = ((Number) o).longValue();
                // For example, 42 fits in an int and becomes a PyInteger, while 3000000000 exceeds
                // 2147483647 and becomes a PyLong.
                if (longValue <= Integer.MAX_VALUE && longValue >= Integer.MIN_VALUE) { // an Integer
                    return new PyInteger((int) longValue);
                } else {  // Long
                    return new PyLong(longValue);
                }
            }
        }
        if (o instanceof Boolean) {
            return new PyBoolean((boolean) o);
        }
        return Py.newStringOrUnicode(o.toString());
    }

    private static PyObject decodeJsonArray(JSONArray jsArray) throws JSONException {
        PyList list = new PyList();

        for (int i = 0; i < jsArray.length(); i++) {
            // JSON null elements arrive as JSONObject.NULL and decode to None, so the list keeps
            // one entry per array slot.
            Object element = jsArray.opt(i);
            list.add(decodeJson(element));
        }
        return list;
    }

    /**
     * Builds a dictionary from every key and decoded value. If the result has the dataset shape,
     * the dictionary is returned as a PyDataSet instead.
     */
    private static PyObject decodeJsonObject(JSONObject jsObject) throws JSONException {
        PyDictionary dictionary = new PyDictionary();
        // Key order follows JSONObject's own iteration order, which need not match the order in
        // the source text.
        Iterator<?> iterator = jsObject.keys();
        while (iterator.hasNext()) {
            String key = (iterator.next()).toString();
            Object value = jsObject.get(key);
            dictionary.put(key, decodeJson(value));
        }
        //detect all dictionaries that represent Dataset objects and transform them into a PyDataset instance
        if (isDatasetMapping(dictionary)) {
            // Any failure while building the dataset, such as an unknown column class, leaves the
            // decoded dictionary as the result.
            try {
                Dataset data = convertDictToDataset(dictionary);
                return Py.java2py(DatasetUtilities.toPyDataSet(data));
            } catch (Exception e) {
                // could not be turned into a dataset; keep the plain dictionary
                return dictionary;
            }
        }
        return dictionary;
    }

    /**
     * Returns true only when the mapping has exactly the two keys 'columns' and 'rows'; columns is
     * a list of dicts that each hold exactly 'name' and 'type'; and rows is a list of lists that
     * are each as long as columns. For example, {'columns': [{'name': 'a', 'type':
     * 'java.lang.Integer'}], 'rows': [[1], [2]]} passes, while an extra key or a row [1, 2] fails.
     */
    private static boolean isDatasetMapping(PyDictionary dict) {
        // first just check if it's got the definition of a single table dataset
        // a more thorough check needs to take place to make sure the 'columns' contains
        // the right thing and that the 'rows' aren't ragged.
        boolean definesColsAndRows = dict.size() == 2 && dict.containsKey("columns") && dict.containsKey("rows");
        //fast fail if we don't have what we need just at first glance
        if (!definesColsAndRows) return false;

        // check if 'columns' is a list
        Object cols = dict.get("columns");
        if (cols instanceof PyList) {
            // go through all of the elements and make sure it looks like {"name","type"}
            for (Object colDef : (PyList) cols) {

                if (colDef instanceof PyDictionary) {
                    PyDictionary colDict = (PyDictionary) colDef;
                    // Exactly two keys are allowed, so a column dict with any extra key rules out
                    // the whole mapping.
                    boolean definesColNamesAndTypes = colDict.size() == 2
                        && colDict.containsKey("name") && colDict.containsKey("type");
                    // Fail fast for any columns that do not have all the correct keys
                    if (!definesColNamesAndTypes) return false;
                } else {
                    //fail fast if any of the items in the columns aren't dictionaries
                    return false;
                }
            }

            Object rows = dict.get("rows");
            if (rows instanceof PyList) {
                for (Object rowDef : (PyList) rows) {
                    if (rowDef instanceof PyList) {
                        // Rows are compared only by length. Cell values are not checked against
                        // the column types here.
                        boolean rowDataMatchesColDef = ((PyList) rowDef).size() == ((PyList) cols).size();
                        // Fail Fast if any of the rows don't match the column definition
                        if (!rowDataMatchesColDef) return false;
                    } else {
                        return false;
                    }
                }
                // This is also reached when both lists are empty, which leads to a dataset with no
                // columns and no rows.
                return true;
            } else {
                //rows aren't a list
                return false;
            }
        } else {
            //columns aren't a list
            return false;
        }
    }

    /**
     * Expects a mapping already accepted by isDatasetMapping. It builds an empty dataset from the
     * column names and classes, then appends each row in order.
     */
    private static Dataset convertDictToDataset(PyDictionary dict) throws ClassNotFoundException {
        // the dict.get methods return objects, so the casting is necessary
        PyList colDefs = (PyList) dict.get("columns");

        // construct the arrays needed to actually build a dataset.
        String[] colNames = new String[colDefs.size()];
        Class<?>[] colTypes = new Class[colDefs.size()];

        for (int c = 0; c < colDefs.size(); c++) {

            colNames[c] = TypeUtilities.toString(((PyDictionary) colDefs.get(c)).get("name"));

            // the column type is given as a fully qualified class name
            String className = (String) ((PyDictionary) colDefs.get(c)).get("type");
            // For example, 'java.lang.String' resolves to String.class. An unknown name throws
            // ClassNotFoundException, which decodeJsonObject catches so the plain dictionary is
            // kept.
            colTypes[c] = Class.forName(className);
        }

        Dataset data = DatasetBuilder.newBuilder()
            .colNames(colNames)
            .colTypes(colTypes)
            .build();

        for (Object row : (PyList) dict.get("rows")) {
            // invoke the static helper method on the class to create the row instead of using a builder.
            // it'll return a concrete Dataset that we can reassign
            data = DatasetUtilities.addRow(data, (PyList) row);
        }

        return data;
    }

    /**
     * Argument errors from parseTranslateArguments reach the script as they are, because they are
     * raised before the try. Any failure inside translateImpl becomes a ValueError that carries
     * only the exception's message.
     */
    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    @KeywordArgs(
        names = {"term", "locale", "strict"},
        types = {String.class, String.class, Boolean.class}
    )
    public String translate(PyObject[] args, String[] kwargs) {
        // extract the needed python objects within the args and
        // kwargs for the term, the locale, and the strict boolean
        Triple<String, String, Boolean> arguments = parseTranslateArguments(args, kwargs);

        try {
            return translateImpl(arguments.getLeft(), arguments.getMiddle(), arguments.getRight());
        } catch (Exception e) {
            throw Py.ValueError(e.getMessage());
        }
    }

    /**
     * Hook that performs the lookup. term is never null here, while locale may be null when the
     * caller gave none.
     */
    @Nullable
    protected abstract String translateImpl(@Nonnull String term, @Nullable String locale, boolean strict) throws Exception;

    @NoHint
    public static Triple<String, String, Boolean> parseTranslateArguments(
        PyObject[] args,
        String[] kwargs
    ) {
        // All three names are declared as Object, so the type checks happen below, each with its
        // own error message.
        var argMap = PyArgumentMap.interpretPyArgs(
            args,
            kwargs,
            new String[]{"term", "locale", "strict"},
            new Class[]{Object.class, Object.class, Object.class}
        );

        // Tells an absent term apart from one of the wrong type. For example, translate(5) fails
        // with the 'must be a string' message instead of 'missing'.
        if (!argMap.containsKey("term")) {
            throw Py.ValueError("Call to system.util.translate missing required argument 'term'");
        }

        // term is required
        String term = argMap.getIfString("term")
            .orElseThrow(() -> Py.ValueError("'term' argument to system.util.translate must be a string"));

        // locale is optional, but it must be coercible to a string if specified
        var optLocale = argMap.getIfString("locale");
        // An absent locale becomes null, but a locale given as a non-string, such as 5, is
        // rejected.
        if (argMap.containsKey("locale") && optLocale.isEmpty()) {
            throw Py.ValueError("'locale' argument to system.util.translate must be a string");
        }
        String locale = optLocale.orElse(null);

        // strict is optional, but it must be coercible to a boolean if specified
        boolean strict;
        try {
            // strict is false when it is not given.
            strict = argMap.getBooleanArg("strict", false);
        } catch (Exception ignored) {
            throw Py.ValueError("'strict' argument to system.util.translate cannot be coerced to a boolean");
        }

        return Triple.of(term, locale, strict);
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public void modifyTranslation(
        @ScriptArg("term") String term,
        @ScriptArg("translation") String translation,
        @ScriptArg(value = "locale", optional = true) String locale
    ) {
        // isBlank treats null, empty and whitespace-only text alike, so a term of '   ' is
        // rejected. locale is passed through unchecked and may be null.
        if (StringUtils.isBlank(term)) {
            throw Py.ValueError("'term' argument to system.util.modifyTranslation is required.");
        }

        if (StringUtils.isBlank(translation)) {
            throw Py.ValueError("'translation' argument to system.util.modifyTranslation is required.");
        }

        modifyTranslationImpl(term, translation, locale);
    }

    protected abstract void modifyTranslationImpl(@Nonnull String term, @Nonnull String translation, @Nullable String locale);


    @NoHint
    public DatasetUtilities.PyDataSet getSessionInfo() {
        //default is to return everything into a table
        return _getSessionInfo(null, null);
    }

    @SuppressWarnings("unused")
    @NoHint
    public DatasetUtilities.PyDataSet getSessionInfo(String unameFilter) {
        // Filters by user name only; a null project filter is passed on.
        return _getSessionInfo(unameFilter, null);
    }

    @NoHint
    public DatasetUtilities.PyDataSet getSessionInfo(
        @ScriptArg(value = "usernameFilter", optional = true) String unameFilter,
        @ScriptArg(value = "projectFilter", optional = true) String projectFilter
    ) {
        return _getSessionInfo(unameFilter, projectFilter);
    }

    /**
     * Both filters are optional. A filter the caller leaves out is read as null and passed to
     * _getSessionInfo.
     */
    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    @KeywordArgs(
        names = {"usernameFilter", "projectFilter"},
        types = {String.class, String.class}
    )
    public DatasetUtilities.PyDataSet getSessionInfo(PyObject[] values, String[] keywords) {
        // extract any optional arguments
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, SystemUtilities.class, "getSessionInfo");

        String usernameFilter = args.getStringArg("usernameFilter");
        String projectFilter = args.getStringArg("projectFilter");
        return _getSessionInfo(usernameFilter, projectFilter);
    }

    @NoHint
    public abstract DatasetUtilities.PyDataSet _getSessionInfo(String usernameFilter, String projectFilter);


    /**
     * Collects project and messageHandler (both required), an optional payload dict and optional
     * filters, then calls sendMessageInternal. A filter is put into the Properties only when the
     * caller supplied it, so an absent filter has no key at all.
     */
    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    @KeywordArgs(
        names = {"project", "messageHandler", "payload", "scope", "clientSessionId", "user", "hasRole",
            "hostName", "remoteServers"},
        types = {String.class, String.class, PyDictionary.class, String.class, String.class,
            String.class, String.class, String.class, List.class}
    )
    public List<String> sendMessage(PyObject[] values, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, SystemUtilities.class, "sendMessage");

        String project = args.getStringArg("project");
        if (project == null) {
            throw Py.ValueError("Missing required argument project");
        }
        String messageHandler = args.getStringArg("messageHandler");
        if (messageHandler == null) {
            throw Py.ValueError("Missing required argument messageHandler");
        }
        // An absent payload is replaced with an empty dictionary, so the handler always receives
        // one.
        PyDictionary payload = (PyDictionary) args.getArg("payload");
        if (payload == null) {
            payload = new PyDictionary();
        }
        Properties filterParams = new Properties();

        // arg name stuff falls into the filter category
        String scope = args.getStringArg("scope");
        String clientSessionId = args.getStringArg("clientSessionId");

        String user = args.getStringArg("user");
        String hasRole = args.getStringArg("hasRole");
        String hostName = args.getStringArg("hostName");
        List<String> remoteServers = (List<String>) args.getArg("remoteServers");

        if (scope != null) {
            filterParams.setProperty("scope", scope);
        }

        if (clientSessionId != null) {
            filterParams.setProperty("clientSessionId", clientSessionId);
        }

        if (user != null) {
            filterParams.setProperty("user", user);
        }

        if (hasRole != null) {
            filterParams.setProperty("hasRole", hasRole);
        }

        if (hostName != null) {
            filterParams.setProperty("hostName", hostName);
        }

        if (remoteServers != null) {
            //Convert the given list to a comma-separated string
            StringBuilder buffer = new StringBuilder();
            // Each name is followed by a comma, trailing one included. For example, ['gw1', 'gw2']
            // becomes 'gw1,gw2,' and an empty list becomes an empty string.
            for (String server : remoteServers) {
                buffer.append(server);
                buffer.append(",");
            }
            filterParams.setProperty("remoteServers", buffer.toString());
        }

        return sendMessageInternal(project, messageHandler, payload, filterParams);
    }

    /**
     * Hook that delivers the message. It returns a list of strings, which sendMessage passes
     * straight back to the script.
     */
    @NoHint
    public abstract List<String> sendMessageInternal(String project, String messageHandler, PyDictionary payload, Properties filterParams) throws Exception;


    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    @KeywordArgs(
        names = {"project", "messageHandler", "payload", "remoteServer", "timeoutSec"},
        types = {String.class, String.class, PyDictionary.class, String.class, Integer.class}
    )
    public Object sendRequest(PyObject[] values, String[] keywords) throws Exception {
        // Runs the same path as sendRequestAsync but without handlers, then blocks in get() and
        // rethrows any error the request recorded.
        return sendRequestInternal(values, keywords, false).get();
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    @KeywordArgs(
        names = {"project", "messageHandler", "payload", "remoteServer", "timeoutSec", "onSuccess", "onError"},
        types = {String.class, String.class, PyDictionary.class, String.class, Integer.class, PyFunction.class, PyFunction.class}
    )
    public Request sendRequestAsync(PyObject[] values, String[] keywords) throws Exception {
        // Returns the handle at once. The caller may attach more handlers or block on it later.
        return sendRequestInternal(values, keywords, true);
    }

    /**
     * Both entry points are parsed against the sendRequestAsync argument spec, so the accepted
     * names are those listed for sendRequestAsync.
     */
    protected Request sendRequestInternal(PyObject[] values, String[] keywords, boolean async) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, SystemUtilities.class, "sendRequestAsync");
        Integer timeout;

        String project = args.getStringArg("project");
        if (project == null) {
            throw Py.ValueError("Missing required argument project");
        }
        String messageHandler = args.getStringArg("messageHandler");
        if (messageHandler == null) {
            throw Py.ValueError("Missing required argument messageHandler");
        }
        PyDictionary payload = (PyDictionary) args.getArg("payload");
        if (payload == null) {
            payload = new PyDictionary();
        }

        String targetGateway = args.getStringArg("remoteServer");

        Properties params = new Properties();
        // scope is always set to 'G'. Only remoteServer adds optional routing, and a blank value
        // is ignored.
        params.setProperty("scope", "G");
        if (!StringUtils.isBlank(targetGateway)) {
            params.setProperty("remoteServers", targetGateway);
        }

        // timeoutSec is given in seconds and stored in milliseconds. For example, 5 gives 5000;
        // when it is absent the value is 30000.
        if (args.containsKey("timeoutSec")) {
            timeout = args.getIntArg("timeoutSec") * 1000;
        } else {
            timeout = DEFAULT_REQUEST_TIMEOUT;
        }

        params.setProperty("timeout", timeout.toString());

        MSGLOG.debug("Invoking sendRequest to project={}, handler={}, async={}, remote gateway={}", project, messageHandler, async, targetGateway);

        var r = sendRequestInternal(project, messageHandler, payload, params, async);

        // Handlers are attached only in async mode and only after the request exists. On a
        // RequestImpl, a handler attached after completion still runs immediately.
        if (async) {
            PyFunction onSuccess = (PyFunction) args.getArg("onSuccess");
            PyFunction onFailure = (PyFunction) args.getArg("onError");
            if (onSuccess != null) {
                r.onSuccess(onSuccess);
            }
            if (onFailure != null) {
                r.onError(onFailure);
            }
        }

        return r;
    }

    /**
     * Hook that sends the request. params carries scope, timeout and the optional remoteServers.
     */
    protected abstract Request sendRequestInternal(String project, String messageHandler, PyDictionary payload, Properties params, boolean async);


    /**
     * Checks a gateway's status page over HTTP(S) and returns a status string instead of raising
     * on network or HTTP errors. The result is the ContextStatus value on success, 'ERROR: ...' on
     * failures, and 'UNKNOWN: ...' when that field is missing.
     */
    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    @KeywordArgs(
        names = {"gatewayAddress", "connectTimeoutMillis", "socketTimeoutMillis", "bypassCertValidation"},
        types = {String.class, Integer.class, Integer.class, Boolean.class}
    )
    public String getGatewayStatus(PyObject[] values, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, SystemUtilities.class, "getGatewayStatus");

        String gatewayAddr = args.getStringArg("gatewayAddress");
        if (gatewayAddr == null) {
            throw Py.ValueError("Missing required argument gatewayAddress");
        }

        // normalize endpoint to /system/gwinfo
        final URI parsedAddr;
        try {
            parsedAddr = parse(gatewayAddr).resolve("/system/gwinfo");
        } catch (URISyntaxException e) {
            LOG.debugf("Error parsing gateway address %s", gatewayAddr, e);
            throw Py.ValueError(String.format("Malformed gateway address %s", gatewayAddr));
        }

        // The connect timeout is 10000 ms unless the caller gives one. Redirects are followed,
        // except from HTTPS to HTTP.
        HttpClient.Builder clientBuilder = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofMillis(args.getIfInteger("connectTimeoutMillis").orElse(10000)));

        boolean bypassAllSecurity = args.getIfBoolean("bypassCertValidation").orElse(false);
        // When bypassCertValidation is true the client uses the trust-all context, and the warning
        // is logged at most once per minute.
        if (bypassAllSecurity) {
            LogUtil.logOncePerMinute(LOG, org.apache.log4j.Level.WARN, String.format(
                "Bypassing certificate validation and hostname verification is highly insecure and should only be used for testing purposes [%s]",
                gatewayAddr
            ));
            clientBuilder.sslContext(NO_TRUST_SSL_CONTEXT);
        }

        HttpClient client = clientBuilder.build();

        try {
            // The request timeout is 60000 ms unless the caller gives one. When it expires, send
            // throws an IOException subclass, which is returned as an ERROR string below.
            var request = HttpRequest.newBuilder()
                .uri(parsedAddr)
                .GET()
                .timeout(Duration.ofMillis(args.getIfInteger("socketTimeoutMillis").orElse(60000)))
                .build();

            var response = client.send(request, HttpResponse.BodyHandlers.ofString());

            var statusCode = response.statusCode();
            String body = response.body();

            LOG.tracef("getGatewayStatus(): HTTP [%s] response: %s", statusCode, body);

            // Any status of 400 or more returns, for example, 'ERROR: 404 - ' followed by the
            // body.
            if (statusCode >= 400) {
                LOG.debugf("Error retrieving gateway status from '%s' - got response code %s (%s)", parsedAddr, statusCode, body);
                return "ERROR: " + statusCode + " - " + body;
            }

            // the response body is a semicolon-separated string of key=value pairs. get the ContextStatus property
            String[] elements = body.split(";");
            // The first element that starts with ContextStatus wins. For example, the body
            // 'a=1;ContextStatus=OK' returns OK.
            for (String element : elements) {
                if (element.startsWith("ContextStatus")) {
                    return element.split("=")[1];
                }
            }
            return "UNKNOWN: Response - " + body;
        } catch (IOException | InterruptedException e) {
            // I/O and interruption failures are reported in the return value, not raised.
            LOG.debugf("Error retrieving gateway status from '%s'", parsedAddr, e);
            return "ERROR: " + e.getMessage();
        } catch (IllegalArgumentException iae) {
            // Covers invalid arguments raised while building or sending the request, such as a
            // scheme the HTTP client does not support.
            throw Py.ValueError(String.format("Malformed gateway address: %s", iae.getMessage()));
        }
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public Version getVersion() throws Exception {
        return getVersionInternal();
    }

    protected abstract Version getVersionInternal() throws Exception;


    public abstract void audit(PyObject[] values, String[] keywords);


    /**
     * Group 1 is a host without colons or a bracketed IPv6 literal, and group 2 an optional :port.
     * A second :digits group and trailing word characters or slashes are allowed by the pattern
     * but not used.
     */
    private static final Pattern HTTP_URL_PATTERN = Pattern.compile("((?:[^:]+)|(?:\\[[^]]+]))(:\\d+)?(:\\d+)?[\\w/]*");
    /**
     * Matches a scheme of http or https, a host of letters, digits, dots and hyphens, a port of 2
     * to 5 digits, and an optional trailing slash.
     */
    private static final Pattern GATEWAY_ADDRESS = Pattern.compile("https?://[\\p{L}\\d.-]+:\\d{2,5}/?");

    /**
     * Turns an address given by the user into a URI that has only a scheme and an authority. It
     * accepts three forms: a host with an optional port, a full http(s)://host:port/ address, or
     * anything java.net.URI accepts as it is.
     */
    static URI parse(String addr) throws URISyntaxException {
        var matcher = HTTP_URL_PATTERN.matcher(addr);
        if (matcher.matches()) {
            String hostName = matcher.group(1);
            String portStr = matcher.group(2);
            // The scheme is https when the text contains 'https' anywhere, otherwise http. The
            // port is 80 unless one is given, whatever the scheme.
            String protocol = addr.contains("https") ? "https" : "http";
            int port = 80;

            if (hostName.startsWith("[") && hostName.endsWith("]")) {
                // Brackets are removed here and added back when the URI is built, so bracketed and
                // unbracketed literals end up in the same form.
                hostName = hostName.substring(1, hostName.length() - 1);
            }

            if (portStr != null) {
                try {
                    // For example, ':8088' gives 8088. A run of digits too long for an int, such
                    // as ':99999999999', throws and is reported as an IllegalArgumentException.
                    port = Integer.parseInt(portStr.substring(1));
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException(String.format(
                        "Gateway address \"%s\" invalid port.",
                        addr
                    ), ex);
                }
            }

            return new URI(protocol, (hostName.contains(":") ? "[" + hostName + "]" : hostName) + ":" + port, null, null, null);
        } else if (GATEWAY_ADDRESS.matcher(addr).matches()) {
            // Handles addresses of the form "http://gateway.example:8088/"
            String[] parts = addr.split(":");
            String port = parts[2].replace("/", "");
            return new URI(Objects.requireNonNullElse(parts[0], "http"), parts[1].replace("/", "") + ":" + port, null, null, null);
        } else {
            // Any other text is parsed as it is, and a URISyntaxException goes to the caller.
            return new URI(addr);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // Support for sendRequest()

    public static class RequestImpl implements Request {

        /**
         * The finish, dispatch and wait paths change these fields while holding this object's
         * monitor. A timeoutMS of 0 or less means checkTimeout never expires the request.
         */
        int timeoutMS;
        /**
         * Stays null on success. When done is true, a null finishedEx means the request succeeded.
         */
        Exception finishedEx = null;
        Object finishedValue = null;
        /**
         * Wall-clock milliseconds at construction, so the timeout is measured from the moment the
         * request object was created.
         */
        long startTime;
        boolean done = false;
        /**
         * Set only when a handler has actually run, which lets a handler attached later still
         * fire.
         */
        boolean dispatched;
        PyFunction onSuccess;
        PyFunction onFailure;
        long id;

        public RequestImpl(int timeout) {
            // The timeout clock starts here, so any time spent before the request is sent counts
            // against it.
            startTime = System.currentTimeMillis();
            timeoutMS = timeout;
            id = MSGID_GENERATOR.incrementAndGet();
            MSGLOG.debug("[id={}] Request generated.", id);
        }

        public long getLongId() {
            return this.id;
        }

        public void checkTimeout() {
            // For example, with timeoutMS 30000 the request expires only once more than 30000 ms
            // have passed. Earlier calls, calls on a request that is already done, and every call
            // when timeoutMS is 0 or less have no effect.
            if (timeoutMS > 0 && System.currentTimeMillis() - startTime > timeoutMS) {
                MSGLOG.debug("[id={}] Timeout has expired.", id);
                finishExceptionally(new TimeoutException("Timeout has expired for sendRequest operation"));
            }
        }


        @Override
        public void onSuccess(PyFunction func) {
            synchronized (this) {
                this.onSuccess = func;
                // If the request has already finished and no handler has run, the new handler is
                // dispatched at once, on the caller's thread.
                if (done && !dispatched) dispatchFunc();
            }
        }

        @Override
        public void onError(PyFunction func) {
            synchronized (this) {
                this.onFailure = func;
                // Follows the same rule as onSuccess. For example, a request that failed while
                // only onSuccess was set leaves dispatched false, so attaching onError now runs
                // it.
                if (done && !dispatched) dispatchFunc();
            }
        }

        protected long startTime() {
            return startTime;
        }

        protected void internalWait() {
            try {
                synchronized (this) {
                    while (!done) {
                        // A bounded wait of timeout + 10 ms lets checkTimeout fire even if notify
                        // never comes. When timeoutMS is 0 or less, wait(10) polls every 10 ms.
                        this.wait(Math.max(timeoutMS, 0) + 10L);
                        // Each wake-up rechecks the deadline. On expiry finishExceptionally
                        // re-enters this monitor and sets done, which ends the loop.
                        checkTimeout();
                    }
                }
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag and fails the request with the
                // InterruptedException, so waiters and handlers see it.
                Thread.currentThread().interrupt();
                finishExceptionally(e);
            } catch (Exception e) {
                // do nothing
            }
        }

        // Does nothing, but can be used by subclasses to execute some synchronous code when the operation is complete.
        protected void internalOperationCompleted() {}

        /**
         * Only the first finish call has any effect; later calls to finishSuccessfully or
         * finishExceptionally are ignored. internalOperationCompleted runs under the lock before
         * waiters are woken, and dispatch happens after the lock is released.
         */
        public void finishSuccessfully(Object value) {
            boolean dispatchSuccess = false;
            synchronized (this) {
                if (!done) {
                    MSGLOG.debug("[id={}] Finished successfully.", id);
                    done = true;
                    finishedValue = value;
                    internalOperationCompleted();
                    dispatchSuccess = true;
                    this.notifyAll();
                }
            }
            // dispatchFunc takes the lock itself, so a handler runs at most once even when it is
            // attached while the request finishes.
            if (dispatchSuccess) {
                dispatchFunc();
            }
        }

        /**
         * Runs at most one handler: onSuccess when no error was recorded and onFailure when one
         * was. A result that is not a PyObject goes through Py.java2py, and the error always does.
         * A handler's exceptions are logged, not propagated.
         */
        protected synchronized void dispatchFunc() {
            if (!dispatched) {
                MSGLOG.debug("[id={}] Dispatching python handler function.", id);

                if (finishedEx == null && this.onSuccess != null) {
                    // dispatched is set before the call, so a handler that attaches another
                    // handler to this request from inside its own call cannot cause a second
                    // dispatch.
                    dispatched = true;
                    try {
                        onSuccess.__call__(finishedValue instanceof PyObject ? (PyObject) finishedValue : Py.java2py(finishedValue));
                    } catch (Exception e) {
                        MSGLOG.error("Error dispatching sendRequest onSuccess function.", e);
                    }
                }

                if (finishedEx != null && this.onFailure != null) {
                    dispatched = true;
                    try {
                        onFailure.__call__(Py.java2py(finishedEx));
                    } catch (Exception e) {
                        MSGLOG.error("Error dispatching sendRequest onFailure function.", e);
                    }
                }
            }
        }

        public void finishExceptionally(Exception e) {
            boolean dispatchException = false;
            synchronized (this) {
                if (!done) {
                    // The message is formatted only when debug logging is enabled.
                    if (MSGLOG.isDebugEnabled()) {
                        MSGLOG.debug(String.format("[id=%s] Finished exceptionally.", id), e);
                    }
                    done = true;
                    finishedEx = e;
                    internalOperationCompleted();
                    dispatchException = true;
                    this.notifyAll();
                }
            }
            if (dispatchException) {
                dispatchFunc();
            }
        }

        @Override
        public boolean block() {
            // Waits until the request completes or times out, then reports true only when no error
            // was recorded.
            internalWait();
            return finishedEx == null;
        }

        @Override
        public Object get() throws Exception {
            // Returns the value on success and otherwise rethrows the stored exception, for
            // example a TimeoutException after the deadline or a CancellationException after
            // cancel.
            if (block())
                return finishedValue;
            if (finishedEx != null)
                throw finishedEx;
            else
                throw new Exception("Unknown error. Operation complete unsuccessfully, but no error specified.");
        }

        @Override
        public void cancel() {
            // Has no effect if the request has already finished, although the cancellation is
            // still logged.
            finishExceptionally(new CancellationException());
            MSGLOG.debug("[id={}] Operation cancelled.", id);
        }

        @Override
        public Exception getError() {
            // Blocks just like get, but returns the error instead of throwing it; null means
            // success.
            internalWait();
            return finishedEx;
        }

        @Override
        public RequestWatcher compose(RequestWatcher... requestWatchers) {
            // Creates a new ComposedRequest and hands it the given watchers.
            final ComposedRequest r = new ComposedRequest();
            return r.compose(requestWatchers);
        }
    }

}
