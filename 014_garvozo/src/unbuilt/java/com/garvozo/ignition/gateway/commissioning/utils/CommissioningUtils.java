package com.garvozo.ignition.gateway.commissioning.utils;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.commissioning.resources.SupplementalLicenseResource;
import com.garvozo.ignition.gateway.commissioning.resources.SupplementalResource;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Static helpers for commissioning: reading and writing plain and JSON property files, checking
 * root access, locating the internal database and resolving the edition.
 */
public class CommissioningUtils {

  private static LoggerEx log = new LoggerEx.Builder().build("Commissioning");

  /**
   * Registering the license adapter lets supplemental license entries in JSON property files be
   * parsed into SupplementalLicenseResource; nulls are serialized so keys with null values survive
   * a write.
   */
  public static final Gson GSON =
    new GsonBuilder().registerTypeAdapter(SupplementalLicenseResource.class, new SupplementalLicenseResource.GsonAdapter())
      .disableHtmlEscaping()
      .setPrettyPrinting()
      .serializeNulls()
      .create();

  /**
   * Maps a key prefix to the resource class its JSON value is parsed into; a property key starting
   * with a prefix is taken out of the plain properties.
   */
  private static final Map<String, Class<? extends SupplementalResource>> supplementalResourceKeysToClasses = new HashMap<>();

  static {
    supplementalResourceKeysToClasses.put("supplemental.license.", SupplementalLicenseResource.class);
  }

  /**
   * Loads a java.util.Properties file. Read errors are ignored and whatever was loaded
   * up to that point is returned.
   *
   * @param propsFile properties file to parse
   * @return a java.util.Properties representation of the file identified
   */
  public static Properties loadProperties(@NotNull File propsFile) {
    Properties temp = new Properties();
    // A missing file yields empty properties rather than an error.
    if (propsFile.exists()) {
      try (FileInputStream inputStream = new FileInputStream(propsFile)) {
        temp.load(inputStream);
      }
      catch (Exception e) {
        // ignored; return what could be loaded
      }
    }

    return temp;
  }


  /**
   *  Attempts to write a properties object to a file. Do not use for JSON-formatted files
   *
   *  @param properties the properties object to write
   *  @param file the file to write the props object to
   */
  public static void writePropsToFile(@NotNull Properties properties, @NotNull File file) {
    try {
      // Empty properties are never written, so an existing file is left untouched instead of being
      // truncated to a header.
      if (properties.size() != 0) {
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
          properties.store(outputStream, "commissioning");
        }
      }
    } catch (IOException e) {
      log.error("unable to save property file " + file.getName(), e);
    }
  }


  /**
   * Attempts to write some JSON formatted properties to a file
   *
   * @param commissioningProps the properties object to write to file
   * @param commissioningPropsFile the file to write
   */
  public static void writeCommissioningProps(@NotNull Properties commissioningProps, @NotNull File commissioningPropsFile) {
    FileOutputStream outputStream = null;
    try {
      // Creates the file and any missing parent directories before opening it for writing.
      if (!commissioningPropsFile.exists()) {
        FileUtils.touch(commissioningPropsFile);
      }

      outputStream = new FileOutputStream(commissioningPropsFile);
      // Serializing against Properties.class writes the entries as a flat JSON object, the shape
      // loadJsonProperties reads back.
      String json = CommissioningUtils.GSON.toJson(commissioningProps, Properties.class);
      IOUtils.write(json, outputStream, StandardCharsets.UTF_8.name());
    } catch (IOException e) {
      // swallow
    } finally {
      // Runs even when the write fails; write errors are dropped without logging.
      IOUtils.closeQuietly(outputStream);
    }
  }

  /**
   * Loads a JSON formatted properties file. Inline supplemental license data is
   * identified, mapped to a SupplementalResource, and added to the supplemental resource
   * map provided. The remaining properties are returned as a java.util.Properties object.
   *
   * @param propertiesFile the file to read
   * @param supplementalResources a map of supplemental resources that exist
   *
   * @return a java.util.Properties object including all properties that are not supplemental
   * resource props, or empty properties if the file is missing or unreadable. Inline
   * supplemental license property data will be parsed and added to the provided map.
   */
  public static Properties loadJsonProperties(@NotNull File propertiesFile, @NotNull Map<String, SupplementalResource> supplementalResources) {
    if (!propertiesFile.exists()) {
      return new Properties();
    }

    try (FileInputStream inputStream = new FileInputStream(propertiesFile)) {
      return loadJsonProperties(new InputStreamReader(inputStream, StandardCharsets.UTF_8), supplementalResources);
    } catch (IOException e) {
      return new Properties();
    }
  }

  /**
   * Throws if the content is not a JSON object, since getAsJsonObject is called on the parsed
   * root.
   */
  public static Properties loadJsonProperties(@NotNull InputStreamReader inputStreamReader, @NotNull Map<String, SupplementalResource> supplementalResources) {
    Properties props = new Properties();

    JsonParser parser = new JsonParser();
    final JsonElement topLevel = parser.parse(inputStreamReader);
    topLevel.getAsJsonObject().entrySet().forEach(entry -> {
      // Takes the first registered prefix the key starts with; with "supplemental.license."
      // registered, "supplemental.license.abc" matches and "abc" becomes the resource name.
      Optional<Map.Entry<String, Class<? extends SupplementalResource>>> stringClassEntry = supplementalResourceKeysToClasses.entrySet().stream()
        .filter(classEntry -> entry.getKey().startsWith(classEntry.getKey())).findFirst();

      if (stringClassEntry.isPresent()) {
        try {
          SupplementalResource resource = CommissioningUtils.GSON.fromJson(entry.getValue(), stringClassEntry.get().getValue());
          // Removes every occurrence of the prefix, not only the leading one, so a prefix repeated
          // inside the name is also stripped.
          resource.setName(entry.getKey().replace("supplemental.license.", ""));
          // A later entry with the same stripped name replaces an earlier one in the caller's map.
          supplementalResources.put(resource.getName(), resource);
        } catch (Exception e) {
          // One malformed license is logged and skipped so the other entries still load.
          log.warnf("unable to parse supplemental license %s", entry.getKey(), e);
        }
      } else {
        // Non-supplemental values must be JSON primitives; getAsString throws on an object or
        // array.
        props.put(entry.getKey(), entry.getValue().getAsString());
      }
    });

    return props;
  }


  /**
   * Checks for root level daemon access on Linux systems
   *
   * @return true if not running as root on Linux. Always false on other systems
   */
  public static boolean isNotRootLevel() {
    // The default keeps the value non-null when the property is absent; only an exact "linux" name
    // counts as Linux.
    String os = System.getProperty("os.name", "default").toLowerCase(Locale.ENGLISH);

    if ("Linux".equalsIgnoreCase(os)) {
      try {
        Process p = Runtime.getRuntime().exec("id -u");
        byte[] output = new byte[1];
        StringBuilder builder = new StringBuilder();
        // Reads one byte at a time until end of stream; "id -u" prints only ASCII digits and a
        // newline, so per-byte decoding is enough.
        while (p.getInputStream().read(output) > 0) {
          builder.append(new String(output, StandardCharsets.UTF_8));
        }

        p.getInputStream().close();

        // Non-digits such as the trailing newline are stripped, so "0\n" compares as "0", the root
        // user id.
        return !"0".equals(builder.toString().replaceAll("\\D", ""));
      } catch (IOException e) {
        log.warn("unable to determine root level access. disallowing ports below 1023");
        // When the user id cannot be read, the process is treated as not root, which disallows
        // ports below 1023.
        return true;
      }
    }

    return false;
  }

  /**
   * Checks to see if the internal db exists yet
   *
   * @return true if it exists
   */
  public static boolean internalDbExists() {
    StringBuilder idbBuilder = new StringBuilder();
    idbBuilder.append(WebResourceManagerImpl.getDataDir()).append(File.separator);
    idbBuilder.append("db").append(File.separator);
    idbBuilder.append("config.idb");
    String idb = idbBuilder.toString();
    File internalDB = new File(idb);
    return internalDB.exists();
  }
  
  /**
   * Gets the current edition
   * 
   * @return current edition
   */
  public static String getEdition() {
    String s = PlatformEdition.from(System.getProperty("edition")).toString();
    // An empty edition string falls back to "standard".
    if ("".equals(s)) s = "standard";
    return s;
  }
}
