/*
 * Exposes host utilities to scripts: launching operating-system commands, reading system
 * properties, beeping, playing WAV audio from a file, URL or byte array, and converting between
 * Jython objects and JSON text. The static initializer registers a resource bundle under the
 * class's simple name, which the docBundlePrefix lookups of the annotated methods use. Shorter
 * overloads fill in defaults and forward to the fullest one. The class stays abstract so a
 * subclass supplies asynchronous invocation and session listing.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONObject2;
import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyDictionary;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;

@PythonBuiltinLib(mountPath = "system.util", scope = "A")
public abstract class SystemUtilities {
    static {
        //initialize resource bundles for the scripting API docs
        BundleUtil.get().addBundle(SystemUtilities.class.getSimpleName(),
                SystemUtilities.class.getClassLoader(),
                SystemUtilities.class.getName().replace('.', '/'));
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static void execute(@ScriptArg("commands") String[] commands) throws IOException {
        // The Process from exec is discarded, so this returns once the command starts, without
        // waiting for it or reading its output; each array element is one argument, with no shell
        // parsing.
        Runtime.getRuntime().exec(commands);
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static String getProperty(@ScriptArg("propertyName") String name) {
        return System.getProperty(name);
    }
    
    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static void playSoundClip(@ScriptArg("wavFile") String wavFile) throws IOException {
        playSoundClip(wavFile, 1.0, true);
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static void playSoundClip(@ScriptArg("wavFile") String wavFile,
                                     @ScriptArg(value = "volume", optional = true)
                                     double volume,
                                     @ScriptArg(value = "wait", optional = true)
                                     boolean wait) throws IOException {
        byte[] bytes;
        // An existing local file wins; otherwise the text is parsed as a URL and read fully, and
        // text that is neither raises a Python ValueError. Read failures propagate as IOException.
        File file = new File(wavFile);
        if (file.exists()) {
            bytes = FileUtils.readFileToByteArray(file);
        } else {
            try {
                URL url = new URL(wavFile);
                URLConnection con = url.openConnection();
                InputStream is = con.getInputStream();
                bytes = IOUtils.toByteArray(is);
                IOUtils.closeQuietly(is);
            } catch (MalformedURLException ex) {
                throw Py.ValueError("Unable to open file/url: " + wavFile);
            }
        }
        playSoundClip(bytes, volume, wait);
    }

    @NoHint
    public static void playSoundClip(@ScriptArg("wavBytes") byte[] soundData) throws IOException {
        playSoundClip(soundData, 1.0, true);
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static void playSoundClip(@ScriptArg("wavBytes") byte[] soundData,
                                     @ScriptArg(value = "volume", optional = true)
                                     double volume,
                                     @ScriptArg(value = "wait", optional = true)
                                     boolean wait) throws IOException {
        // Checked outside the try, so this ValueError reaches the script as is rather than being
        // rewrapped by the generic catch below.
        if (soundData == null || soundData.length <= 0) {
            throw Py.ValueError("Sound bytes cannot be None or empty");
        }
        try {
            AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(soundData));
            AudioFormat format = stream.getFormat();
            DataLine.Info info = new DataLine.Info(Clip.class, stream.getFormat(), ((int) stream.getFrameLength() * format.getFrameSize()));
            Clip clip = (Clip) AudioSystem.getLine(info);
            clip.open(stream);
            FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            // Converts the linear factor to decibels as 20·log10(volume): 1.0 gives 0 dB, 0.5
            // about -6.02 dB, and 0 gives negative infinity, which the next line clamps to the
            // control's minimum.
            float dB = (float) (Math.log(volume) / Math.log(10.0) * 20.0);
            // Clamps to the control's supported range because FloatControl.setValue throws
            // IllegalArgumentException for values outside it.
            dB = Math.max(gainControl.getMinimum(), Math.min(gainControl.getMaximum(), dB));
            gainControl.setValue(dB);

            // The one-element array lets the anonymous listener set a flag that the calling thread
            // reads; both sides touch it under lock.
            final boolean[] done = new boolean[]{false};
            final Object lock = new Object();
            clip.addLineListener(new LineListener() {
                @Override
                public void update(LineEvent event) {
                    if (event.getType() == LineEvent.Type.STOP) {
                        ((Clip) (event.getSource())).close();
                        synchronized (lock) {
                            done[0] = true;
                            lock.notify();
                        }
                    }
                }
            });

            clip.setFramePosition(0);
            clip.start();
            synchronized (lock) {
                // With wait false the loop never runs and the method returns while the clip plays.
                // Otherwise the 50 ms timed wait rechecks the flag under the lock until the STOP
                // listener sets it; an interrupt here is wrapped by the generic catch.
                while (wait && !done[0])
                    lock.wait(50);
            }
        } catch (LineUnavailableException e) {
            // An unavailable audio line becomes a Python RuntimeError; any other exception, such
            // as an unsupported audio format, is wrapped by Py.JavaError.
            throw Py.RuntimeError("Audio playback capability not available.");
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public final void invokeAsynchronous(@ScriptArg("function") PyObject fun) {
        // An instance method, unlike the static helpers, so it needs a concrete subclass; the
        // scheduling itself is left entirely to _invokeAsyncImpl.
        _invokeAsyncImpl(fun);
    }

    protected abstract void _invokeAsyncImpl(PyObject fun);


    @NoHint
    public static Logger logger(String loggerName) {
        return Logger.getLogger(loggerName);
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static String jsonEncode(@ScriptArg("pyObj") PyObject pyObj) throws JSONException {
        if (pyObj == null) {
            return "null";
        }
        // Classes are matched exactly, so subclasses of these Jython types fall through to the
        // null return, except strings, which use instanceof; an unmatched type such as a set also
        // returns null. PyLong is printed from its BigInteger, keeping every digit.
        if (pyObj.getClass() == PyLong.class) {
            return (((PyLong) (pyObj)).getValue().toString());
        } else if (pyObj.getClass() == PyInteger.class || pyObj.getClass() == PyFloat.class) {
            return pyObj.toString();
        } else if (pyObj instanceof PyString) {
            return JSONObject.valueToString(pyObj.toString());
        } else if (pyObj.getClass() == PyBoolean.class) {
            return JSONObject.valueToString(((PyBoolean) (pyObj)).getBooleanValue()).toString();
        } else if (pyObj.getClass() == PyDictionary.class || pyObj.getClass() == PyList.class || pyObj.getClass() == PyTuple.class) {
            return (JSONObject.valueToString(pyObj));
        }
        return null;
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public static PyObject jsonDecode(@ScriptArg("jsonString") String jsonString) throws JSONException {
        if (jsonString == null) {
            return Py.None;
        }
        // stringToValue turns JSON literals such as true, 42 or null into Java values and hands
        // any other text back as a String, so a String result means an array, an object or plain
        // text.
        Object obj = JSONObject.stringToValue(jsonString);

        //Detect what kind of value comes back from stringToValue by checking its type.
        if (obj instanceof String) {
            //either a JSONArray or JSONObject, try to create a JSONArray out of it
            try {
                // An array is tried first; a parse failure is swallowed so the object attempt
                // below runs.
                JSONArray array = new JSONArray(jsonString);
                PyList list = new PyList();
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.opt(i);
                    // String elements become PyString directly; anything else is decoded again
                    // from its toString text, so nested arrays and objects recurse: [1,"a",[2]]
                    // yields [1, 'a', [2]].
                    list.add(item instanceof String ? new PyString((String) item) : jsonDecode(item.toString()));
                }
                return list;
            } catch (JSONException e) {
            }

            //looks like we have a JSONObject, decode it
            try {
                JSONObject jsonObj = new JSONObject2(jsonString);
                PyDictionary dict = new PyDictionary();
                Iterator<String> objIt = jsonObj.keys();
                while (objIt.hasNext()) {
                    String key = objIt.next();
                    Object value = jsonObj.get(key);
                    // Values follow the array rule: strings stay PyString, everything else is
                    // decoded recursively from its text.
                    dict.put(new PyString(key), value instanceof String ? new PyString((String) value) : jsonDecode(value.toString()));
                }
                return dict;
            } catch (JSONException e) {
            }

            //scripter probably just passed in a non-JSON string, handle it
            //strip off any quotes
            StringBuffer charRep = new StringBuffer(jsonString);
            // Only a pair of surrounding double quotes is stripped, and only for text of two or
            // more characters: a quoted "abc" decodes to abc, while a lone quote character comes
            // back unchanged.
            if(charRep.length() > 1 && charRep.charAt(0)=='\"' && charRep.charAt(charRep.length()-1)=='\"'){
                charRep.deleteCharAt(0);
                charRep.deleteCharAt(charRep.length()-1);
            }

            return new PyString(charRep.toString());

        } else if (obj instanceof Integer) {
            if (((Integer)obj).compareTo(Integer.valueOf(PyInteger.MAX_INT.intValue())) > 0)
                return new PyLong(((Integer)obj).intValue());
        }
        // The JSON null marker maps to Python None; the remaining Java value, such as a Boolean,
        // Integer or Double, is converted by Py.java2py into its Jython counterpart.
        if (obj.getClass().isInstance(JSONObject.NULL)) {
            obj = Py.None;
        }
        obj = Py.java2py(obj);
        return (PyObject) obj;
    }

    //
    // getSessionInfo Dispatch methods
    //

    @NoHint
    public DatasetUtilities.PyDataSet getSessionInfo() {
        // Both shorter overloads pass null for the filters they lack and carry NoHint, so only the
        // two-filter overload is documented.
        return _getSessionInfo(null, null);
    }

    @NoHint
    public DatasetUtilities.PyDataSet getSessionInfo(String unameFilter) {
        return _getSessionInfo(unameFilter, null);
    }

    @ScriptFunction(docBundlePrefix = "SystemUtilities")
    public DatasetUtilities.PyDataSet getSessionInfo(@ScriptArg(value = "usernameFilter", optional = true) String unameFilter,
                                                     @ScriptArg(value = "projectFilter", optional = true) String projectFilter) {
        return _getSessionInfo(unameFilter, projectFilter);
    }

    /**
     * Implemented by subclasses; each getSessionInfo overload funnels into it, with null for any
     * filter not given.
     */
    @NoHint
    public abstract DatasetUtilities.PyDataSet _getSessionInfo(String unameFilter, String projectFilter);
}
