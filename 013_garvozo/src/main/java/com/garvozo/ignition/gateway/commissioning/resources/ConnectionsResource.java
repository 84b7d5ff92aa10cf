/*
 * Decides whether the connections step is shown and, on save, turns its posted values into port
 * settings. A port counts as preset if any of the three environment variables is set or
 * init.properties already holds any of the three port keys. When saving, each port is taken from
 * the posted value first, then the environment, then init.properties. The ports go to the web
 * server manager when all three are known and a manager has been set; otherwise only the known
 * ones are written into the gateway properties. The redirect choice is written to the gateway
 * properties separately.
 */
package com.garvozo.ignition.gateway.commissioning.resources;

import com.garvozo.ignition.common.config.EnvironmentVariable;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.commissioning.utils.CommissioningUtils;
import com.garvozo.ignition.gateway.server.WebServerManager;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The web server's ports (HTTP, HTTPS, gateway network) and whether HTTP is redirected to HTTPS,
 * chosen on a first commissioning. The ports can instead be given through the environment
 * (GATEWAY_HTTP_PORT, GATEWAY_HTTPS_PORT, GATEWAY_NETWORK_PORT) or preset in init.properties under
 * the gateway property keys; either way the step is then skipped. The chosen values are written to
 * the gateway properties (gateway.xml) when commissioning is saved.
 */
public class ConnectionsResource extends BaseCommissioningResource {

    public static final String NAME = "connections";
    public static final String USE_SSL = "connections.useSsl";
    private static final String FORCE_SECURE_REDIRECT_KEY = "gateway.forceSecureRedirect";
    /**
     * One to five digits only: "8088" matches, while "123456" and "80a" do not. The range is not
     * checked, so "99999" also matches.
     */
    private static final Pattern PORT_PATTERN = Pattern.compile("\\d{1,5}");

    private final Properties initProps;
    private final boolean restoreFileStaged;
    private final EnvironmentVariable httpPortEnv;
    private final EnvironmentVariable httpsPortEnv;
    private final EnvironmentVariable ganPortEnv;
    /**
     * Not final so it can be swapped in later with setGatewayProperties. While it is null, a save
     * that falls back to properties writes no ports and no redirect flag.
     */
    private Properties gatewayProps;
    /**
     * Stays null until setWebServerManager is called. Until then saveProperties always takes the
     * gateway-properties path, even when all three ports are known.
     */
    private WebServerManager webServerManager;

    public ConnectionsResource(Properties initProps, Properties gatewayProps, boolean restoreFileStaged) {
        this.initProps = initProps;
        this.gatewayProps = gatewayProps;
        this.restoreFileStaged = restoreFileStaged;
        // The default only fills getValue; valueOf checks isFoundInEnv first, so a default port
        // never reaches saveProperties as though it had been chosen.
        this.httpPortEnv = portEnv("GATEWAY_HTTP_PORT", WebServerManager.DEFAULT_HTTP_PORT);
        this.httpsPortEnv = portEnv("GATEWAY_HTTPS_PORT", WebServerManager.DEFAULT_HTTPS_PORT);
        this.ganPortEnv = portEnv("GATEWAY_NETWORK_PORT", WebServerManager.DEFAULT_GATEWAY_NETWORK_PORT);
    }

    private static EnvironmentVariable portEnv(String name, int defaultPort) {
        return EnvironmentVariable.newEnvVar(name)
            .pattern(PORT_PATTERN)
            .defaultValue(Integer.toString(defaultPort))
            .build();
    }

    /**
     * The environment variables are read in the constructor, as they are final fields there.
     */
    @Override
    void seedEnvironmentVariables() {
    }

    public void setWebServerManager(WebServerManager webServerManager) {
        this.webServerManager = webServerManager;
    }

    public void setGatewayProperties(Properties gatewayProps) {
        this.gatewayProps = gatewayProps;
    }

    public EnvironmentVariable getHttpPortEnv() {
        return httpPortEnv;
    }

    public EnvironmentVariable getHttpsPortEnv() {
        return httpsPortEnv;
    }

    public EnvironmentVariable getGanPortEnv() {
        return ganPortEnv;
    }

    /**
     * True when any of the ports is set in the environment.
     */
    public boolean areEnvironmentOverridesPresent() {
        return httpPortEnv.isFoundInEnv() || httpsPortEnv.isFoundInEnv() || ganPortEnv.isFoundInEnv();
    }

    private boolean presetInInitProperties() {
        return initProps.containsKey(WebServerManager.HTTP_PORT_KEY)
            || initProps.containsKey(WebServerManager.HTTPS_PORT_KEY)
            || initProps.containsKey(WebServerManager.GATEWAY_NETWORK_PORT_KEY);
    }

    @Override
    public boolean needsCommissioning(Properties commissioningProperties) {
        // The step is shown only when all four are false. One preset port, such as
        // GATEWAY_HTTPS_PORT alone, hides the whole step, including the redirect choice. The
        // presence of commissioning.json is checked on every call, not captured at construction.
        return !CommissioningUtils.commissioningJsonExists()
            && !restoreFileStaged
            && !areEnvironmentOverridesPresent()
            && !presetInInitProperties();
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * The posted value, else the environment's, else the one preset in init.properties, else null.
     */
    private String valueOf(String key, EnvironmentVariable env) {
        // Example: with "9088" posted and GATEWAY_HTTP_PORT=8090 set, the result is "9088". With
        // nothing posted, it is "8090". With neither, it is the init.properties value or null.
        Object posted = getValues().get(key);
        if (posted != null) {
            return posted.toString();
        }
        if (env.isFoundInEnv()) {
            return env.getValue();
        }
        return initProps.getProperty(key);
    }

    @Override
    public void saveProperties(Properties commissioningProperties) {
        String http = valueOf(WebServerManager.HTTP_PORT_KEY, httpPortEnv);
        String https = valueOf(WebServerManager.HTTPS_PORT_KEY, httpsPortEnv);
        String gan = valueOf(WebServerManager.GATEWAY_NETWORK_PORT_KEY, ganPortEnv);

        // setPrimaryPorts needs all three ports. Integer.parseInt throws NumberFormatException for
        // a value that is not an integer, and that exception leaves saveProperties before the
        // redirect flag is handled.
        if (http != null && https != null && gan != null && webServerManager != null) {
            webServerManager.setPrimaryPorts(Integer.parseInt(http), Integer.parseInt(https), Integer.parseInt(gan));
        } else if (gatewayProps != null) {
            setIfPresent(WebServerManager.HTTP_PORT_KEY, http);
            setIfPresent(WebServerManager.HTTPS_PORT_KEY, https);
            setIfPresent(WebServerManager.GATEWAY_NETWORK_PORT_KEY, gan);
        }

        // Boolean.parseBoolean maps "true" in any letter case to "true" and everything else to
        // "false". No posted value leaves the existing redirect setting as it is.
        Object useSsl = getValues().get(USE_SSL);
        if (useSsl != null && gatewayProps != null) {
            gatewayProps.setProperty(FORCE_SECURE_REDIRECT_KEY, Boolean.toString(Boolean.parseBoolean(useSsl.toString())));
        }
    }

    /**
     * Skipping nulls keeps whatever the gateway properties already hold for ports that were not
     * resolved.
     */
    private void setIfPresent(String key, String value) {
        if (value != null) {
            gatewayProps.setProperty(key, value);
        }
    }

    @Override
    public CommissioningContext.StepType getStepType() {
        return CommissioningContext.StepType.connections;
    }
}
