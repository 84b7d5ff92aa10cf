package com.garvozo.ignition.client.nativelaunch.util;

import com.garvozo.ignition.client.nativelaunch.config.GatewayInfoBean;
import com.garvozo.ignition.client.nativelaunch.config.LaunchConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.ProjectsConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.ProjectsHandler;
import com.garvozo.ignition.client.nativelaunch.error.HttpResponseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Requests that the launcher sends to a gateway: its info line (/system/gwinfo), its project list
 * (/system/projectlist) and raw responses and connections for downloads. Gateway addresses are
 * given as host:port, optionally with a scheme or a trailing slash.
 */
public class GatewayCommUtil {
	private static final Logger logger = Logger.getLogger(GatewayCommUtil.class);

	public static final String GWINFO_PATH = "/system/gwinfo";
	public static final String PROJECTLIST_PATH = "/system/projectlist";
	public static final int DEFAULT_TIMEOUT_SECS = 10;

	/**
	 * Strips the scheme and any trailing slashes from a gateway address, leaving host:port (and a
	 * path, if the address had one).
	 */
	public static String removeExtraneous(String gatewayAddr) {
		String addr = gatewayAddr.trim();
		int schemeEnd = addr.indexOf("://");
		if (schemeEnd > -1) {
			addr = addr.substring(schemeEnd + 3);
		}
		while (addr.endsWith("/")) {
			addr = addr.substring(0, addr.length() - 1);
		}
		return addr;
	}

	/**
	 * Opens a GET connection to the url. Any status other than 200 throws an
	 * HttpResponseException that carries the status.
	 */
	public static HttpURLConnection getGatewayConnection(String url, int timeoutSecs, String contentType) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Seconds become milliseconds. For HttpURLConnection a timeout of 0 means no timeout.
		con.setConnectTimeout(timeoutSecs * 1000);
		con.setReadTimeout(timeoutSecs * 1000);
		con.setUseCaches(false);
		if (contentType != null) {
			con.setRequestProperty("Content-Type", contentType);
		}
		// getResponseCode sends the request, so connect and read timeouts already apply here.
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			// Built before disconnect, while the status message and URL can still be read from the
			// connection.
			HttpResponseException e = new HttpResponseException(con);
			con.disconnect();
			throw e;
		}
		return con;
	}

	/**
	 * Returns the body of the response to a request for the given servlet path, as text.
	 */
	public static String getGatewayRawResponse(String gatewayAddr, String servletPath, int timeoutSecs, String contentType) throws IOException {
		String scheme = gatewayAddr.trim().regionMatches(true, 0, "https://", 0, 8) ? "https://" : "http://";
		String url = scheme + removeExtraneous(gatewayAddr) + servletPath;
		logger.trace("Requesting " + url);
		HttpURLConnection con = getGatewayConnection(url, timeoutSecs, contentType);
		try (InputStream in = con.getInputStream()) {
			// The body is decoded as UTF-8 whatever charset the response declares.
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Asks the gateway for its info line and returns it as a bean that carries the address.
	 */
	public static GatewayInfoBean pingGateway(String gatewayAddr, int timeoutSecs) throws IOException {
		String response = getGatewayRawResponse(gatewayAddr, GWINFO_PATH, timeoutSecs, null);
		return parseGatewayInfo(gatewayAddr, response);
	}

	public static GatewayInfoBean getGatewayInfo(String gatewayAddr) throws IOException {
		return pingGateway(gatewayAddr, DEFAULT_TIMEOUT_SECS);
	}

	/**
	 * Reads the "Field=value;" pairs of a gwinfo response. Fields the launcher doesn't show are
	 * skipped.
	 */
	static GatewayInfoBean parseGatewayInfo(String gatewayAddr, String response) {
		GatewayInfoBean info = new GatewayInfoBean(gatewayAddr);
		// Example: "ContextStatus=RUNNING;OS=Linux;" gives two pairs; split drops the empty piece
		// after the last ';'. A piece without '=' is skipped.
		for (String pair : response.trim().split(";")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			// Only the first '=' splits, so a value may itself contain '='. Field names are
			// matched case-sensitively.
			String name = pair.substring(0, eq);
			String value = pair.substring(eq + 1);
			switch (name) {
				case "ContextStatus" -> info.setContextStatus(value);
				case "PlatformName" -> info.setPlatformName(value);
				case "Version" -> info.setPlatformVersion(value);
				case "PlatformEdition" -> info.setPlatformEdition(value);
				// Any value other than "true", in any case, reads as false.
				case "AllowDesignerSSO" -> info.setAllowDesignerSso(Boolean.parseBoolean(value));
				case "RedundancyStatus" -> info.setRedundantStatus(value);
				case "RedundantNodeActiveStatus" -> info.setRedundantNodeActiveStatus(value);
				case "OS" -> info.setOperatingSystem(value);
				case "RedundantBackupAddresses" -> {
					// An empty list ("RedundantBackupAddresses=;") splits into one empty piece,
					// which is skipped, so no backup is added.
					for (String backup : value.split(",")) {
						if (!backup.isEmpty()) {
							info.addRedundantBackup(backup);
						}
					}
				}
				default -> logger.trace("Ignoring gateway info field " + name);
			}
		}
		return info;
	}

	/**
	 * Downloads the gateway's project list and parses it, applying the launch config's client
	 * overrides to each project.
	 */
	public static ProjectsConfigBean getProjects(LaunchConfigBean gwConfig, String gatewayAddr, int timeoutSecs) throws Exception {
		String xml = getGatewayRawResponse(gatewayAddr, PROJECTLIST_PATH, timeoutSecs, null);
		ProjectsHandler handler = new ProjectsHandler(gwConfig.getClientOverrides());
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External entities and external DTDs are switched off, so the project list can't make the
		// parser open other files or URLs. setFeature throws if the parser doesn't know a feature.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.newSAXParser()
			.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
		return handler.getPopulatedConfig();
	}
}
