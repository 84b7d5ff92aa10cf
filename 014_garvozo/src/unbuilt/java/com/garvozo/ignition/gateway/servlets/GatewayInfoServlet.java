package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.model.EdgeEdition;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet publishes gateway information for clients that want to do
 * some introductory discovery.  This servlet lives outside of the normal
 * Ignition gateway session model to allow clients early access to certain
 * information.
 * <p>
 * There is no access scheme and only minimal information is exposed.
 * </p>
 *
 * GET http://localhost:8088/main/gwinfo?launcherAPIVersion=&lt;launcher api version&gt;
 *
 * If a launcher API version is supplied in the request parameter on an Edge platform and it is less than the
 * required version, this endpoint returns a 400. If the gateway is not running, it returns a 503.
 *
 * Responses always contain the header "Access-Control-Allow-Origin" = "*".
 *
 * Properties are written as PropertyName=PropertyValue, each followed by a semi-colon (;).
 *
 * Properties:
 *     ContextStatus - the state of the execution context
 *     GatewayAddress - address:httpPort:httpsPort of this gateway
 *     PlatformName - the system name
 *     Version - the version of the gateway
 *     PlatformEdition - the platform edition
 *     Plugins - comma separated list of licensed Edge editions
 *     AllowDesignerSSO - true, if SSO is allowed
 *     RedundancyStatus - the redundancy role of this node
 *     RedundantState - the redundancy project state
 *     RedundantNodeActiveStatus - the redundancy activity level
 *     RedundantBackupAddresses - comma separated list of address:httpPort:httpsPort of all backup nodes
 *     OS - the value of the "os.name" system property
 *     RuntimeVersion - the first line of runtime/version in the lib directory if it exists, otherwise the java.version system property
 *     RequireSsl - true if the gateway forces secure redirects
 *     launcherApiVersion - the launcher API version of this gateway
 *     UseCondensedDialogFont - true if the gateway is configured to use a condensed dialog font
 **/
public class GatewayInfoServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/** The relative mount path from the gateway servlet */
	public static final String MOUNT_PATH = "gwinfo";
	
	/** Contains the ContextState */
	public static final String CONTEXT_STATUS_FIELD = "ContextStatus";
	
	/** The system name from the SystemPropertiesRecord */
	public static final String PLATFORM_NAME_FIELD = "PlatformName";
	
	/** Contains the http address for this gateway */
	public static final String ADDRESS_FIELD = "GatewayAddress";
	
	/** Contains the version of this gateway */
	public static final String VERSION_FIELD = "Version";
	
	/** Contains the platform edition */
	public static final String PLATFORM_EDITION_FIELD = "PlatformEdition";
	
	public static final String PLUGINS_FIELD = "Plugins";
	public static final String ALLOW_DESIGNER_SSO_FIELD = "AllowDesignerSSO";
	
	public static final String REDUNDANCY_STATUS_FIELD = "RedundancyStatus";
	public static final String REDUNDANT_STATE_FIELD = "RedundantState";
	public static final String REDUNDANT_NODE_ACTIVE_FIELD = "RedundantNodeActiveStatus";
	public static final String REDUNDANT_MASTER_ADDRS = "RedundantMasterAddresses";
	public static final String REDUNDANT_BACKUP_ADDRS = "RedundantBackupAddresses";
	
	public static final String OS_FIELD = "OS";
	public static final String REQUIRE_SSL_FIELD = "RequireSsl";
	public static final String RUNTIME_FIELD = "RuntimeVersion";
	public static final String API_VERSION_FIELD = "launcherApiVersion";

	/**
	 * Whether the gateway is configured to use a condensed dialog font.
	 */
	public static final String USE_CONDENSED_DIALOG_FONT = "UseCondensedDialogFont";

	public static final String EQUALS = "=";
	public static final String SEPARATOR = ";";

	/**
	 * Edge gateways reject launchers reporting a lower API version than this; the same value is
	 * echoed back as launcherApiVersion.
	 */
	private static final int LAUNCHER_API_VERSION = 4;
	/**
	 * Computed once when the class loads, so it needs IgnitionGateway.get() to work at that point
	 * and a later change to the version file is not seen.
	 */
	private static final String RUNTIME_VERSION = getRuntimeVersion();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Set before any early return, so error responses also carry the header.
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setCharacterEncoding("UTF-8");
		
		IgnitionGateway context = IgnitionGateway.get();
		ContextState state = context.getState();
		// Any state other than RUNNING answers 503 and writes no properties.
		if (ContextState.RUNNING != state) {
			try {
				response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Context state is: " + state);
			} catch (IOException e) {
				// no worries
			}
			return;
		}

		String launcherApiVersionStr = request.getParameter("launcherAPIVersion");
		Integer launcherApiVersion = null;

		// A missing parameter is allowed; only a value present but not an integer gives 400, for
		// example "4a" or "".
		if (launcherApiVersionStr != null) {
			try {
				launcherApiVersion = Integer.valueOf(launcherApiVersionStr);
			} catch(NumberFormatException e) {
				try {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Supplied launcher API version is invalid");
				} catch (IOException e2) {
					// no worries
				}
				return;
			}
		}
		
		if (PlatformEdition.isEdge()) {
			// Only Edge checks the version and only when one was sent; on other editions any
			// integer is accepted. For example 3 is rejected, 4 and 5 pass.
			if (launcherApiVersion != null && launcherApiVersion < LAUNCHER_API_VERSION) {
				try {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Native client launcher requires upgrade");
				} catch (IOException e) {
					// no worries
				}
				return;
			}
		}

		SystemPropertiesRecord record = context.getSystemProperties();
		
		String systemName = record.getSystemName(); 
		boolean allowDesignerSso = record.getBoolean(SystemPropertiesRecord.AllowDesignerSSO);
		
		int port = context.getWebResourceManager().getHttpPort();
		int sslPort = context.getWebResourceManager().getHttpsPort();
		String address = context.getRedundancyManager().getLocalAddress();

		// Formed as address:httpPort:httpsPort, for example host:8088:8043.
		String url = address + ":" + port + ":" + sslPort;
		
		String version = context.getVersion().getBasicString();
		
		String platformEdition = PlatformEdition.get().toString();
		// Lists each EdgeEdition that has a license detail in the platform license, comma
		// separated; empty when there is no platform license or none match.
		String plugins = context.getLicenseManager().getPlatformLicense().map(platformDetails ->
				Arrays.stream(EdgeEdition.values())
						.filter(edition -> platformDetails.getLicenseDetail(edition.toString()) != null)
						.map(EdgeEdition::toString).collect(Collectors.joining(","))).orElse("");
		
		RedundancyState redundantState = context.getRedundancyManager().getCurrentState();
		NodeRole redundantRole = redundantState.getRole();
		ProjectState projectState = redundantState.getProjState();
		ActivityLevel activityLevel = redundantState.getActivityLevel();
		GatewayAddressGroup addresses = context.getRedundancyManager().getAllHttpAddresses();
		List<HttpURL> backupAddresses = addresses.getBackupAddresses();
		
		String os = System.getProperty("os.name");
		
		// Each property is written as Name=Value followed by a semicolon, in a fixed order; values
		// are not escaped, so a value containing "=" or ";" would blur the format.
		try (PrintWriter out = response.getWriter()) {
			out.print(CONTEXT_STATUS_FIELD);
			out.print(EQUALS);
			out.print(state.toString());
			out.print(SEPARATOR);
			
			out.print(ADDRESS_FIELD);
			out.print(EQUALS);
			out.print(url);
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
			out.print(redundantRole.toString());
			out.print(SEPARATOR);
			
			out.print(REDUNDANT_STATE_FIELD);
			out.print(EQUALS);
			out.print(projectState);
			out.print(SEPARATOR);
			
			out.print(REDUNDANT_NODE_ACTIVE_FIELD);
			out.print(EQUALS);
			out.print(activityLevel);
			out.print(SEPARATOR);
			
			// Backup addresses use the same address:httpPort:httpsPort form, joined by commas with
			// no trailing comma; with no backups the value is empty.
			out.print(REDUNDANT_BACKUP_ADDRS);
			out.print(EQUALS);
			for (int i = 0; i < backupAddresses.size(); i++) {
				HttpURL addr = backupAddresses.get(i);
				out.print(addr.getAddress() + ":" + addr.getHttpPort() + ":" + addr.getHttpsPort());
				if (i != backupAddresses.size() - 1) {
					out.print(",");
				}
			}
			out.print(SEPARATOR);
			
			out.print(OS_FIELD);
			out.print(EQUALS);
			out.print(os);
			out.print(SEPARATOR);

			out.print(RUNTIME_FIELD);
			out.print(EQUALS);
			out.print(RUNTIME_VERSION);
			out.print(SEPARATOR);
			
			out.print(REQUIRE_SSL_FIELD);
			out.print(EQUALS);
			out.print(context.getWebResourceManager().isForceSecureRedirect());
			out.print(SEPARATOR);

			out.print(API_VERSION_FIELD);
			out.print(EQUALS);
			out.print(LAUNCHER_API_VERSION);
			out.print(SEPARATOR);

			boolean useCondensedDialogFont = context.getSystemProperties().useCondensedDialogFont();
			out.print(USE_CONDENSED_DIALOG_FONT);
			out.print(EQUALS);
			out.print(useCondensedDialogFont);
			out.print(SEPARATOR);
		} catch (IOException e) {
			// nothing we can do here
		}
	}

	private static String getRuntimeVersion() {
		String runtimeVersion = System.getProperty("java.version");

		// Check if runtime version file exists.
		File versionFile = new File(IgnitionGateway.get().getLibDirPath(), "runtime/version");
		// The first line of lib/runtime/version overrides java.version; a missing, empty or
		// unreadable file keeps java.version.
		if(versionFile.exists()) {
			try {
				List<String> versionLines = Files.readAllLines(versionFile.toPath());
				if(!versionLines.isEmpty()) {
					runtimeVersion = versionLines.get(0);
				}
			} catch (Exception ignore) {
			}
		}

		return runtimeVersion;
	}
}
