/*
 * Answers client and designer queries about the gateway: printers on the gateway host, email
 * profile names, system name and data path, version and edition, licensing, security zones and
 * levels, and the roles of the calling project's user source. Most methods read one value from a
 * manager on the GatewayContext and return it. The role lookup is the one method that uses
 * RpcDelegate's call context, and it falls back to an empty list on failure. Some methods carry
 * the RunsOnClient annotation with the 'unrestricted' permission id.
 */
package com.garvozo.ignition.gateway.rpc.impl;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.rpc.impl.GatewayInfoRpc;
import com.garvozo.ignition.common.script.rpc.ScriptMessageEncoding;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.mail.EmailProfile;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class GatewayInfoRpcImpl implements GatewayInfoRpc {

  private final GatewayContext context;

  private static final LoggerEx log = LoggerEx.newBuilder().build("gateway.info");

  public GatewayInfoRpcImpl(GatewayContext context) {
    this.context = context;
  }

  @Override
  public List<String> getPrinterNames() {
    // A null flavor and null attributes make the lookup return every print service visible to the
    // gateway JVM, so these are printer names on the gateway host, not on the caller's machine.
    return Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                 .map(PrintService::getName)
                 .toList();
  }

  public List<String> getSmtpProfileNames() {
    // Each name comes from a managed profile's decoded config resource, in the order the manager
    // returns the profiles.
    return context.getEmailProfileManager()
                  .getProfiles()
                  .stream()
                  .map(EmailProfile.Managed::getDecodedResource)
                  .map(DecodedResource::name)
                  .toList();
  }

  @Override
  public String getGatewayName() {
    return context.getSystemPropertiesManager()
                  .getSystemName();
  }

  @Override
  @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
  public String getGatewayHomePath() {
    // Absolute path of the gateway's data directory as seen on the gateway host.
    return context.getSystemManager()
                  .getDataDir()
                  .getAbsolutePath();
  }

  @Override
  @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
  public Version getGatewayVersion() {
    return BundleUtil.get().getPlatformVersion();
  }

  @Override
  @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
  public PlatformEdition getPlatformEdition() {
    return PlatformEdition.get();
  }

  @Override
  public String getEdgeProjectName() {
    return context.getSystemPropertiesManager().getEdgePropertyValue(EdgeSystemProperties.ProjectName);
  }

  @Override
  public boolean isPlatformLicensed() {
    return context.getLicenseManager().isActivated();
  }

  @Override
  public List<String> getSystemRoles() {
    // The session is used only in the failure log; it is fetched outside the try, so a failure
    // here is not caught below.
    var session = RpcDelegate.session();
    var project = RpcDelegate.projectName();
    try {
      GlobalProps props = context.getProjectManager().getProjectProps(project);
      // Roles come from the user source named in the project's global props; a blank name logs a
      // warning and falls through to the empty list.
      if (!TypeUtilities.isNullOrEmpty(props.getAuthProfileName())) {
        UserSourceProfile auth = context.getUserSourceManager().getProfile(props.getAuthProfileName());
        Collection<Role> roles = auth.getRoles();
        if (roles.isEmpty()) {
          log.warn("No roles found. Either roles are not defined for this user source or role retrieval failed.");
        }

        // After the warning an empty collection still returns as an empty list; names sort
        // naturally, so 'Operator', 'Admin' come back as 'Admin', 'Operator'.
        return roles.stream()
                    .map(Role::getName)
                    .sorted()
                    .toList();
      } else {
        log.warnf(String.format("Authentication profile for project \"%s\" not defined.", project));
      }
    } catch (Exception e) {
      String errMsg = String.format("Exception during role listing. Session id=%s", session.getPublicId());
      log.warn(errMsg, e);
    }
    return List.of();
  }

  @Override
  public List<String> getSecurityZones() {
    return context.getSecurityZoneManager().getZones();
  }

  @Override
  public List<SecurityLevelConfig> getSecurityLevels() {
    // Callers get an unmodifiable copy and cannot alter the manager's list through it; List.copyOf
    // rejects null elements with a NullPointerException.
    return List.copyOf(context.getSecurityLevelManager().getSecurityLevelsConfig());
  }

  @Override
  public LicenseState getPlatformLicenseState() {
    return context.getLicenseManager().getPlatformLicenseState();
  }

  @Override
  @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
  public ScriptMessageEncoding getScriptMessageEncoding() {
    return context.getSystemPropertiesManager()
        .getPropertyValue(GatewaySystemProperties.ScriptMessageEncoding);
  }
}
