/*
 * Looks up audit records through a profile chosen either by name or by a project's audit settings.
 * An explicit profile name wins. A project name is used only when the profile name is blank. If no
 * profile resolves, the query fails with IllegalArgumentException.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class AuditLog {

  /**
   * Throwing here stops instantiation even through reflection.
   */
  private AuditLog() {
    throw new IllegalStateException("Utility class");
  }

  public static List<AuditRecord> query(
      GatewayContext context,
      String projectName,
      String auditProfile,
      Date startDate,
      Date endDate,
      String actorFilter,
      String actionFilter,
      String targetFilter,
      String valueFilter,
      String systemFilter,
      Integer contextFilter)
      throws Exception {

    AuditProfile profile = null;

    // Example: auditProfile "" and projectName "P" use P's profile. If P has auditing disabled,
    // that profile is null and the error reads: Audit profile "" doesn't exist.
    if (StringUtils.isBlank(auditProfile) && !StringUtils.isBlank(projectName)) {
      profile = context.getAuditManager().getProfileForProject(projectName);

    } else if (StringUtils.isNotBlank(auditProfile)) {
      profile = context.getAuditManager().getProfile(auditProfile);
    }

    if (profile == null) {
      throw new IllegalArgumentException("Audit profile \"" + auditProfile + "\" doesn't exist.");
    }
    // The arguments are passed in a different order from this method's parameters: the date range
    // follows the value filter.
    return profile.query(
        actorFilter,
        actionFilter,
        targetFilter,
        valueFilter,
        startDate,
        endDate,
        systemFilter,
        contextFilter);
  }
}
