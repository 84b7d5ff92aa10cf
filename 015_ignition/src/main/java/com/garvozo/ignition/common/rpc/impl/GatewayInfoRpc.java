package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.script.rpc.ScriptMessageEncoding;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Declares the gateway information RPC service under package ID "gateway". It reports the
 * gateway's name, home path, version, edition, license state, printers, SMTP profiles, roles,
 * security zones and security levels.
 */
@RpcInterface(packageId = "gateway")
public interface GatewayInfoRpc {
    List<String> getPrinterNames();

    List<String> getSmtpProfileNames();

    String getGatewayName();

    String getGatewayHomePath();

    Version getGatewayVersion();

    PlatformEdition getPlatformEdition();

    LicenseState getPlatformLicenseState();

    String getEdgeProjectName();

    boolean isPlatformLicensed();

    List<String> getSystemRoles();

    List<String> getSecurityZones();

    List<SecurityLevelConfig> getSecurityLevels();

    /**
     * May return null, so callers must handle the case where no encoding is reported.
     */
    @Nullable
    ScriptMessageEncoding getScriptMessageEncoding();
}
