/*
 * Exposes file helpers to Jython scripts under the "system.file" mount path. Each operation builds
 * a java.io.File from the given path, checks existence, type and permissions, and turns any
 * IOException into a Python IOError so script callers see Python exceptions. The writers create
 * missing parent directories and the file itself, then open a stream in either append or overwrite
 * mode. The readers copy the file through a 1024-element buffer until the end of the stream.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

import org.python.core.Py;

@PythonBuiltinLib(scope = "A", mountPath = "system.file")
public class FileUtilities {
    static {
        // Registers a bundle under the class's simple name, the same string each function passes
        // as docBundlePrefix; the last argument turns the class name into a slash-separated path.
        BundleUtil.get().addBundle(FileUtilities.class.getSimpleName(), FileUtilities.class.getClassLoader(), FileUtilities.class.getName().replace('.', '/'));
    }

    @NoHint
    public static void main(String[] args) {
        try {
            File file = new File("C:\\binary.bin");
            FileOutputStream fout = new FileOutputStream(file);
            // Writes 256 bytes, one per value from 0 to 255 in order; write(int) keeps only the
            // low 8 bits.
            for (int i = 0; i <= 255; i++) {
                fout.write(i);
            }
            fout.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @ScriptFunction(docBundlePrefix = "FileUtilities")
    public static String getTempFile(@ScriptArg("extension")String extension) {
        try {
            // The name starts with "ign" and ends with a dot plus the extension, so "csv" gives a
            // name ending in ".csv".
            File file = File.createTempFile("ign", "."+extension);
            // The file is removed only when the JVM exits normally, so the returned path stays
            // valid for the rest of the process.
            file.deleteOnExit();
            return file.getPath();
        }
        catch (IOException e) {
            throw Py.IOError(e);
        }
    }

    @ScriptFunction(docBundlePrefix = "FileUtilities")
    public static boolean fileExists(@ScriptArg("filepath") String filename) {
        File f = new File(filename);
        // This is also true for directories, so true does not mean the path can be read as a file.
        return f.exists();
    }

    @NoHint
    public static void writeFile(String filename, byte[] data) {
        // With append false, any existing content is replaced.
        writeFile(filename, data, false);
    }

    @ScriptFunction(docBundlePrefix = "FileUtilities")
    public static void writeFile(@ScriptArg("filepath")String filename, @ScriptArg("data")byte[] data, @ScriptArg(value="append", optional=true)boolean append) {
        File f = new File(filename);

        // A directory at the path is rejected before anything is created or opened.
        if (f.exists() && !f.isFile())
            throw Py.IOError("File '" + filename + "' isn't a file.");
        if(f.exists() && !f.canWrite())
            throw Py.IOError("File '" + filename + "' isn't writeable.");
        // mkdirs creates every missing ancestor; a bare file name has a null parent, so no
        // directory is made.
        if (!f.exists()) {
            try {
                File parent = f.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                f.createNewFile();
            } catch (IOException e) {
                throw Py.IOError(e);
            }
        }

        try {
            // When append is true, bytes go after the existing content; when it is false, the file
            // is truncated first.
            FileOutputStream fout = new FileOutputStream(f, append);
            fout.write(data);
            fout.close();
        }
        catch (FileNotFoundException e) {
            throw Py.IOError("File '" + filename + "' doesn't exist or isn't a file.");
        } catch (IOException e) {
            throw Py.IOError(e);
        }
    }

    @NoHint
    public static void writeFile(String filename, String data) {
        writeFile(filename, data, false);
    }

    /**
     * Same checks and creation steps as the byte overload, but FileWriter encodes the text with
     * the platform default charset.
     */
    @ScriptFunction(docBundlePrefix = "FileUtilities")
    public static void writeFile(@ScriptArg("filepath")String filename, @ScriptArg("charData")String data, @ScriptArg(value="append", optional=true) boolean append) {
        File f = new File(filename);

        if (f.exists() && !f.isFile())
            throw Py.IOError("File '" + filename + "' isn't a file.");
        if(f.exists() && !f.canWrite())
            throw Py.IOError("File '" + filename + "' isn't writeable.");
        if (!f.exists()) {
            try {
                File parent = f.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                f.createNewFile();
            } catch (IOException e) {
                throw Py.IOError(e);
            }
        }

        try {
            FileWriter writer = new FileWriter(f, append);
            writer.write(data);
            writer.close();
        }
        catch (FileNotFoundException e) {
            throw Py.IOError("File '" + filename + "' doesn't exist or isn't a file.");
        } catch (IOException e) {
            throw Py.IOError(e);
        }
    }

    @ScriptFunction(docBundlePrefix = "FileUtilities")
    public static String readFileAsString(@ScriptArg("filepath") String filename) {
        File f = new File(filename);
        // isFile is false both for a missing path and for a directory, so one message covers both
        // cases.
        if (!f.isFile())
            throw Py.IOError("File '" + filename + "' doesn't exist or isn't a file.");
        if(!f.canRead())
            throw Py.IOError("File '" + filename + "' isn't readable.");

        try {
            Reader reader = new FileReader(f);
            StringBuilder sb = new StringBuilder();

            char[] buf = new char[1024];
            int charsRead = 0;

            // read returns -1 only at end of input, and the last chunk may fill the buffer only
            // partly, so only charsRead chars are appended.
            while ((charsRead = reader.read(buf)) != -1) {
                sb.append(buf, 0, charsRead);
            }

            reader.close();

            return sb.toString();
        }
        catch (FileNotFoundException e) {
            throw Py.IOError("File '" + filename + "' doesn't exist or isn't a file.");
        } catch (IOException e) {
            throw Py.IOError(e);
        }
    }

    @ScriptFunction(docBundlePrefix = "FileUtilities")
    public static byte[] readFileAsBytes(@ScriptArg("filepath")String filename) {
        File f = new File(filename);
        if (!f.isFile())
            throw Py.IOError("File '" + filename + "' doesn't exist or isn't a file.");
        if(!f.canRead())
            throw Py.IOError("File '" + filename + "' isn't readable.");

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            FileInputStream fin = new FileInputStream(f);

            int bytesRead;
            // As with the char reader, only bytesRead bytes are copied; a 2500-byte file takes
            // reads of 1024, 1024 and 452.
            while ((bytesRead = fin.read(buf)) != -1) {
                byteOut.write(buf, 0, bytesRead);
            }
            fin.close();
            byteOut.close();
            return byteOut.toByteArray();
        }
        catch (FileNotFoundException e) {
            throw Py.IOError("File '" + filename + "' doesn't exist or isn't a file.");
        } catch (IOException e) {
            throw Py.IOError(e);
        }
    }
}
