/*
 * Answers a GET with one line of Key=value pairs, each ending in the separator, describing the
 * gateway's state, name, version, edition, licensed Edge plugins, redundancy state, backup
 * addresses, OS, runtime version and launcher settings. The request is refused with 503 unless the
 * gateway is RUNNING, and with 400 for a non-numeric launcherAPIVersion or for an Edge gateway
 * called by a launcher whose API version is below 4. The values are gathered before the writer is
 * opened and are then printed in a fixed order.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.model.EdgeEdition;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.licensing.LicenseUtil;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A servlet that can be queried in order to determine some basic information about the Gateway. This is used
 * by native client launchers to get the version of the gateway.
 */
public class GatewayInfoServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static final String MOUNT_PATH = "gwinfo";
	public static final String CONTEXT_STATUS_FIELD = "ContextStatus";
	public static final String PLATFORM_NAME_FIELD = "PlatformName";
	public static final String VERSION_FIELD = "Version";
	public static final String PLATFORM_EDITION_FIELD = "PlatformEdition";
	public static final String PLUGINS_FIELD = "Plugins";
	/**
	 * Unlike the other keys, this one is written only when the designer is unlicensed, so a client
	 * must treat its absence as false.
	 */
	public static final String DESIGNER_UNLICENSED = "DesignerUnlicensed";
	public static final String ALLOW_DESIGNER_SSO_FIELD = "AllowDesignerSSO";
	public static final String REDUNDANCY_STATUS_FIELD = "RedundancyStatus";
	public static final String REDUNDANT_STATE_FIELD = "RedundantState";
	public static final String REDUNDANT_NODE_ACTIVE_FIELD = "RedundantNodeActiveStatus";
	public static final String REDUNDANT_BACKUP_ADDRS = "RedundantBackupAddresses";
	public static final String OS_FIELD = "OS";
	public static final String REQUIRE_SSL_FIELD = "RequireSsl";
	public static final String RUNTIME_FIELD = "RuntimeVersion";
	/**
	 * The response key is spelled "launcherApiVersion", while doGet reads the request parameter
	 * "launcherAPIVersion".
	 */
	public static final String API_VERSION_FIELD = "launcherApiVersion";
	public static final String USE_CONDENSED_DIALOG_FONT = "UseCondensedDialogFont";

	public static final String EQUALS = "=";
	/**
	 * Each pair is printed as key, EQUALS, value, SEPARATOR, for example "OS=Linux;", with values
	 * printed as they are.
	 */
	public static final String SEPARATOR = ";";

	/**
	 * This is the API version sent back to clients; it is separate from the version a client
	 * reports in its request.
	 */
	private static final int LAUNCHER_API_VERSION = 5;

	/**
	 * Evaluated once when the class is initialized, so the runtime version file is read a single
	 * time and not re-read for each request.
	 */
	public static final String RUNTIME_VERSION = getRuntimeVersion();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The wildcard CORS header lets pages from any origin read this response.
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setCharacterEncoding("UTF-8");

		IgnitionGateway context = IgnitionGateway.get();
		ContextState state = context.getState();

		// The state check comes before any parameter is parsed, and the state itself becomes the
		// 503 message.
		if (ContextState.RUNNING != state) {
			try {
				response.sendError(503, "Context state is: " + state);
			} catch (IOException ignore) {}

			return;
		}

		String launcherApiVersionStr = request.getParameter("launcherAPIVersion");
		Integer launcherApiVersion = null;
		// A missing parameter leaves the version null, which skips the Edge check below; only a
		// value that is present but not an integer, such as "abc", gets a 400.
		if (launcherApiVersionStr != null) {
			try {
				launcherApiVersion = Integer.valueOf(launcherApiVersionStr);
			} catch (NumberFormatException e) {
				try {
					response.sendError(400, "Supplied launcher API version is invalid");
				} catch (IOException ignore) {}

				return;
			}
		}

		String runtimeVersion = RUNTIME_VERSION;

		String reqOS = request.getParameter("os");
		// The match ignores case; for example, a base runtime version of "17.0.9" with os=OSX
		// becomes "17.0.9.aarch64", and any other os value leaves it unchanged.
		if ("osx".equalsIgnoreCase(reqOS)) {
			runtimeVersion += ".aarch64";
		}

		// All three conditions must hold: for example, version 3 on Edge gets a 400, while no
		// version at all, or any version on a non-Edge edition, goes on.
		if (PlatformEdition.isEdge() && launcherApiVersion != null && launcherApiVersion < 4) {
			try {
				response.sendError(400, "Native client launcher requires upgrade");
			} catch (IOException ignore) {}

			return;
		}

		SystemPropertiesManager mgr = context.getSystemPropertiesManager();
		String systemName = mgr.getSystemName();
		// Boolean.TRUE.equals treats an unset property as false.
		boolean allowDesignerSso = Boolean.TRUE.equals(mgr.getPropertyValue(GatewaySystemProperties.AllowDesignerSSO));

		String version = context.getVersion().getBasicString();
		String platformEdition = PlatformEdition.get().toString();
		// Gives the names of the EdgeEdition values that have a license detail in the platform
		// license, joined by commas in enum declaration order, or an empty string when there is no
		// platform license.
		String plugins = context.getLicenseManager().getPlatformLicense()
                .map(platformDetails -> Arrays.stream(EdgeEdition.values())
                        .filter(edition -> platformDetails.getLicenseDetail(edition.toString()) != null)
                        .map(EdgeEdition::toString)
                        .collect(Collectors.joining(",")))
                .orElse("");

		RedundancyState redundantState = context.getRedundancyManager().getCurrentState();
		NodeRole redundantRole = redundantState.getRole();
		ProjectState projectState = redundantState.getProjState();
		ActivityLevel activityLevel = redundantState.getActivityLevel();
		GatewayAddressGroup addresses = context.getRedundancyManager().getAllHttpAddresses();
		List<HttpURL> backupAddresses = addresses.getBackupAddresses();

		String os = System.getProperty("os.name");

		// The try block closes the writer; a write failure is ignored because the response can no
		// longer carry an error.
		try (PrintWriter out = response.getWriter()) {
			out.print(CONTEXT_STATUS_FIELD);
			out.print(EQUALS);
			out.print(state);
			out.print(SEPARATOR);

			out.print(PLATFORM_NAME_FIELD);
			out.print(EQUALS);
			out.print(systemName);
			out.print(SEPARATOR);

			out.print(VERSION_FIELD);
			out.print(EQUALS);
			out.print(version);
			out.print(SEPARATOR);

			out.print(PLATFORM_EDITION_FIELD);
			out.print(EQUALS);
			out.print(platformEdition);
			out.print(SEPARATOR);

			out.print(PLUGINS_FIELD);
			out.print(EQUALS);
			out.print(plugins);
			out.print(SEPARATOR);

			out.print(ALLOW_DESIGNER_SSO_FIELD);
			out.print(EQUALS);
			out.print(allowDesignerSso);
			out.print(SEPARATOR);

			out.print(REDUNDANCY_STATUS_FIELD);
			out.print(EQUALS);
			out.print(redundantRole);
			out.print(SEPARATOR);

			out.print(REDUNDANT_STATE_FIELD);
			out.print(EQUALS);
			out.print(projectState);
			out.print(SEPARATOR);

			out.print(REDUNDANT_NODE_ACTIVE_FIELD);
			out.print(EQUALS);
			out.print(activityLevel);
			out.print(SEPARATOR);

			out.print(REDUNDANT_BACKUP_ADDRS);
			out.print(EQUALS);
			// Each backup is written as address:httpPort:httpsPort with commas between them, for
			// example "h1:8088:8043,h2:8088:8043"; with no backups the value is empty and the
			// separator follows at once.
			for (int i = 0; i < backupAddresses.size(); i++) {
				HttpURL addr = backupAddresses.get(i);
				out.print(addr.getAddress() + ":" + addr.getHttpPort() + ":" + addr.getHttpsPort());

				if(i != backupAddresses.size() - 1) out.print(","); // No comma after the last element
			}
			out.print(SEPARATOR);

			out.print(OS_FIELD);
			out.print(EQUALS);
			out.print(os);
			out.print(SEPARATOR);

			out.print(RUNTIME_FIELD);
			out.print(EQUALS);
			out.print(runtimeVersion);
			out.print(SEPARATOR);

			out.print(REQUIRE_SSL_FIELD);
			out.print(EQUALS);
			// RequireSsl reports whether the web resource manager forces a redirect to a secure
			// connection.
			out.print(context.getWebResourceManager().isForceSecureRedirect());
			out.print(SEPARATOR);

			out.print(API_VERSION_FIELD);
			out.print(EQUALS);
			out.print(LAUNCHER_API_VERSION);
			out.print(SEPARATOR);

			// This property is read through the context's manager while the writer is open, with
			// an unset value treated as false.
			boolean useCondensedDialogFont = Boolean.TRUE.equals(context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.UseCondensedDialogFont));
			out.print(USE_CONDENSED_DIALOG_FONT);
			out.print(EQUALS);
			out.print(useCondensedDialogFont);
			out.print(SEPARATOR);

			boolean designerUnlicensed = LicenseUtil.isDesignerUnlicensed(context);
			if (designerUnlicensed) { // Only sent when true
				out.print(DESIGNER_UNLICENSED);
				out.print(EQUALS);
				out.print(Boolean.TRUE);
				out.print(SEPARATOR);
			}
		} catch (IOException ignore) {

		}
	}

	/**
	 * Starts from the JVM's java.version property and replaces it with the first line of
	 * runtime/version under the gateway's lib directory when that file exists.
	 */
	private static String getRuntimeVersion() {
		String runtimeVersion = System.getProperty("java.version");
		File versionFile = new File(IgnitionGateway.get().getLibDirPath(), "runtime/version");
		if (versionFile.exists()) {
			try {
				List<String> versionLines = Files.readAllLines(versionFile.toPath());
				// An empty file, or any exception while reading, keeps the java.version value.
				if (!versionLines.isEmpty()) {
					runtimeVersion = versionLines.get(0);
				}
			} catch (Exception ignored) {}
		}

		return runtimeVersion;
	}
}
