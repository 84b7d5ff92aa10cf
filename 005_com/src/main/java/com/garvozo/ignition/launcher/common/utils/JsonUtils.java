package com.garvozo.ignition.launcher.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.garvozo.ignition.launcher.common.config.base.UpgradeSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

public final class JsonUtils {

    /**
     * Lenient parsing accepts relaxed JSON in hand-edited launch files. Output keeps nulls and
     * does not escape HTML characters.
     */
    private static final Gson READER = new GsonBuilder()
        .disableHtmlEscaping()
        .setLenient()
        .create();
    private static final Gson WRITER = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .serializeNulls()
        .create();


    @Nullable
    public static <V> V readObject(File file, Class<V> clazz) throws IOException, JsonParseException {
        // Missing files fail here as an IOException, but any parse failure yields null through the
        // stream-based fromJson.
        if (!file.exists()) {
            throw new IOException("Unable to create the missing launch file: " + file.getAbsolutePath());
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            return fromJson(fis, clazz);
        }
    }



    /**
     * Writes all property values of the bean to the target file
     *
     * @param file the file to put Json in
     * @param bean     the values to add
     * @return a boolean indication if the properties were written to file
     */
    public static <T> boolean writeAllProps(File file, T bean) {
        File outFile = file;
        try {
            writeObject(outFile, bean);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes a file, creating it if missing, and populates it with correctly formated Json
     *
     * @param file where to send the content.
     * @param object     converted to Json, made into the contents
     * @throws IOException if we can't create or write the file
     */
    public static <T> void writeObject(File file, T object) throws IOException {
        // Uses the runtime class so subclass fields are serialized too; a null object throws an
        // NPE here.
        String json = toJson(object, object.getClass());

        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Unable to create target file");
        }

        // false means the file is truncated and rewritten each time, not appended to.
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String toJson(Object serializationObject, Type type) {
        return WRITER.toJson(serializationObject, type);
    }

    @Nullable
    public static <T> T fromJson(InputStream jsonStream, Type type) {
        try {
            T t = READER.fromJson(new InputStreamReader(jsonStream, StandardCharsets.UTF_8), type);
            // Config beans that support upgrading are migrated right after they are parsed, so
            // callers always get the current shape.
            if (t instanceof UpgradeSupport) {
                ((UpgradeSupport) t).upgradeAll();
            }

            return t;
        } catch(Exception e) {
            return null;
        }
    }

    public static <T> T fromJson(String jsonString, Type t) throws JsonParseException {
        T instance = READER.fromJson(jsonString, t);
        if (instance instanceof UpgradeSupport) {
            ((UpgradeSupport) instance).upgradeAll();
        }
        return instance;
    }

    private JsonUtils() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
