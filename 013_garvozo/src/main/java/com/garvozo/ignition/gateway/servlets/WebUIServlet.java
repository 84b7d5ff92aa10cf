/*
 * Serves an HTML index page built from index-template.html on the classpath. On first use, the
 * template's placeholders are filled with a JSON import map of SystemJS module names to URLs,
 * script tags and favicon links, and the result is memoized. Each request then only substitutes
 * the HTML-escaped gateway system name. An optional JSON override file, whose path comes from a
 * system property, can replace individual module URLs and the whole script list. A gateway that is
 * not RUNNING redirects to /gateway-waiting, and a missing template gives a 500.
 */
package com.garvozo.ignition.gateway.servlets;

import com.google.common.base.Suppliers;
import com.google.common.html.HtmlEscapers;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.web.gateway.web.utils.FaviconUtils;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModuleRegistryImpl;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class WebUIServlet extends HttpServlet {
    /**
     * Default script list, used when there is no override file or the file lists no scripts; the
     * tags are emitted in this order.
     */
    private static final List<String> BOOTSTRAP_SCRIPTS =
        List.of("/res/sys/js/system.min.js", "/res/sys/js/amd.min.js", "/res/sys/js/named-register.min.js");

    private final LoggerEx log;
    /**
     * Built once per servlet instance on the first get. Later changes to the module registry or
     * the override file are not picked up, and a null result from a missing template is cached as
     * well.
     */
    private final Supplier<String> unresolvedIndexHtml;

    /**
     * Resolved on every request rather than in the memoized template, so the current system name
     * is always used.
     */
    static final String GATEWAY_NAME_PLACEHOLDER = "<!-- GATEWAY NAME -->";

    public WebUIServlet() {
        log = LoggerEx.newBuilder().build("WebUIServlet");

        this.unresolvedIndexHtml = Suppliers.memoize(() ->
            readTemplate()
                .map(this::transformTemplate)
                .orElse(null)
        );
    }

    private Optional<String> readTemplate() {
        // A relative resource name, so it is looked up in this class's package.
        try (InputStream stream = getClass().getResourceAsStream("index-template.html")) {
            if (stream != null) {
                return Optional.of(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            } else {
                log.error("Unable to find index-template.html");
            }
        } catch (IOException e) {
            log.error("Error reading index-template.html", e);
        }

        return Optional.empty();
    }

    /**
     * Builds the import map from every registered module, taking the override URL where one
     * exists. It picks the script list, then replaces the import-map, scripts and links
     * placeholders in the template.
     */
    private String transformTemplate(@NonNull String template) {
        SystemJsModuleRegistryImpl systemJsModuleRegistry = IgnitionGateway.get().getWebResourceManager().getSystemJsModuleRegistry();
        Optional<SystemJsOverrideFile> overrides = readOverrideFile();

        JsonObject imports = new JsonObject();
        systemJsModuleRegistry.getModules().forEach(module -> {
            String jsModuleId = module.name();
            // For example, if the override file maps module "foo" to "/dev/foo.js", that URL is
            // used, and modules without an entry keep the registry URL.
            String moduleUrl = overrides.flatMap(o -> o.getOverride(jsModuleId))
                    .orElse(module.url());

            imports.addProperty(jsModuleId, moduleUrl);
        });

        JsonObject importMap = JsonUtilities.asJsonObject("imports", imports);

        // Override scripts replace the defaults entirely rather than being appended; an empty
        // override list falls back to BOOTSTRAP_SCRIPTS.
        List<String> scripts = overrides.flatMap(SystemJsOverrideFile::getScripts)
                .orElse(BOOTSTRAP_SCRIPTS);

        String scriptsDom = scripts.stream()
                .map(script -> "<script src=\"%s\"></script>".formatted(script))
                .collect(Collectors.joining());

        String gatewayFaviconLinks = FaviconUtils.getGatewayFaviconLinks();

        // String.replace substitutes every occurrence of each placeholder, not just the first.
        return template
                .replace("<!-- IMPORT MAP -->", importMap.toString())
                .replace("<!-- SCRIPTS -->", scriptsDom)
                .replace("<!-- LINKS -->", gatewayFaviconLinks);
    }

    /**
     * A null name becomes an empty string. Escaping turns "A&B" into "A&amp;B", so the name cannot
     * inject markup.
     */
    static String resolveGatewayName(@NonNull String html, @Nullable String gatewayName) {
        String escaped = gatewayName == null
                ? ""
                : HtmlEscapers.htmlEscaper().escape(gatewayName);

        return html.replace(GATEWAY_NAME_PLACEHOLDER, escaped);
    }

    /**
     * A missing file, an unreadable file or bad JSON all yield empty, and the latter two are
     * logged. Rendering then falls back to registry URLs and default scripts.
     */
    private Optional<SystemJsOverrideFile> readOverrideFile() {
        return SystemJsOverrideFile.find().flatMap(overrideFile -> {
            try (FileReader reader = new FileReader(overrideFile, StandardCharsets.UTF_8)) {
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(SystemJsOverrideFile.class, new SystemJsOverrideFile.Deserializer())
                        .create();

                return Optional.of(gson.fromJson(reader, SystemJsOverrideFile.class));
            } catch (IOException | JsonParseException ex) {
                this.log.warn("Unable to parse systemjs override file", ex);
                return Optional.empty();
            }
        });
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        IgnitionGateway context = IgnitionGateway.get();
        ContextState state = context.getState();

        if (state == ContextState.RUNNING) {
            String html = this.unresolvedIndexHtml.get();
            if (html != null) {
                String gatewayName = context.getSystemPropertiesManager().getSystemName();
                response.setContentType("text/html");
                response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                // try-with-resources closes the writer, which completes the response body.
                try (PrintWriter writer = response.getWriter()) {
                    writer.write(resolveGatewayName(html, gatewayName));
                } catch (IOException ex) {
                    log.debug("Unable to serve /app index page", ex);
                    sendError(response);
                }
            } else {
                log.debug("Index html for /app missing.");
                sendError(response);
            }
        } else {
            String redirectUrl = "/gateway-waiting";
            try {
                response.sendRedirect(redirectUrl);
            } catch (IOException e) {
                log.error("Error redirecting from root gateway URL", e);
            }
        }
    }

    /**
     * Failures while sending the 500 are only logged at debug, because the response may already be
     * committed.
     */
    private void sendError(HttpServletResponse response) {
        try {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (IOException ex) {
            log.debug("Error sending HTTP 500", ex);
        }
    }

    private static class SystemJsOverrideFile {
        /**
         * Returns a file only when the property is set and the path exists and is readable;
         * otherwise empty.
         */
        private static Optional<File> find() {
            String overrideFilePath = SystemProps.SYSTEMJS_OVERRIDE_PATH.getValueOrNull();
            if (overrideFilePath != null) {
                File overrideFile = new File(overrideFilePath);
                if (overrideFile.exists() && overrideFile.canRead()) {
                    return Optional.of(overrideFile);
                }
            }

            return Optional.empty();
        }

        /**
         * Module name to replacement URL; a later entry for the same name overwrites an earlier
         * one.
         */
        private final Map<String, String> imports = new HashMap<>();
        private final List<String> scripts = new ArrayList<>();

        void putImport(String jsModuleId, String url) {
            this.imports.put(jsModuleId, url);
        }

        void addScript(String scriptUrl) {
            this.scripts.add(scriptUrl);
        }

        Optional<String> getOverride(String jsModuleId) {
            return Optional.ofNullable(this.imports.get(jsModuleId));
        }

        /**
         * An empty list counts as absent, so the caller uses its defaults.
         */
        Optional<List<String>> getScripts() {
            if (this.scripts.isEmpty()) {
                return Optional.empty();
            }

            return Optional.of(this.scripts);
        }

        static class Deserializer implements JsonDeserializer<SystemJsOverrideFile> {
            @Override
            public SystemJsOverrideFile deserialize(
                    JsonElement json,
                    Type typeOfT,
                    JsonDeserializationContext context
            ) throws JsonParseException {
                SystemJsOverrideFile overrides = new SystemJsOverrideFile();

                // Both "imports" and "scripts" are optional. Each value is read with getAsString,
                // and array order is kept for the script tags.
                JsonUtilities.readObject(json, "imports").ifPresent(
                        importsJson -> importsJson.entrySet().forEach(entry -> {
                            overrides.putImport(entry.getKey(), entry.getValue().getAsString());
                        })
                );

                JsonUtilities.readArray(json, "scripts").ifPresent(scripts -> {
                    scripts.forEach(script -> overrides.addScript(script.getAsString()));
                });

                return overrides;
            }
        }
    }
}
