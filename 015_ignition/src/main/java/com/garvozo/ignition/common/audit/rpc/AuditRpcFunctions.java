/*
 * Declares the remote calls grouped under the audit package id. They record one audit entry in a
 * named profile, query a profile's log by optional time range, field filters and record cap, and
 * list the available profile names.
 */
package com.garvozo.ignition.common.audit.rpc;

import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.rpc.RpcInterface;

import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

@RpcInterface(packageId = "audit")
public interface AuditRpcFunctions {

  /**
   * Every argument except the profile name may be passed as null.
   */
  void audit(
    String profileName,
    @Nullable Date timestamp,
    @Nullable String action,
    @Nullable String actionTarget,
    @Nullable String actionValue,
    @Nullable String actor,
    @Nullable String actorHost,
    @Nullable Integer originContext,
    @Nullable Integer statusCode,
    @Nullable List<String> originSystem
  ) throws Exception;

  List<AuditRecord> queryAuditLog(
    String profileName,
    @Nullable Date startDate,
    @Nullable Date endDate,
    @Nullable String actor,
    @Nullable String actorHost,
    @Nullable String action,
    @Nullable String actionTarget,
    @Nullable String actionValue,
    @Nullable Integer maxRecords
  ) throws Exception;

  List<String> listAuditProfiles();

}
