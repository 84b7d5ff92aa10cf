/*
 * Gateway commissioning helpers: loading and saving plain and JSON properties files, probing a
 * local port and a remote host, working out and persisting the platform edition, and reading one
 * param value from an XML file. JSON properties whose keys start with a registered prefix become
 * SupplementalResource objects rather than plain strings. Edition state flows through setEdition,
 * which updates the "edition" system property and PlatformEdition and records in EDITION_CHANGED
 * whether the value differs. maybeWriteEditionToConf and maybeCreateJreTmpFolder act only when
 * that flag is set, so setEdition has to run before them. The two Gson instances are shared static
 * configurations.
 */
package com.garvozo.ignition.gateway.commissioning.utils;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.PublicJsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.commissioning.resources.SupplementalLicenseResource;
import com.garvozo.ignition.gateway.commissioning.resources.SupplementalResource;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategyConfig;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.gson.LeasedActivationGson;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jspecify.annotations.NonNull;
import org.xml.sax.helpers.DefaultHandler;

public final class CommissioningUtils {

    public static final String LOG_PREFIX = "Commissioning";

    private static final LoggerEx LOG = new LoggerEx.Builder().build(LOG_PREFIX);

    /**
     * Matches wrapper lines such as "wrapper.java.additional.3=-Xmx1g", including ones commented
     * out with a leading '#'. Group 1 is the numeric index and group 2 is the value after '='.
     */
    private static final Pattern PARAMETER_PATTERN = Pattern.compile("#?wrapper\\.java\\.additional\\.(\\d+)=(.*)");

    // set when setEdition changes the edition
    static final AtomicBoolean EDITION_CHANGED = new AtomicBoolean(false);

    /**
     * Extends the leased activation Gson with JSON web key adapters at the INCLUDE_SYMMETRIC and
     * INCLUDE_PRIVATE output levels, so symmetric and private key material is written into the
     * JSON. It also registers the leased license config adapter.
     */
    public static final Gson LEASED_ACTIVATION_GSON = LeasedActivationGson.newGson().newBuilder()
        .registerTypeHierarchyAdapter(JsonWebKey.class,
                                      new JsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.INCLUDE_SYMMETRIC))
        .registerTypeHierarchyAdapter(PublicJsonWebKey.class,
                                      new PublicJsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE))
        .registerTypeAdapter(LeasedActivationStrategyConfig.LeasedLicenseConfig.class,
                             new LeasedActivationStrategyConfig.GsonAdapter(true))
        .create();

    /**
     * Writes pretty-printed JSON without HTML escaping and keeps null values.
     * SupplementalLicenseResource gets its own adapter.
     */
    public static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(SupplementalLicenseResource.class, new SupplementalLicenseResource.GsonAdapter())
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .serializeNulls()
        .create();

    /**
     * Maps a key prefix to the resource class used for JSON members whose keys start with that
     * prefix.
     */
    private static final Map<String, Class<? extends SupplementalResource>> supplementalResourceKeysToClasses = new HashMap<>();

    static {
        supplementalResourceKeysToClasses.put("supplemental.license.", SupplementalLicenseResource.class);
    }

    private CommissioningUtils() {
    }

    /**
     * Fetch a properties file. The resulting properties file will be empty if it cannot be found.
     *
     * @param propsFile file to load
     * @return properties from file
     */
    public static Properties loadProperties(@NonNull File propsFile) {
        // A missing file gives empty Properties, and any exception while reading is swallowed.
        Properties temp = new Properties();
        if (propsFile.exists()) {
            try (
                InputStream inputStream = new FileInputStream(propsFile);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader)
            ) {
                temp.load(bufferedReader);
            } catch (Exception ignored) {
            }
        }
        return temp;
    }

    public static void writePropsToFile(@NonNull Properties properties, @NonNull File file) {
        // Write config to file
        try (
            FileOutputStream outputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter)
        ) {
            if (!properties.isEmpty()) {
                properties.store(bufferedWriter, "commissioning");
            }
        } catch (IOException e) {
            // Write failures are logged and not rethrown, so callers cannot tell that the save
            // failed.
            LOG.error("unable to save property file " + file.getName(), e);
        }
    }

    public static void writeCommissioningProps(@NonNull Properties commissioningProps, @NonNull File commissioningPropsFile) {
        try (FileOutputStream outputStream = new FileOutputStream(commissioningPropsFile)) {
            if (!commissioningPropsFile.exists()) {
                FileUtils.touch(commissioningPropsFile);
            }

            // Writes the Properties as one JSON document using GSON's pretty-printing and
            // null-keeping settings.
            String json = GSON.toJson(commissioningProps, Properties.class);
            IOUtils.write(json, outputStream, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            // write failures are ignored
        }
    }

    /**
     * A missing file or an IOException gives empty Properties. Any other exception from parsing
     * propagates, because only IOException is caught.
     */
    public static Properties loadJsonProperties(@NonNull File propertiesFile, @NonNull Map<String, SupplementalResource> supplementalResources) {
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
     * Expects a top-level JSON object and fills the caller's supplementalResources map as a side
     * effect. For example, member "supplemental.license.main" becomes a
     * SupplementalLicenseResource named "main", while every other member is stored as a string
     * property. A resource that fails to parse is logged and skipped, and a later resource with
     * the same name replaces an earlier one.
     */
    public static Properties loadJsonProperties(@NonNull InputStreamReader inputStreamReader, @NonNull Map<String, SupplementalResource> supplementalResources) {
        Properties props = new Properties();
        JsonElement topLevel = JsonParser.parseReader(inputStreamReader);
        topLevel.getAsJsonObject().entrySet().forEach(entry -> {
            Optional<Map.Entry<String, Class<? extends SupplementalResource>>> stringClassEntry = supplementalResourceKeysToClasses.entrySet().stream()
                .filter(classEntry -> entry.getKey().startsWith(classEntry.getKey()))
                .findFirst();
            if (stringClassEntry.isPresent()) {
                try {
                    SupplementalResource resource = GSON.fromJson(entry.getValue(), stringClassEntry.get().getValue());
                    resource.setName(entry.getKey().replace("supplemental.license.", ""));
                    supplementalResources.put(resource.getName(), resource);
                } catch (Exception e) {
                    LOG.warnf("unable to parse supplemental license %s", entry.getKey(), e);
                }
            } else {
                props.put(entry.getKey(), entry.getValue().getAsString());
            }
        });

        return props;
    }

    /**
     * Launch a server socket on the supplied port. If it fails, return false. It's only meant to indicate if the
     * port is likely being used by another service, so even a return of "true" isn't definitive.
     *
     * @param port  port number to check
     * @return if the port is available
     */
    public static boolean portIsAvailable(int port) {
        // Binding succeeds only if nothing else holds the port on any local address. Closing the
        // socket at once frees the port again. Port 0 binds an ephemeral port, so it always
        // reports true when binding succeeds.
        try (ServerSocket sock = new ServerSocket(port)) {
            sock.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean commissioningJsonExists() {
        // The presence of commissioning.json in the data dir is what counts as having been
        // commissioned.
        return SystemManagerImpl.get().getDataDir().toPath()
            .resolve("commissioning.json").toFile().exists();
    }

    public static boolean restoreFileStaged() {
        return IgnitionGateway.getRecentBackupFile(SystemManagerImpl.get().getDataDir().listFiles()) != null;
    }

    /**
     * getEdition returns null only when commissioning.json is absent. So "NOT_SET" means neither
     * commissioning.json nor a staged backup exists, and "" means no edition is set but a backup
     * file is staged.
     */
    public static String getEditionString() {
        PlatformEdition edition = getEdition();
        if (edition == null) {
            if (!commissioningJsonExists() && !restoreFileStaged()) {
                return "NOT_SET";
            }
            return "";
        }
        return edition.toString();
    }

    public static PlatformEdition getEdition() {
        return getEdition(commissioningJsonExists(), SystemProps.PLATFORM_EDITION.getValueOrNull());
    }

    /**
     * Returns null only when the property is unset and the gateway was never commissioned.
     * Otherwise the property value, even a null one, goes to PlatformEdition.from.
     */
    static PlatformEdition getEdition(boolean wasCommissioned, String editionPropertyValue) {
        // if the edition property was not set and we were never commissioned, we can consider that "unset"
        if (editionPropertyValue == null && !wasCommissioned) {
            return null;
        }

        // otherwise use the edition system property
        return PlatformEdition.from(editionPropertyValue);
    }

    public static boolean editionWasChanged() {
        return EDITION_CHANGED.get();
    }

    public static void setEdition(PlatformEdition edition) {
        // The flag reflects only the most recent call. For example, setting edge when the previous
        // property was null sets it to true, and setting edge again sets it back to false.
        String previousEdition = System.setProperty("edition", edition.toString());
        PlatformEdition.init(edition);
        EDITION_CHANGED.set(!Objects.equals(previousEdition, edition.toString()));
    }

    public static void maybeWriteEditionToConf() throws IOException {
        // Runs only after an edition change to a non-blank edition. It reads the whole
        // ignition.conf from the data dir and writes it back with the edition lines replaced by
        // setEditionInLines.
        if (EDITION_CHANGED.get() && !PlatformEdition.get().toString().isBlank()) {
            File ignitionConf = SystemManagerImpl.get().getDataDir().toPath()
                .resolve("ignition.conf")
                .toFile();
            List<String> confLines = FileUtils.readLines(ignitionConf, StandardCharsets.UTF_8.name());
            FileUtils.writeLines(ignitionConf, StandardCharsets.UTF_8.name(), setEditionInLines(confLines, PlatformEdition.get().toString()));
        }
    }

    public static void maybeCreateJreTmpFolder() throws IOException {
        // Only for the edge edition after a change. It creates jre-tmp under the base dir, the
        // folder named by the -Djava.io.tmpdir=jre-tmp line that setEditionInLines adds for edge.
        if (EDITION_CHANGED.get() && PlatformEdition.isEdge()) {
            Path jreTmp = SystemManagerImpl.get().getBaseDir().toPath().resolve("jre-tmp");
            Files.createDirectories(jreTmp);

            try {
                // World-writable with the sticky bit so the relocated JVM temp directory is usable
                // by whatever user runs the service, while users can only remove their own files.
                Files.setPosixFilePermissions(jreTmp, PosixFilePermissions.fromString("rwxrwxrwx"));
                // The octal mode 01777 includes the sticky bit, which a PosixFilePermissions
                // string cannot express, so it is set separately through the unix attribute view.
                Files.setAttribute(jreTmp, "unix:mode", 01777);
            } catch (Throwable ignored) {
                // this will fail on windows, but that is fine
            }
        }
    }

    /**
     * Replaces any existing edition line in place keeping its index, and for edge also adds a
     * tmpdir line. For edge an existing tmpdir line is rewritten in place keeping its index;
     * otherwise it is dropped.
     */
    static List<String> setEditionInLines(List<String> lines, String edition) {
        int highestPatternNumber = 0;
        int lastPatternMatchLine = 0;
        boolean editionWasSet = false;
        boolean tempDirWasSet = !"edge".equalsIgnoreCase(edition);
        List<String> newLines = new ArrayList<>();
        for (String line : lines) {
            Matcher matcher = PARAMETER_PATTERN.matcher(line);
            // Once both lines are handled, matching stops, so later wrapper lines no longer move
            // the insertion point or the counter.
            if (!(editionWasSet && tempDirWasSet) && matcher.matches()) {
                lastPatternMatchLine = lines.indexOf(line);
                if (matcher.groupCount() == 2) {
                    highestPatternNumber = Integer.parseInt(matcher.group(1));
                    if (matcher.group(2).contains("-Dedition")) {
                        // Keeps the line's own index but drops any leading '#', so a commented-out
                        // edition line becomes active.
                        newLines.add(String.format("wrapper.java.additional.%d=-Dedition=%s", highestPatternNumber, edition));
                        editionWasSet = true;
                        continue;
                    } else if (matcher.group(2).contains("-Djava.io.tmpdir")) {
                        if ("edge".equalsIgnoreCase(edition)) {
                            newLines.add(String.format("wrapper.java.additional.%d=-Djava.io.tmpdir=jre-tmp", highestPatternNumber));
                        }
                        tempDirWasSet = true;
                        continue;
                    }
                }
            }
            newLines.add(line);
        }
        if (!editionWasSet) {
            // Inserted right after the last matched wrapper line, numbered one above that line's
            // index.
            newLines.add(++lastPatternMatchLine, String.format("wrapper.java.additional.%d=-Dedition=%s", ++highestPatternNumber, edition));
        }
        if (!tempDirWasSet) {
            // Incrementing again places the tmpdir line directly after a newly inserted edition
            // line, with the following number.
            newLines.add(++lastPatternMatchLine, String.format("wrapper.java.additional.%d=-Djava.io.tmpdir=jre-tmp", ++highestPatternNumber));
        }
        return newLines;
    }

    /**
     * Method to trawl the provided xml file for the given {@code entry}. This uses a SAX parser and will only operate for
     * a specific Gateway param-value pair i.e. {@code <param-name>ParamName</param-name><param-value>ParamValue</param-value>}.
     *
     * @param xmlFile the xml file to read
     * @param entry the param-name to look for
     * @return The specific value for the given {@code entry}, or null if it was not found
     * @throws Exception in the event that the file could not be read or parsed.
     */
    public static String getWebXmlParam(File xmlFile, String entry) throws Exception {
        try (FileInputStream stream = new FileInputStream(xmlFile)) {
            // The handler gathers the value during parsing, and getValue is read only after parse
            // returns.
            SAXParserFactory factory = XMLUtil.createSafeSAXParserFactory();
            SAXParser parser = factory.newSAXParser();
            SimpleWebXmlParamHandler handler = new SimpleWebXmlParamHandler(entry);
            parser.parse(stream, handler);
            return handler.getValue();
        }
    }

    public static boolean canReachIA() {
        // Tries a TCP connect to the host of LEASED_ACTIVATION_AUTHORITY_URI with a 3000 ms
        // timeout. When the URI has no explicit port, it uses 443 for https and 80 otherwise. Any
        // IOException, including a timeout or an unresolved host, returns false.
        try (Socket socket = new Socket()) {
            String host = LicenseManagerImpl.LEASED_ACTIVATION_AUTHORITY_URI.getHost();
            int port = LicenseManagerImpl.LEASED_ACTIVATION_AUTHORITY_URI.getPort();
            if (port < 0) {
                String scheme = LicenseManagerImpl.LEASED_ACTIVATION_AUTHORITY_URI.getScheme();
                if ("https".equalsIgnoreCase(scheme)) {
                    port = 443;
                } else {
                    port = 80;
                }
            }
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, 3000);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * characters keeps the trimmed text of the latest chunk. When a param-name ends with text
     * equal to entry, readNext is armed, and the next param-value to end supplies the value.
     * Because value is overwritten each time, the last matching pair in the document wins.
     */
    private static class SimpleWebXmlParamHandler extends DefaultHandler {

        private final String entry;
        private String currentField;
        private String value;
        private boolean readNext = false;

        public SimpleWebXmlParamHandler(String entry) {
            this.entry = entry;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("param-name".equalsIgnoreCase(qName)) {
                if (this.entry.equals(currentField)) {
                    readNext = true;
                }
            } else if (readNext && "param-value".equalsIgnoreCase(qName)) {
                value = currentField;
                readNext = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int end) {
            // The third argument is a length, not an end index, which is how the String(char[],
            // offset, count) constructor uses it.
            currentField = new String(ch, start, end);
            currentField = currentField.trim();
        }

        public String getValue() {
            return value;
        }
    }
}
