/*
 * Serves the platform's HTTP API description in two forms: a generated OpenAPI 3.1.0 JSON document
 * and a static HTML viewer page loaded from the classpath. doGet picks the form from the servlet
 * path. Both handlers check for read access through the combined READ permission strategies before
 * writing anything. generateOpenApiSpec builds the JSON once from the data servlet's paths and
 * groups plus a fixed set of shared schemas, and a memoizing supplier caches it for later
 * requests. Errors go out through sendError, which swallows IOException.
 */
package com.garvozo.ignition.gateway.servlets;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelsResource;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleNodeConfig;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccess;
import com.garvozo.ignition.gateway.dataroutes.openapi.ComponentsObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.ContactObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.ExternalDocumentationObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.GroupObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.InfoObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.LicenseObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.LogoObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.OasObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.ResponsesObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.entity.EntityRoutes;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.serializers.MetricCounterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricGaugeSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricMeterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;

public class OpenApiServlet extends HttpServlet {

    private final LoggerEx log = LoggerEx.newBuilder().build(OpenApiServlet.class);

    /**
     * Guava's memoize runs generateOpenApiSpec on the first get and returns that same string
     * afterwards, so the document shows the routes registered at that first request for the life
     * of this servlet instance. If generation throws, nothing is cached and the next request tries
     * again.
     */
    private final Supplier<String> openApiSpec = Suppliers.memoize(this::generateOpenApiSpec);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        // Dispatch is by exact servlet path: "/openapi.json" gets the spec, "/openapi" gets the
        // viewer page, and any other path under this servlet's mapping gets a bare 404.
        String path = req.getServletPath();
        var requestContext = new RequestContext(req, path);
        if ("/openapi.json".equals(path)) {
            handleOpenApiSpecRequest(requestContext, response);
        } else if ("/openapi".equals(path)) {
            handleReDocPageRequest(requestContext, response);
        } else {
            sendError(response, HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private boolean readAccessGranted(RequestContext request) {
        // The READ strategies are OR-combined, so one granting strategy is enough; any result
        // other than GRANTED counts as a denial.
        var access = AccessControlStrategy.or(PermissionType.getStrategies(PermissionType.READ)).canAccess(request);
        return access == RouteAccess.GRANTED;
    }

    private void handleOpenApiSpecRequest(RequestContext request, HttpServletResponse response) {
        if (!readAccessGranted(request)) {
            sendError(response, HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // The spec is fetched before the content type is set or the writer is opened, so a failure
        // during generation still finds an untouched response and can report 500.
        try {
            String spec = openApiSpec.get();
            response.setContentType("application/json");

            PrintWriter writer = response.getWriter();
            writer.write(spec);
            writer.flush();
        } catch (Exception ex) {
            log.error("Unable to generate OpenAPI spec", ex);
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void handleReDocPageRequest(RequestContext request, HttpServletResponse response) {
        if (!readAccessGranted(request)) {
            sendError(response, HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // The relative name resolves against this class's package on the classpath. A null stream
        // means the resource was not found and becomes a 500 rather than an exception.
        try (InputStream stream = this.getClass().getResourceAsStream("openapi.html")) {
            if (stream != null) {
                response.setContentType("text/html");
                IOUtils.copy(stream, response.getOutputStream());
            } else {
                log.error("Unable to find openapi.html");
                sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } catch (IOException ex) {
            log.error("Unable to host ReDoc API UI", ex);
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Only IOException is caught and logged at debug level, so callers can report an error without
     * their own try block.
     */
    private void sendError(HttpServletResponse resp, int code) {
        try {
            resp.sendError(code);
        } catch (IOException ex) {
            log.debug("Unable to send HTTP " + code, ex);
        }
    }

    /**
     * Assembles the document from fixed title, contact, license, version and logo data, the data
     * servlet's path entries, the shared component schemas and the servlet's groups, then
     * serializes it with pretty printing.
     */
    private String generateOpenApiSpec() {
        var info = new InfoObject(
            "Ignition HTTP API",
            null,
            """
            ### About this page
            This specification covers all public HTTP API endpoints for the Ignition platform and currently
            installed modules. It is intended to be used by developers to understand the capabilities and
            data formats used by the API. This documentation is generated from the
            [OpenAPI](https://www.openapis.org/) specification document which is available in JSON format
            [here](/openapi.json).
            """,
            null,
            new ContactObject(
                null,
                "https://support.vendor.example/",
                "support@vendor.example"
            ),
            new LicenseObject(
                "Example Vendor EULA",
                null,
                "https://vendor.example/license"
            ),
            "1.0.0",
            new LogoObject(
                "/res/sys/img/homepage/gw_hp_ignition_logo.png",
                "Ignition by Example Vendor"
            )
        );

        var dataServlet = IgnitionGateway.get().getWebResourceManager().getDataServlet();
        // The "/data/" argument is passed to the data servlet as the prefix for the paths it
        // generates.
        var paths = dataServlet.generateOpenApi("/data/");

        var components = new ComponentsObject(
            buildCommonSchemas(),
            null
        );

        List<GroupObject> groups = dataServlet.getOpenApiGroups();

        var externalDocs = new ExternalDocumentationObject(
            "Ignition User Manual",
            "https://docs.vendor.example/"
        );

        OasObject spec = new OasObject(
            "3.1.0",
            info,
            externalDocs,
            paths,
            components,
            groups
        );

        // Only ResponsesObject gets a serializer registered here; every other object is written by
        // the builder's default handling.
        Gson gson = new GsonBuilder()
            .registerTypeAdapter(ResponsesObject.class, new ResponsesObject.Serializer())
            .setPrettyPrinting()
            .create();

        return gson.toJson(spec);
    }

    /**
     * Produces the reusable schemas listed under components; the eight keys are all distinct, so
     * the map ends with eight entries.
     */
    private static Map<String, JsonObject> buildCommonSchemas() {
        Map<String, JsonObject> schemas = new HashMap<>();

        schemas.put("CounterMetric", MetricCounterSerializer.getJsonSchema());
        schemas.put("TimerMetric", MetricTimerSerializer.getJsonSchema());
        schemas.put("GaugeMetric", MetricGaugeSerializer.getJsonSchema());
        schemas.put("MeterMetric", MetricMeterSerializer.getJsonSchema());

        schemas.put("SecurityLevel", SecurityLevelsResource.getJsonSchema());
        // This schema is built from the gateway's current rule factory registry, so the rule types
        // it covers depend on what is registered when the spec is first generated.
        schemas.put("SecurityLevelRuleNode", SecurityLevelRuleNodeConfig.getJsonSchema(
            IgnitionGateway.get().getIdentityProviderManager().getSecurityLevelRuleFactory().registry())
        );

        // The schema is a oneOf of copies of the two UI schemas, so a value matches it when it
        // matches exactly one of them.
        schemas.put("WebUiComponent", SchemaUtil
            .builder()
            .oneOf(
                b -> b.copy(ReactComponentInfo.SCHEMA),
                b -> b.copy(ExtensionPointResourceForm.SCHEMA))
            .build()
        );

        schemas.put("Entity", EntityRoutes.ENTITY_SCHEMA);

        return schemas;
    }
}
