/*
 * Serves the general security settings page through a GET and a POST route on the same path. The
 * GET reads the stored configuration from the system properties record and gathers the user
 * sources, identity provider names and audit profile names it may refer to. It returns all of that
 * as one JSON page state. The POST parses a configuration from the request body, writes it into
 * the system properties record inside a persistence session, commits, and then announces the
 * updated record. Both routes use the single GSON instance built below.
 */
package com.garvozo.ignition.gateway.security;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.auth.idp.IdpAdapterMeta;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import fenmevik.dataset.SQuery;

public final class GeneralSecurityConfigRoutes {
    private static final LoggerEx LOG = LoggerEx
        .newBuilder()
        .build("gateway.GeneralSecurityConfigRoutes");

    /**
     * Each adapter handles one type. Serialising the page state goes through its adapter, which
     * hands the nested config and each user source back to this same instance.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
        .registerTypeAdapter(PermissionsConfig.class, new PermissionsConfig.PathGsonAdapter())
        .registerTypeAdapter(GeneralSecurityConfig.class, new GeneralSecurityConfig.GsonAdapter())
        .registerTypeAdapter(GeneralSecurityPageState.class, new GeneralSecurityPageState.GsonAdapter())
        .registerTypeAdapter(GeneralSecurityPageState.UserSource.class, new GeneralSecurityPageState.UserSource.GsonAdapter())
        .create();

    private GeneralSecurityConfigRoutes() {
        throw new UnsupportedOperationException("Cannot instantiate util class");
    }

    /**
     * Registers both handlers on one path, each behind the same config-section access restriction.
     */
    public static void mount(final RouteGroup routes) {
        // The GET handler ignores the response object; its returned string is the body, declared
        // as application/json and marked no-cache.
        routes.newRoute("/general-security")
            .method(HttpMethod.GET)
            .type("application/json")
            .nocache()
            .handler((req, res) -> getInitialState(req))
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        // No content type is declared because save writes no body; it only sets an error status on
        // failure.
        routes.newRoute("/general-security")
            .method(HttpMethod.POST)
            .nocache()
            .handler(GeneralSecurityConfigRoutes::save)
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();
    }

    /**
     * Builds the GET response from current settings plus the option lists, all read fresh on each
     * request.
     */
    private static String getInitialState(final RequestContext req) {
        final GatewayContext gatewayContext = req.getGatewayContext();
        final SystemPropertiesRecord systemPropertiesRecord = gatewayContext.getSystemProperties();
        final GeneralSecurityConfig generalSecurityConfig = GeneralSecurityConfig.fromSystemProperties(systemPropertiesRecord);

        // User sources come back sorted by name ascending and keep both id and name.
        final SQuery<UserSourceProfileRecord> userSourcesQuery = new SQuery<>(UserSourceProfileRecord.META)
            .ascending(UserSourceProfileRecord.Name);
        final PersistenceInterface pi = gatewayContext.getPersistenceInterface();
        final ImmutableList<GeneralSecurityPageState.UserSource> userSources = pi.query(userSourcesQuery).stream()
            .map(record -> GeneralSecurityPageState.UserSource.of(record.getId(), record.getName()))
            .collect(ImmutableList.toImmutableList());
        // Identity provider names keep the order the adapter manager returns; unlike the two
        // queries, no sort is applied.
        final ImmutableList<String> identityProviders = gatewayContext.getIdpAdapterManager().getAllConfigs().stream()
            .map(IdpAdapterMeta::getName)
            .collect(ImmutableList.toImmutableList());

        final SQuery<AuditProfileRecord> auditProfilesQuery = new SQuery<>(AuditProfileRecord.META)
            .ascending(AuditProfileRecord.Name);
        // Audit profiles carry only their names, sorted ascending by the query.
        final ImmutableList<String> auditProfiles = pi.query(auditProfilesQuery).stream()
            .map(AuditProfileRecord::getName)
            .collect(ImmutableList.toImmutableList());

        final GeneralSecurityPageState generalSecurityPageState =
            GeneralSecurityPageState.of(generalSecurityConfig, userSources, identityProviders, auditProfiles);

        // Passing the class explicitly selects the registered page-state adapter, giving an object
        // with config, userSources, identityProviders and auditProfiles keys.
        return GSON.toJson(generalSecurityPageState, GeneralSecurityPageState.class);
    }

    /**
     * Returns null on every path, and success is shown only by the absence of an error status. An
     * IOException from opening the reader or from sendError propagates to the caller.
     */
    private static Void save(final RequestContext req, HttpServletResponse res) throws IOException {
        final HttpServletRequest httpServletRequest = req.getRequest();
        final GeneralSecurityConfig generalSecurityConfig;
        // Try-with-resources closes the body reader whether or not parsing succeeds.
        try (final BufferedReader reader = httpServletRequest.getReader()) {
            generalSecurityConfig = GSON.fromJson(reader, GeneralSecurityConfig.class);
        } catch (final JsonParseException e) {
            LOG.debug("Unable to GSON-deserialize the GeneralSecurityConfig request", e);
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        // A body can parse without error and still yield null, so this guard keeps
        // saveToSystemProperties from being called on nothing.
        if (generalSecurityConfig == null) {
            LOG.debug("GeneralSecurityConfig request GSON-deserialized to null");
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        final GatewayContext gatewayContext = req.getGatewayContext();
        final PersistenceInterface pi = gatewayContext.getPersistenceInterface();
        final PersistenceSession ps = pi.getSession();
        final SystemPropertiesRecord systemPropertiesRecord;
        try {
            // Loads the record by key 0L. saveToSystemProperties then changes it in place, so the
            // commit that follows persists those fields.
            systemPropertiesRecord = ps.find(SystemPropertiesRecord.META, 0L);
            generalSecurityConfig.saveToSystemProperties(systemPropertiesRecord);
            ps.commitAndDetachDataSet();
        } catch (final Exception e) {
            LOG.error("Unable to save GeneralSecurityConfig to SystemPropertiesRecord", e);
            ps.rollback();
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        } finally {
            // Closing here runs after either the commit or the rollback, so the session is closed
            // on every path.
            ps.close();
        }

        // This runs only after a successful commit and after the session is closed. A failure is
        // only logged and leaves the response unchanged, since the data is already stored.
        try {
            pi.notifyRecordUpdated(systemPropertiesRecord);
        } catch (final Exception e) {
            LOG.error("Unable to notify system properties record updated", e);
        }

        return null;
    }
}
