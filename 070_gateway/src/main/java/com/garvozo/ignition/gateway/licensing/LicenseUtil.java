/*
 * Reads feature permissions from the gateway's platform license details and from a system
 * property.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.stream.Stream;

public final class LicenseUtil {
  private LicenseUtil() {
    throw new UnsupportedOperationException("cannot instantiate util class");
  }

  /**
   * The simulation system property forces true. Otherwise the result is true only when the
   * platform license has a "designer" detail equal to "false", ignoring case. A missing license or
   * detail gives false.
   */
  public static boolean isDesignerUnlicensed(GatewayContext context) {
    var ret =
        ((Boolean) SystemProps.SIMULATE_UNLICENSED_DESIGNER.getValue())
            || context
                .getLicenseManager()
                .getPlatformLicense()
                .map(licenseDetails -> licenseDetails.getLicenseDetail("designer"))
                .map(value -> "false".equalsIgnoreCase(value))
                .orElse(false);
    return ret;
  }

  /**
   * With no platform license, sync settings are allowed. With a license, "edge-sync" or
   * "edge-enterprise" must be "true", ignoring case. A license without either detail gives false.
   */
  public static boolean isEdgeSyncSettingsAllowed(GatewayContext context) {
    var licenseManager = context.getLicenseManager();
    var license = licenseManager.getPlatformLicense();
    if (license.isEmpty()) {
      return true;
    }
    return license
        .map(d -> Stream.of("edge-sync", "edge-enterprise")
            .anyMatch(p -> d.getLicenseDetail(p) != null
                && "true".equalsIgnoreCase(d.getLicenseDetail(p))))
        .orElse(false);
  }
}
