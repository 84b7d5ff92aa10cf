/*
 * Builds a JSON tree of JVM and host statistics from a list of telemetry contributors. The
 * constructor registers one contributor under the "system" path with sections for the operating
 * system, runtime, threads, memory and user locale, each filled by a method that reads the
 * platform management beans or system properties at collection time. getTelemetryData hands one
 * shared root object to every registered contributor in registration order, and
 * addTelemetryContributor lets subclasses and callers extend the tree.
 */
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.model.TelemetryManager;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.ObjectName;

public class TelemetryCore implements TelemetryManager {
  /**
   * Each add and remove locks this list; getTelemetryData also locks it while iterating, as
   * iterating a synchronized list requires.
   */
  private final List<TelemetryContributor> contributors = Collections.synchronizedList(new ArrayList<>());

  public TelemetryCore() {
    addTelemetryContributor(
        TelemetryManager.newBuilder()
            .path("system")
            .add("os", this::systemOsTelemetry)
            .add("runtime", this::systemRuntimeTelemetry)
            .add("threads", this::systemThreadsTelemetry)
            .add("memory", this::systemMemoryTelemetry)
            .add("user", this::systemUserTelemetry)
            .build()
    );
  }

  private JsonObject systemOsTelemetry() {
    JsonObject os = new JsonObject();
    OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    os.addProperty("name", osBean.getName());
    os.addProperty("version", osBean.getVersion());
    os.addProperty("arch", osBean.getArch());
    os.addProperty("processors", osBean.getAvailableProcessors());
    // The JDK returns a negative load average where it is not available.
    os.addProperty("load", osBean.getSystemLoadAverage());
    return os;
  }

  private JsonObject systemRuntimeTelemetry() {
    JsonObject runtime = new JsonObject();
    RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
    runtime.addProperty("uptime", runtimeBean.getUptime());
    runtime.addProperty("name", runtimeBean.getVmName());
    runtime.addProperty("vendor", runtimeBean.getVmVendor());
    runtime.addProperty("version", runtimeBean.getVmVersion());
    return runtime;
  }

  private JsonObject systemThreadsTelemetry() {
    JsonObject threads = new JsonObject();
    ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    threads.addProperty("count", threadBean.getThreadCount());
    threads.addProperty("peak", threadBean.getPeakThreadCount());
    return threads;
  }

  private JsonObject systemMemoryTelemetry() {
    JsonObject memory = new JsonObject();
    MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    memory.add("heap", memoryUsageToJson(memoryBean.getHeapMemoryUsage()));
    memory.add("nonHeap", memoryUsageToJson(memoryBean.getNonHeapMemoryUsage()));
    try {
      // TotalPhysicalMemorySize is not on the standard OperatingSystemMXBean interface, so it is
      // read as an MBean attribute by name.
      Object attribute = ManagementFactory.getPlatformMBeanServer().getAttribute(
          new ObjectName("java.lang", "type", "OperatingSystem"),
          "TotalPhysicalMemorySize"
      );
      memory.addProperty("total", TypeUtilities.toLong(attribute));
    } catch (Exception ex) {
      // Any failure, such as the attribute being absent, is reported as -1 rather than dropping
      // the memory section.
      memory.addProperty("total", -1L);
    }

    JsonArray gc = new JsonArray();
    // Adds one entry per garbage collector with its name, collection count and total collection
    // time.
    ManagementFactory.getGarbageCollectorMXBeans().forEach(bean -> gc.add(gcToJson(bean)));
    memory.add("gc", gc);

    return memory;
  }

  private JsonObject systemUserTelemetry() {
    JsonObject user = new JsonObject();
    // These system properties may be unset, in which case System.getProperty returns null.
    user.addProperty("country", System.getProperty("user.country"));
    user.addProperty("language", System.getProperty("user.language"));
    user.addProperty("region", System.getProperty("user.region"));
    user.addProperty("timezone", System.getProperty("user.timezone"));
    return user;
  }

  private static JsonObject gcToJson(GarbageCollectorMXBean gc) {
    JsonObject object = new JsonObject();
    object.addProperty("name", gc.getName());
    object.addProperty("collectionCount", gc.getCollectionCount());
    object.addProperty("collectionTime", gc.getCollectionTime());
    return object;
  }

  private static JsonObject memoryUsageToJson(MemoryUsage usage) {
    JsonObject object = new JsonObject();
    object.addProperty("used", usage.getUsed());
    // The JDK reports -1 for max when no limit is defined.
    object.addProperty("max", usage.getMax());
    object.addProperty("committed", usage.getCommitted());
    object.addProperty("init", usage.getInit());
    return object;
  }

  /**
   * Telemetry data from all registered contributors.
   *
   * @return The combined telemetry data.
   */
  @Override
  public JsonObject getTelemetryData() {
    JsonObject root = new JsonObject();

    synchronized (contributors) {
      // The try encloses the whole loop, so an exception from one contributor skips those after it
      // and the partly filled root is still returned.
      try {
        contributors.forEach(contributor -> contributor.contributeTelemetry(root));
      } catch (Exception ex) {
        LogUtil.getSystemLogger("TelemetryCore").warn("Error processing telemetry contribution.", ex);
      }
    }

    return root;
  }

  @Override
  public void addTelemetryContributor(TelemetryContributor contributor) {
    contributors.add(contributor);
  }

  public void removeTelemetryContributor(TelemetryContributor contributor) {
    // Removes the first element equal to the argument; nothing happens if it is not registered.
    contributors.remove(contributor);
  }
}
