/*
 * Exposes a set of script-callable utility functions and bridges Python-side arguments to Java
 * work. Static methods do self-contained jobs: launching processes, reading system properties,
 * playing WAV audio, changing Logback logger levels, converting between JSON text and Python
 * objects, and probing a gateway status endpoint over HTTP. Instance entry points that take raw
 * PyObject[]/keyword arrays parse them with PyArgParser or PyArgumentMap, check required values
 * and defaults, and then hand plain Java values to abstract hooks that each subclass implements
 * for its own scope. JSON decoding recurses through objects and arrays, and a dictionary shaped as
 * columns plus rows is rebuilt as a Dataset. The loggers, the URL patterns and an SSL context are
 * shared class-wide and are built once at class load.
 */
package com.garvozo.ignition.common.script.builtin;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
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
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.JythonThrows;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.script.message.Request;
import com.garvozo.ignition.common.script.message.SendRequestHandle;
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
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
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
import org.slf4j.LoggerFactory;

/**
 * Abstract base: the static methods work without an instance, while translation, messaging,
 * session info, async invocation, version and audit need a concrete subclass.
 */
@SystemLibrary(mountPath = "system.util")
public abstract class SystemUtilities {
    /**
     * Milliseconds (30000 ms = 30 s); sendRequestInternal uses it when no timeoutSec is given, in
     * the same unit as timeoutSec * 1000.
     */
    protected static final int DEFAULT_REQUEST_TIMEOUT = Integer.parseInt("30000");

    /**
     * Named from the application scope prefix plus ".scripting.SystemUtilities"; getGatewayStatus
     * writes its trace and debug output here.
     */
    protected static final LoggerEx LOG =
        LoggerEx.newBuilder().build(String.format("%s.scripting.SystemUtilities", ApplicationScope.getScopePrefix()));

    /**
     * A separate logger for messaging, so request traffic can have its level set apart from the
     * general utilities logger.
     */
    protected static final LoggerEx MSGLOG =
        LoggerEx.newBuilder().build(ApplicationScope.getScopePrefix() + ".scripting.Message");

    /**
     * Assigned exactly once in the static block below; only getGatewayStatus installs it, and only
     * when bypassCertValidation is true.
     */
    private static final SSLContext NO_TRUST_SSL_CONTEXT;

    static {
        // Bundle registration for JythonElement added javadocs
        BundleUtil.get()
            .addBundle(
                SystemUtilities.class.getSimpleName(),
                SystemUtilities.class.getClassLoader(),
                SystemUtilities.class.getName().replace('.', '/')
            );

        try {
            NO_TRUST_SSL_CONTEXT = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException impossible) {
            // This is a mandatory TLS algorithm and its absence will crash the JVM.
            throw new IllegalStateException(impossible);
        }

        try {
            // Null key managers and a null SecureRandom make JSSE fall back to its defaults, while
            // the given trust manager replaces the default trust managers; a failure here fails
            // class initialisation.
            NO_TRUST_SSL_CONTEXT.init(null, new TrustManager[] {new TrustAllX509ExtendedTrustManager()}, null);
        } catch (KeyManagementException e) {
            throw new IllegalStateException(e);
        }
    }

    /* Matches most host:port combinations, e.g. "foo", "foo.com", "10.10.1.1", "foo:1234", "[::1]:1234"  */
    private static final Pattern HTTP_URL_PATTERN =
        Pattern.compile("((?:[^:]+)|(?:\\[[^]]+]))(:\\d+)?(:\\d+)?[\\w/]*");

    /* Matches URLs that start with 'http', e.g. "http://gateway", "https://10.10.10.1", "http://foo:1234", OPC servers: http://10.10.10.1:8088/iotca"  */
    private static final Pattern GATEWAY_ADDRESS =
        Pattern.compile("(https?)://([\\p{L}\\d.-]+)(:\\d{2,5})?[\\w/]*");


    @JythonElement(docBundlePrefix = "SystemUtilities")
    public static void execute(@ScriptArg("commands") String[] commands) throws IOException {
        // The array form runs commands[0] directly with the remaining elements as arguments and no
        // shell; the returned Process is dropped, so the call returns without waiting for the
        // command.
        Runtime.getRuntime().exec(commands);
    }


    @JythonElement(docBundlePrefix = "SystemUtilities")
    public static String getProperty(@ScriptArg("propertyName") String name) {
        // Returns null when the property is not set; the JDK throws for a null or empty name.
        return System.getProperty(name);
    }


    @JythonElement(docBundlePrefix = "SystemUtilities")
    public static void beep() {
        // Uses the AWT default toolkit, so this depends on the JVM having a usable toolkit.
        Toolkit.getDefaultToolkit().beep();
    }


    /**
     * Plays a wav file of the given name
     *
     * @param wavFile can either be a local file on the gateway or a url.
     */
    @JythonElement(docBundlePrefix = "SystemUtilities")
    public static void playSoundClip(@ScriptArg("wavFile") String wavFile) throws IOException {
        // Defaults to volume 1.0 (0 dB, no attenuation) and blocks until playback stops.
        playSoundClip(wavFile, 1.0, true);
    }


    @JythonElement(docBundlePrefix = "SystemUtilities")
    public String threadDump() throws IOException {
        Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

        // Each thread's CPU figure comes from the overridable hook below, so a subclass can fill
        // in what the base leaves null.
        return gson.toJson(ThreadDumpUtil.threadDump(this::_getCpuUsageString));
    }

    /** Returns null here; subclasses may supply per-thread CPU usage. */
    @NoHint
    protected Double _getCpuUsageString(ThreadInfo info) {
        return null;
    }


    @JythonElement(docBundlePrefix = "SystemUtilities")
    @JythonThrows({"NameError", "ValueError"})
    public static void setLoggingLevel(@ScriptArg("loggerName") String loggerName, @ScriptArg("loggerLevel") String loggerLevel) {
        // Input is upper-cased before the check, so "debug" is accepted; FATAL is accepted here
        // even though it is mapped further down.
        List<String> logLevels = new ArrayList<>(Arrays.asList("DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF", "TRACE"));
        
        // The cast succeeds only when Logback backs SLF4J, and it happens before the try block.
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        List<Logger> loggers = lc.getLoggerList();
        
        // Copies the names once so the suffix search below works on a fixed snapshot.
        List<String> loggerNames = new ArrayList<>(0); 
        for (Logger logger : loggers) {
            loggerNames.add(logger.getName());
        }

        try {
            // Match will be made on ending of the logger name.
            int found = 0;
            String matchedName = null;
            // Matching is by suffix: "Message" matches "X.scripting.Message" and any other logger
            // whose name ends that way, so exactly one match is required; a null or empty
            // loggerName matches nothing.
            for(String name : loggerNames) {
                if(!TypeUtilities.isNullOrEmpty(loggerName) && name.endsWith(loggerName)) {
                    found++;
                    matchedName = name;
                } 
            }

            if(found == 0) {
                throw Py.NameError("The Logger " + loggerName + " could not be found.\n");
            } else if(found > 1) {
                throw Py.NameError("Multiple loggers named \"" + loggerName + "\" found.\n");
            }

            // The level is validated only after a unique logger has been found, so a bad name is
            // reported ahead of a bad level.
            if (!logLevels.contains(loggerLevel.toUpperCase())) {
                throw Py.NameError("Unable to change Logger level. Level \"" + loggerLevel + "\" is invalid.");
            }

            // Set the logging level of this logger if found.
            Logger logger = lc.getLogger(matchedName);
            if(logger != null) {
                // Logback has no FATAL level, so FATAL maps to ERROR.
                logger.setLevel("FATAL".equalsIgnoreCase(loggerLevel) ? Level.ERROR : Level.toLevel(loggerLevel));
            }

        } catch (Exception e) {
            throw Py.ValueError("Unable to change logger level:  " + e);
        }
    }


    /**
     * Plays a wav file, using the given volume (a number between 0 and 1), optionally waiting
     * until the sound finishes.
     *
     * @param wavFile can either be a local file on the gateway or a url.
     */
    @JythonElement(docBundlePrefix = "SystemUtilities")
    public static void playSoundClip(@ScriptArg("wavFile") String wavFile,
                                     @ScriptArg(value = "volume", optional = true) double volume,
                                     @ScriptArg(value = "wait", optional = true) boolean wait)
        throws IOException {
        // A path that exists on the local file system wins; anything else is treated as a URL.
        File file = new File(wavFile);

        byte[] bytes;
        // if the file is local, load it, otherwise try loading it from a url
        if (file.exists()) {
            bytes = FileUtils.readFileToByteArray(file);
        } else {
            try {
                // Any well-formed URL whose scheme the JDK supports is read fully into memory; I/O
                // failures while connecting or reading propagate as IOException instead of the
                // ValueError below.
                URL url = new URL(wavFile);
                URLConnection con = url.openConnection();
                InputStream is = con.getInputStream();
                bytes = IOUtils.toByteArray(is);
                IOUtils.closeQuietly(is);
            } catch (MalformedURLException ex) {
                // couldn't read the file from the system, nor was it a valid URL.
                throw Py.ValueError("Unable to open file/url: " + wavFile);
            }
        }

        // Both sources end up as a byte array, so every playback path goes through the byte
        // overload.
        playSoundClip(bytes, volume, wait);
    }


    @NoHint
    public static void playSoundClip(byte[] soundData) throws IOException {
        // Same defaults as the string overload: full volume, and waits for the end of playback.
        playSoundClip(soundData, 1.0, true);
    }


    /**
     * Plays of wav file from raw bytes, using the given volume (a number between 0 and 1), optionally waiting
     * until the sound finishes.
     *
     * @param soundData a wav file represented as byte array.
     */
    @JythonElement(docBundlePrefix = "SystemUtilities")
    public static void playSoundClip(@ScriptArg("wavBytes") byte[] soundData,
                                     @ScriptArg(value = "volume", optional = true) double volume,
                                     @ScriptArg(value = "wait", optional = true) boolean wait)
        throws IOException {

        // Rejects null and zero-length input before the audio system is touched.
        if (soundData == null || soundData.length <= 0) {
            throw Py.ValueError("Sound bytes cannot be None or empty");
        }

        try {
            // The header is parsed from memory; an unsupported format throws, and the generic
            // catch below wraps that.
            AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(soundData));
            AudioFormat format = stream.getFormat();
            // Buffer size is frame count times bytes per frame, e.g. 44100 frames of 4 bytes each
            // give 176400 bytes.
            DataLine.Info info = new DataLine.Info(Clip.class,
                stream.getFormat(),
                ((int) stream.getFrameLength() * format.getFrameSize()));
            Clip clip = (Clip) AudioSystem.getLine(info);
            clip.open(stream);
            FloatControl gainControl =
                (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            // Converts linear volume to decibels as 20*log10(volume): 1.0 gives 0 dB and 0.5 gives
            // about -6.02 dB; 0 gives negative infinity, which the next line raises to the
            // control's minimum.
            float dB = (float) (Math.log(volume) / Math.log(10.0) * 20.0);
            // Clamping stops a very small volume from falling below the range the gain control
            // accepts.
            gainControl.setValue(Math.max(dB, gainControl.getMinimum()));
            // A one-element array is used because the listener lambda can only capture effectively
            // final variables, yet it must flip the flag the caller waits on.
            final boolean[] done = {false};
            final Object lock = new Object();
            // Runs on the audio system's thread; on STOP it closes the clip to free the line even
            // when the caller is not waiting, then wakes any waiter.
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    ((Clip) event.getSource()).close();
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            });
            // Starts from the first frame so the whole clip plays.
            clip.setFramePosition(0);
            clip.start();
            synchronized (lock) {
                // The timed 50 ms wait re-checks the flag, so a notify that fires before this
                // block begins waiting is not lost; with wait false the loop never runs and the
                // method returns right after start.
                while (wait && !done[0]) {
                    lock.wait(50);
                }
            }
        } catch (LineUnavailableException e) {
            // Listed before the generic catch so a missing audio line gives its own RuntimeError
            // message.
            throw Py.RuntimeError("Audio playback capability not available.");
        } catch (Exception e) {
            // Every other failure, such as an unsupported gain control or an interrupted wait,
            // reaches the script as a wrapped Java exception.
            throw Py.JavaError(e);
        }
    }

    @KeywordArgs(names = {"function", "args", "kwargs", "description"}, types = {PyFunction.class, Iterable.class, Map.class, String.class})
    @JythonElement(docBundlePrefix = "SystemUtilities")
    public final Thread invokeAsynchronous(PyObject[] args, String[] keywords) {
        // Validates the raw positional and keyword values against the names and types declared in
        // the annotation above.
        PyArgParser asyncArgs = PyArgParser.parseArgs(args, keywords, SystemUtilities.class, "invokeAsynchronous");

        List<PyObject> arguments = new ArrayList<>();
        List<String> argumentNames = new ArrayList<>();

        // Only a sequence is unpacked; an args value of any other type is silently ignored.
        asyncArgs.getPyObject("args")
            .filter(PyUtilities::isSequence)
            .stream()
            .flatMap(PyUtilities::stream)
            .forEach(arguments::add);

        // Keyword pairs are added after the positional values, following Jython's calling rule
        // that the keyword names match the trailing values: args (1, 2) and kwargs {"x": 3} give
        // values [1, 2, 3] and names ["x"].
        asyncArgs.getPyObject("kwargs")
            .filter(PyObject::isMappingType)
            .stream()
            .flatMap(PyUtilities::streamEntries)
            .forEach(pair -> {
                argumentNames.add(pair.getKey().asString());
                arguments.add(pair.getValue());
            });

        // Of the four arguments, only the function is fetched through requirePyObject; a missing
        // description becomes null for the hook.
        return _invokeAsyncImpl(
            asyncArgs.requirePyObject("function"),
            arguments.toArray(PyObject[]::new),
            argumentNames.toArray(String[]::new),
            asyncArgs.getString("description").orElse(null)
        );
    }

    /**
     * Each scope supplies the thread creation and start; the arrays keep Jython's
     * positional-then-keyword layout.
     */
    protected abstract Thread _invokeAsyncImpl(
        PyObject function,
        PyObject[] args,
        String[] keywords,
        @Nullable String description
    );

    @NoHint
    public static org.slf4j.Logger logger(String loggerName) {
        // Returns a raw SLF4J logger, unlike getLogger, which goes through LogUtil and returns a
        // LoggerEx.
        return LoggerFactory.getLogger(loggerName);
    }

    @JythonElement(docBundlePrefix = "SystemUtilities")
    public static LoggerEx getLogger(@ScriptArg("name") String name) {
        // Delegates entirely to LogUtil.
        return LogUtil.getLogger(name);
    }

    /**
     * Chooses an encoder by exact runtime class, so subclasses of PyLong, PyInteger or PyFloat go
     * on to the later branches.
     */
    @NoHint
    public static String jsonEncode(@ScriptArg("pyObj") PyObject pyObj) throws JSONException {

        if (pyObj == null) {
            // A Java null encodes as the JSON literal null.
            return "null";
        }

        // Handle the unique case here of PyLong.  Otherwise, just do the conversion to JSON in the 'else'
        //
        // At some point here we may have to expand to PyNone, for example, but we expect the current surface area may be sufficient to
        // at least support what folks will need to do in the Vision Client.
        if (pyObj.getClass() == PyLong.class)
        {
            // We want the behavior of simply refusing to convert this to a value as other solutions break with loss of precision due to type conversion.
            return ((PyLong) pyObj).getValue().toString();
        }
        else if ((pyObj.getClass() == PyInteger.class) || (pyObj.getClass() == PyFloat.class)) {
            // This is a simple number, so get its value as a string directly and return it.
            return pyObj.toString();
        }

        // We default to this previous implementation to try to maximize compatibility
        else if (pyObj instanceof PyString) {
            // instanceof also covers PyString subclasses; valueToString adds the quotes and
            // escapes, e.g. a"b becomes "a\"b".
            return JSONObject.valueToString(pyObj.toString());
        } else if (pyObj.getClass() == PyBoolean.class) {
            // This is reached for booleans because the number branch above compares exact classes,
            // so a PyBoolean is not taken as a PyInteger.
            return JSONObject.valueToString(((PyBoolean) pyObj).getBooleanValue());
        } else if ((pyObj instanceof java.util.Map) || (pyObj instanceof Collection)) {
            // Jython dictionaries and lists implement Map and List, so org.json walks them
            // directly.
            return JSONObject.valueToString(pyObj);
        } else {
            // Every other Python type goes through the Gson tree conversion.
            return TypeUtilities.pyToGson(pyObj).toString();
        }
    }


    @NoHint
    public static String jsonEncode(DatasetUtilities.PyDataSet dataSet) throws JSONException {
        if (dataSet == null) {
            return "null";
        } else {
            // The Dataset under the script wrapper is turned into a JSONObject first and then
            // serialised.
            return JSONObject.valueToString(DatasetUtilities.toJSONObject(dataSet.getUnderlyingDataset()));
        }
    }


    @JythonElement(docBundlePrefix = "SystemUtilities")
    public static String jsonEncode(@ScriptArg("pyObj") PyObject pyObj,
                                    @ScriptArg(value = "indentFactor", optional = true) int indentFactor
    ) throws JSONException {

        // Encodes compactly first, then re-parses only containers so org.json can re-indent them.
        String encoded = jsonEncode(pyObj);

        // Mappings are re-read as JSONObject and sequences as JSONArray; scalars and null return
        // unchanged, since indentation cannot change them.
        if (pyObj != null && pyObj.isMappingType()) {
            return new JSONObject(encoded).toString(indentFactor);
        } else if (pyObj != null && PyUtilities.isSequence(pyObj)) {
            return new JSONArray(encoded).toString(indentFactor);
        } else {
            return encoded;
        }
    }


    @NoHint
    public static String jsonEncode(DatasetUtilities.PyDataSet dataSet, int indentFactor) throws JSONException {
        // A non-null dataset always encodes as a JSON object, so only that case is re-indented.
        String encoded = jsonEncode(dataSet);

        if (dataSet != null) {
            return new JSONObject(encoded).toString(indentFactor);
        } else {
            return encoded;
        }
    }


    @JythonElement(docBundlePrefix = "SystemUtilities")
    public static PyObject jsonDecode(@ScriptArg("jsonString") String jsonString) throws JSONException {
        // Null or empty input decodes to None.
        if (jsonString != null && !jsonString.isEmpty()) {
            String trimmed = jsonString.trim();

            // Dispatches on the first non-whitespace character, while the parsers get the original
            // string, since they skip leading whitespace themselves.
            if (trimmed.charAt(0) == '{') {
                JSONObject jsObject = new JSONObject(jsonString);
                return decodeJsonObject(jsObject);
            } else if (trimmed.charAt(0) == '[') {
                JSONArray jsArray = new JSONArray(jsonString);
                return decodeJsonArray(jsArray);
            } else if (trimmed.charAt(0) == '"') {
                // The tokener reads one quoted value and applies JSON unescaping, so "a\nb" in
                // quotes turns into a string holding a real newline.
                return decodeJson(new JSONTokener(trimmed).nextValue());
            } else {
                // the json string is a single value, probably just a single string.
                // Use JSONObject to figure out if its a float, int, string, boolean, etc.
                return decodeJson(JSONObject.stringToValue(jsonString));
            }
        } else {
            return Py.None;
        }
    }

    /**
     * Recursive converter shared by the object and array decoders; JSON null and Java null both
     * become None.
     */
    private static PyObject decodeJson(Object o) throws JSONException {
        if (o == null || o == JSONObject.NULL) {
            return Py.None;
        } else if (o instanceof JSONObject jsObject) {
            return decodeJsonObject(jsObject);
        } else if (o instanceof JSONArray jsArray) {
            return decodeJsonArray(jsArray);
        } else if (o instanceof Number) {
            // Float and Double become PyFloat; any other Number goes through longValue: 42 becomes
            // PyInteger, while 3000000000 exceeds 2147483647 and becomes PyLong.
            if ((o instanceof Float) || (o instanceof Double)) {
                return new PyFloat(((Number) o).doubleValue());
            } else {
                long longValue = ((Number) o).longValue();
                if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                    return new PyInteger((int) longValue);
                } else {
                    return new PyLong(longValue);
                }
            }
        } else if (o instanceof Boolean) {
            // Booleans become Python bools rather than the integers 0 and 1.
            return new PyBoolean((Boolean) o);
        } else {
            // We'll just go ahead and use the default implementation from JPython here
            return Py.newStringOrUnicode(o.toString());
        }
    }


    /**
     * Keeps element order; a JSON null element comes back as JSONObject.NULL and decodes to None.
     */
    private static PyObject decodeJsonArray(JSONArray jsArray) throws JSONException {
        PyList list = new PyList();
        for (int i = 0; i < jsArray.length(); i++) {
            Object element = jsArray.opt(i);
            list.add(decodeJson(element));
        }
        return list;
    }

    /**
     * Values are decoded depth-first, so nested objects are already Python dictionaries, or
     * Datasets, before the shape check runs on this one.
     */
    private static PyObject decodeJsonObject(JSONObject jsObject) throws JSONException {
        PyDictionary dictionary = new PyDictionary();
        Iterator<?> iterator = jsObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            Object value = jsObject.get(key);
            dictionary.put(key, decodeJson(value));
        }

        // If the dictionary has the dataset shape, any conversion failure, such as an unknown type
        // name, falls back to returning the plain dictionary.
        if (isDatasetMapping(dictionary)) {
            try {
                Dataset data = convertDictToDataset(dictionary);
                return Py.java2py(data);
            } catch (Exception e) {
                return dictionary;
            }
        } else {
            return dictionary;
        }
    }

    /**
     * Accepts exactly two keys, columns and rows; each column must be a dictionary with exactly
     * name and type, and each row a list of the same length as columns, e.g.
     * {"columns":[{"name":"id","type":"java.lang.Integer"}],"rows":[[1],[2]]}.
     */
    private static boolean isDatasetMapping(PyDictionary dict) {
        boolean definesColsAndRows = dict.size() == 2 && dict.containsKey("columns") && dict.containsKey("rows");
        if (!definesColsAndRows) {
            return false;
        }

        Object cols = dict.get("columns");
        if (cols instanceof PyList) {
            for (Object colDef : (PyList) cols) {
                if (colDef instanceof PyDictionary) {
                    PyDictionary colDict = (PyDictionary) colDef;
                    boolean definesColNamesAndTypes = colDict.size() == 2 && colDict.containsKey("name") && colDict.containsKey("type");
                    if (!definesColNamesAndTypes) {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            Object rows = dict.get("rows");
            if (rows instanceof PyList) {
                for (Object rowDef : (PyList) rows) {
                    if (rowDef instanceof PyList) {
                        // Only row width is checked here; cell values are checked when rows are
                        // added during conversion.
                        boolean rowDataMatchesColDef = ((PyList) rowDef).size() == ((PyList) cols).size();
                        if (!rowDataMatchesColDef) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        // Empty column and row lists also pass, which gives an empty Dataset.
        return true;
    }

    /**
     * Builds the column schema first, then appends every row against that schema.
     */
    private static Dataset convertDictToDataset(PyDictionary dict) throws ClassNotFoundException {
        PyList colDefs = (PyList) dict.get("columns");
        String[] colNames = new String[colDefs.size()];
        Class[] colTypes = new Class[colDefs.size()];
        for (int c = 0; c < colDefs.size(); c++) {
            colNames[c] = TypeUtilities.toString(((PyDictionary) colDefs.get(c)).get("name"));
            String className = (String) ((PyDictionary) colDefs.get(c)).get("type");
            // The type must be a binary class name such as java.lang.String; initialize=false
            // loads the class without running its static initialisers.
            colTypes[c] = Class.forName(className, false, SystemUtilities.class.getClassLoader());
        }

        Dataset data = DatasetBuilder.newBuilder()
            .colNames(colNames)
            .colTypes(colTypes)
            .build();

        // Rows are appended in list order, and the returned dataset is reassigned on each pass
        // because addRow returns the dataset to use next.
        for (Object row : ((PyList) dict.get("rows"))) {
            data = DatasetUtilities.addRow(data, (PyList) row);
        }

        return data;
    }


    @JythonElement(docBundlePrefix = "SystemUtilities")
    @KeywordArgs(names = {"term", "locale", "strict"}, types = {String.class, String.class, Boolean.class})
    public String translate(PyObject[] args, String[] kwargs) {
        // Argument errors raise from the parser before the hook runs.
        Triple<String, String, Boolean> arguments = parseTranslateArguments(args, kwargs);
        try {
            return translateImpl(arguments.getLeft(), arguments.getMiddle(), arguments.getRight());
        } catch (Exception e) {
            // Any failure inside translateImpl reaches the script as a ValueError carrying that
            // exception's message.
            throw Py.ValueError(e.getMessage());
        }
    }

    protected abstract @Nullable String translateImpl(@NonNull String term,
                                                      @Nullable String locale,
                                                      boolean strict) throws Exception;

    @NoHint
    public static Triple<String, String, Boolean> parseTranslateArguments(PyObject[] args, String[] kwargs) {
        // All three are declared as Object so that the checks below can give specific messages
        // instead of a generic type error.
        PyArgumentMap argMap = PyArgumentMap.interpretPyArgs(args, kwargs, new String[]{"term", "locale", "strict"},
            new Class[]{Object.class, Object.class, Object.class});

        // term is a required argument
        if (!argMap.containsKey("term")) {
            throw Py.ValueError("Call to system.util.translate missing required argument 'term'");
        }
        // The term must be present and must be a string; a non-string value gives its own message.
        String term = argMap.getIfString("term").orElseThrow(() -> Py.ValueError("'term' argument to system.util.translate must be a string"));

        Optional<String> optLocale = argMap.getIfString("locale");
        // A locale that is absent becomes null, while one that is present but not a string is
        // rejected.
        if (argMap.containsKey("locale") && optLocale.isEmpty()) {
            throw Py.ValueError("'locale' argument to system.util.translate must be a string");
        }
        String locale = optLocale.orElse(null);

        boolean strict;
        try {
            // Strict defaults to false; a value that cannot be coerced is reported as a
            // ValueError.
            strict = argMap.getBooleanArg("strict", false);
        } catch (Exception e) {
            throw Py.ValueError("'strict' argument to system.util.translate cannot be coerced to a boolean");
        }

        return Triple.of(term, locale, strict);
    }


    @JythonElement(docBundlePrefix = "SystemUtilities")
    public void modifyTranslation(@ScriptArg("term") String term,
                                  @ScriptArg("translation") String translation,
                                  @ScriptArg(value = "locale", optional = true) String locale) {

        // isBlank treats null, empty and whitespace-only values alike as missing, for both term
        // and translation.
        if (StringUtils.isBlank(term)) {
            throw Py.ValueError("'term' argument to system.util.modifyTranslation is required.");
        } else if (StringUtils.isBlank(translation)) {
            throw Py.ValueError("'translation' argument to system.util.modifyTranslation is required.");
        }
        // Locale may still be null; the hook decides what that means.
        modifyTranslationImpl(term, translation, locale);
    }

    protected abstract void modifyTranslationImpl(@NonNull String term,
                                                  @NonNull String translation,
                                                  @Nullable String locale);


    @NoHint
    public Dataset getSessionInfo() {
        // Passes null for both filters, the same as the two-argument form with neither filter
        // given.
        return _getSessionInfo(null, null);
    }

    /**
     * Filters by username only; see getSessionInfo(usernameFilter, projectFilter).
     */
    @NoHint
    public Dataset getSessionInfo(String unameFilter) {
        // A username filter only; the project filter stays null.
        return _getSessionInfo(unameFilter, null);
    }


    @NoHint
    public Dataset getSessionInfo(
        @ScriptArg(value = "usernameFilter", optional = true) String unameFilter,
        @ScriptArg(value = "projectFilter", optional = true) String projectFilter) {
        // Hands both optional filters straight to the scope hook.
        return _getSessionInfo(unameFilter, projectFilter);
    }

    @JythonElement(docBundlePrefix = "SystemUtilities")
    @KeywordArgs(names = {"usernameFilter", "projectFilter"}, types = {String.class, String.class})
    public Dataset getSessionInfo(final PyObject[] values, final String[] keywords) {
        // Both keywords are optional, so either string may be null when passed to the hook.
        final PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, SystemUtilities.class, "getSessionInfo");
        final String usernameFilter = args.getStringArg("usernameFilter");
        final String projectFilter = args.getStringArg("projectFilter");
        return _getSessionInfo(usernameFilter, projectFilter);
    }

    @NoHint
    public abstract Dataset _getSessionInfo(String usernameFilter, String projectFilter);


    @JythonElement(docBundlePrefix = "SystemUtilities")
    @KeywordArgs(
        names = {"project", "messageHandler", "payload", "scope", "clientSessionId", "user", "hasRole", "hostName", "remoteServers"},
        types = {String.class, String.class, PyDictionary.class, String.class, String.class, String.class, String.class, String.class, List.class}
    )
    public List<String> sendMessage(PyObject[] values, String[] keywords) throws Exception {
        // Only project and messageHandler are required; every other argument is optional.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, SystemUtilities.class, "sendMessage");

        String project = args.getStringArg("project");
        if (project == null) {
            throw Py.ValueError("Missing required argument project");
        }

        String messageHandler = args.getStringArg("messageHandler");
        if (messageHandler == null) {
            throw Py.ValueError("Missing required argument messageHandler");
        }

        // A missing payload becomes an empty dictionary, so the hook never receives null from this
        // path.
        PyDictionary payload = ((PyDictionary) args.getArg("payload"));
        if (payload == null) {
            payload = new PyDictionary();
        }

        // A filter property is set only for arguments the caller supplied; absent ones leave no
        // key at all.
        Properties filterParams = new Properties();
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
        // Servers are joined with a trailing comma: ["a", "b"] gives "a,b," and an empty list
        // gives "".
        if (remoteServers != null) {
            StringBuilder buffer = new StringBuilder();
            for (String server : remoteServers) {
                buffer.append(server).append(",");
            }
            filterParams.setProperty("remoteServers", buffer.toString());
        }

        // Returns whatever list of strings the scope's implementation produces.
        return sendMessageInternal(project, messageHandler, payload, filterParams);
    }

    @NoHint
    public abstract List<String> sendMessageInternal(String project, String messageHandler,
                                                     PyDictionary payload, Properties filterParams) throws Exception;


    @JythonElement(docBundlePrefix = "SystemUtilities")
    @KeywordArgs(
        names = {"project", "messageHandler", "payload", "remoteServer", "timeoutSec"},
        types = {String.class, String.class, PyDictionary.class, String.class, Integer.class}
    )
    public Object sendRequest(PyObject[] values, String[] keywords) throws Exception {
        // Uses the same argument handling as sendRequestAsync, then blocks on the future, so a
        // failed request surfaces as the exception thrown by get().
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, SystemUtilities.class, "sendRequest");
        CompletableFuture<Object> future = sendRequestInternal(args, false);
        return future.get();
    }


    @JythonElement(docBundlePrefix = "SystemUtilities")
    @KeywordArgs(
        names = {"project", "messageHandler", "payload", "remoteServer", "timeoutSec", "onSuccess", "onError"},
        types = {String.class, String.class, PyDictionary.class, String.class, Integer.class, PyFunction.class, PyFunction.class}
    )
    public Request sendRequestAsync(PyObject[] values, String[] keywords) {
        // The future is created before any callbacks exist, and the handle attaches them
        // afterwards.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, SystemUtilities.class, "sendRequestAsync");
        CompletableFuture<Object> future = sendRequestInternal(args, true);

        // Callbacks are registered only when they are supplied, and the handle is returned either
        // way.
        SendRequestHandle handle = new SendRequestHandle(future);
        PyObject onSuccess = (PyObject) args.getArg("onSuccess");
        if (onSuccess != null) {
            handle.onSuccess(onSuccess);
        }

        PyObject onFailure = (PyObject) args.getArg("onError");
        if (onFailure != null) {
            handle.onError(onFailure);
        }

        return handle;
    }


    /**
     * Checks required arguments, defaults the payload, and converts options into the Properties
     * passed to the scope hook; async is used only for logging.
     */
    protected final CompletableFuture<Object> sendRequestInternal(PyArgumentMap args, boolean async) {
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
        // Requests always target scope "G".
        params.setProperty("scope", "G");

        // A null or blank remoteServer adds no remoteServers key.
        if (!StringUtils.isBlank(targetGateway)) {
            params.setProperty("remoteServers", targetGateway);
        }

        // Seconds become milliseconds: timeoutSec 5 gives "5000"; when it is absent the 30000 ms
        // default is used.
        int timeout = args.containsKey("timeoutSec") ?
            ((int) args.getIntArg("timeoutSec")) * 1000 : DEFAULT_REQUEST_TIMEOUT;
        params.setProperty("timeout", Integer.toString(timeout));

        MSGLOG.debugf("Invoking sendRequest to project=%s, handler=%s, async=%s, remote gateway=%s", project, messageHandler, async, targetGateway);
        return sendRequestInternal(project, messageHandler, payload, params);
    }


    protected abstract CompletableFuture<Object> sendRequestInternal(
        String project,
        String messageHandler,
        @Nullable PyDictionary payload,
        Properties params
    );


    @JythonElement(docBundlePrefix = "SystemUtilities")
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

        URI parsedAddr;
        try {
            parsedAddr = parse(gatewayAddr).resolve("system/gwinfo");
            LOG.tracef("parse('%s').resolve('system.gwinfo') resolved to %s", gatewayAddr, parsedAddr);
        } catch (URISyntaxException e) {
            LOG.debugf("Error parsing gateway address %s", gatewayAddr, e);
            throw Py.ValueError(String.format("Malformed gateway address %s", gatewayAddr));
        }

        // We've got a valid gateway address, try to hit the endpoint.
        HttpClient.Builder clientBuilder =
            HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofMillis(args.getIfInteger("connectTimeoutMillis").orElse(10_000)));

        if (args.getIfBoolean("bypassCertValidation").orElse(false)) {
            // Bypassing certificate validation and hostname verification is highly insecure
            // and should only be used for testing purposes.
            LogUtil.logOncePerMinute(
                LOG,
                org.apache.log4j.Level.WARN,
                String.format(
                    "Bypassing certificate validation and hostname verification is highly insecure and should only be" +
                    " used for testing purposes [%s]", gatewayAddr
                )
            );
            // Swaps the default trust setup for the shared context built in the static block.
            clientBuilder.sslContext(NO_TRUST_SSL_CONTEXT);
        }

        HttpClient client = clientBuilder.build();

        try {
            // The whole-request timeout defaults to 60000 ms; uri() rejects any scheme other than
            // http or https.
            HttpRequest request =
                HttpRequest.newBuilder()
                    .uri(parsedAddr)
                    .GET()
                    .timeout(Duration.ofMillis(args.getIfInteger("socketTimeoutMillis").orElse(60_000)))
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int statusCode = response.statusCode();
            String body = response.body();
            LOG.tracef("getGatewayStatus(): HTTP [%s] response: %s", statusCode, body);
            // Any 4xx or 5xx status is returned as a string in the form "ERROR: code - body"
            // rather than thrown.
            if (statusCode >= 400) {
                LOG.debugf("Error retrieving gateway status from '%s' - got response code %s (%s)", parsedAddr, statusCode, body);
                return "ERROR: " + statusCode + " - " + body;
            }

            // The body is read as semicolon-separated key=value parts: "a=1;ContextStatus=X"
            // returns "X", the text after the first "=".
            String[] elements = body.split(";");
            for (String element : elements) {
                if (element.startsWith("ContextStatus")) {
                    return element.split("=")[1];
                }
            }

            // A successful reply with no ContextStatus part is returned in full behind an
            // "UNKNOWN" marker.
            return "UNKNOWN: Response - " + body;
        } catch (IOException | InterruptedException e) {
            LOG.debugf("Error retrieving gateway status from '%s'", parsedAddr, e);
            return "ERROR: " + e.getMessage();
        } catch (IllegalArgumentException iae) {
            throw Py.ValueError(String.format("Malformed gateway address: %s", iae.getMessage()));
        }
    }


    @JythonElement(docBundlePrefix = "SystemUtilities")
    public Version getVersion() throws Exception {
        // A thin public wrapper around the scope's hook.
        return getVersionInternal();
    }


    protected abstract Version getVersionInternal() throws Exception;


    /**
     * Logs an event to Ignition's audit log system.
     *
     * @param args   The expected function args.
     * @param kwargs The expected keyword args
     */
    public abstract void audit(PyObject[] args, String[] kwargs);


    /**
     * Tries three forms in order: a bare host with an optional port and path, which defaults to
     * http; a full http(s) URL; and finally the raw string as a URI. The result always ends in
     * "/".
     */
    static URI parse(String addr) throws URISyntaxException {
        String scheme = "http";
        Matcher matcher = HTTP_URL_PATTERN.matcher(addr);

        // "foo:1234" matches with group 1 "foo" and group 2 ":1234"; a string containing "://"
        // cannot match, because group 1 excludes colons.
        if (matcher.matches()) {
            String hostName = matcher.group(1);

            String portStr = matcher.group(2);
            // Offsets after the last group that matched, so any text left over, e.g. "/iotca",
            // becomes the path.
            int remainingIndex = findIndexAfterLastMatchingGroup(matcher);

            String path = remainingIndex >= 0 ? addr.substring(remainingIndex) : "";
            // The trailing slash makes the later resolve append to the path instead of replacing
            // its last segment.
            path = path.endsWith("/") ? path : path + "/";

            // If port is not specified assume it is 80, however this may fail on an ssl enabled connection.
            int port = 80;
            if (portStr != null) {
                try {
                    // The group still holds the leading colon; only digits can follow it, so only
                    // an over-long number reaches the catch.
                    port = Integer.parseInt(portStr.substring(1)); // you need to remove the ':' character '
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException(
                        String.format("Gateway address \"%s\" invalid port.", addr), ex);
                }
            }

            // The authority is built as host:port, e.g. "foo:80" when no port was given.
            return new URI(scheme, hostName + ":" + port, path, null, null);
        } else {
            matcher = GATEWAY_ADDRESS.matcher(addr);
            if (matcher.matches()) {
                scheme = matcher.group(1);

                String hostName = matcher.group(2);

                String portStr = matcher.group(3) != null ? matcher.group(3) : null;
                if (portStr == null) {
                    // A missing port takes the scheme's default, ":443" for https and ":80"
                    // otherwise.
                    portStr = scheme.equals("https") ? ":443" : ":80";
                }

                int remainingIndex = findIndexAfterLastMatchingGroup(matcher);

                String path = remainingIndex >= 0 ? addr.substring(remainingIndex) : "";
                path = path.endsWith("/") ? path : path + "/";

                return new URI(scheme, hostName + portStr, path, null, null);
            } else {
                // Any other string is taken as a URI as it stands, only with a trailing slash
                // added.
                return new URI(addr.endsWith("/") ? addr : addr + "/");
            }
        }
    }

    /**
     * Returns the end offset of the last consecutive non-null group, the start of the match if
     * group 1 is null, or -1 if the matcher holds no successful match.
     */
    static int findIndexAfterLastMatchingGroup(Matcher m) {
        int remainingIndex;
        try {
            // This throws IllegalStateException when the matcher has no successful match, which
            // the catch turns into -1.
            m.group(); // Just return whole match if no items match
            remainingIndex = m.start();

            // See if we can figure out how long of a path we can extract from the URL
            for (int i = 1; i <= m.groupCount() && m.group(i) != null; i++) {
                // Stops at the first null group, so for "foo:1234" it ends at offset 8, after
                // ":1234", since group 3 is null.
                remainingIndex = m.end(i);
            }
        } catch (IllegalStateException e) {
            remainingIndex = -1;
        }
        return remainingIndex;
    }

}
