/*
 * Adds gateway-level entries to the core telemetry by registering more contributors that read from
 * the GatewayContext. They cover data-directory disk space, CPU usage, configuration counts,
 * redundancy role, platform version, installed modules and designer session count. Most entries go
 * through addConditional, pairing each value with a check that the manager it reads is non-null.
 * Both lambdas capture the context and run at collection time, not construction time.
 */
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.TelemetryManager;

import java.io.File;

public class TelemetryManagerImpl extends TelemetryCore {
  private final GatewayContext context;

  /**
   * The superclass constructor runs first, so the core "system" contributor is registered before
   * these.
   */
  TelemetryManagerImpl(GatewayContext context) {
    this.context = context;

    addTelemetryContributor(
        TelemetryManager.newBuilder()
            .path("system", "os")
            .addConditional("disk", () -> context.getSystemManager() != null, () -> {
              final File file = context.getSystemManager().getDataDir();
              // Reports usable and total bytes of the partition holding the gateway data
              // directory.
              return JsonUtilities.asJsonObject("usable", file.getUsableSpace(), "total", file.getTotalSpace());
            })
            .build()
    );

    addTelemetryContributor(
        TelemetryManager.newBuilder()
            .path("system", "runtime")
            .addConditional("cpu", () -> context.getPerformanceMonitor() != null, () -> context.getPerformanceMonitor().getCpuUsage())
            .build()
    );

    addTelemetryContributor(
        TelemetryManager.newBuilder()
            .path("ignition", "config")
            .addConditional("systemName",
                () -> {
                  // The check is wrapped so an exception while reading the system name yields
                  // false instead of reaching the contributor.
                  try {
                    return context.getSystemPropertiesManager() != null && context.getSystemPropertiesManager().getSystemName() != null;
                  } catch (Exception ignored) {
                    return false;
                  }
                },
                () -> context.getSystemPropertiesManager().getSystemName())
            .addConditional("projectCount",
                () -> context.getProjectManager() != null,
                () -> context.getProjectManager().getNames().size())
            .addConditional("databaseConnectionCount",
                () -> context.getDatasourceManager() != null,
                () -> context.getDatasourceManager().getDatasources().size())
            .addConditional("opcConnectionCount",
                () -> context.getOpcManager() != null,
                () -> context.getOpcManager().getConnections().size())
            .addConditional("gnConnectionCount",
                () -> context.getGatewayNetworkManager() != null,
                () -> context.getGatewayNetworkManager().getAvailableConnections().size())
            .addConditional("tagProviders",
                () -> context.getTagManager() != null,
                () -> context.getTagManager().getTagProviders().size())
            .addConditional("redundancyRole",
                () -> context.getRedundancyManager() != null,
                () -> context.getRedundancyManager().getSettings().getNodeRole().toString())
            .build()
    );

    addTelemetryContributor(TelemetryManager.newBuilder()
        .path("ignition")
        .add("version", () -> BundleUtil.get().getPlatformVersionString())
        .build());

    addTelemetryContributor(
        TelemetryManager.newBuilder()
            .path("ignition")
            .addConditional("modules",
                () -> context.getModuleManager() != null,
                this::modulesTelemetry)
            .build()
    );

    addTelemetryContributor(
        TelemetryManager.newBuilder()
        .path("ignition", "sessions")
        // session category 2: designer sessions
        .addConditional("designer",
            () -> context.getGatewaySessionManager() != null,
            () -> context.getGatewaySessionManager().findSessions(2).size())
        .build()
    );
  }

  /**
   * Called only through the condition that the module manager is non-null; emits one object per
   * module with its id, parseable version string and state.
   */
  private JsonArray modulesTelemetry() {
    JsonArray modules = new JsonArray();

    for (GatewayModule module : context.getModuleManager().getModules()) {
      JsonObject o = new JsonObject();
      o.addProperty("id", module.getInfo().getId());
      o.addProperty("version", module.getInfo().getVersion().toParseableString());
      o.addProperty("state", module.getState().toString());
      modules.add(o);
    }

    return modules;
  }
}
