/*
 * Immutable serializable response that describes the gateway: its name, version, edition,
 * architecture and its HTTP and HTTPS ports, all fixed by the constructor.
 */
package com.garvozo.catapult.responses;

public class GetMainContextDetailsResponse implements GcuResponse {
	private static final long serialVersionUID = 6310238752496766184L;
	
	private String gatewayName = null;
	private String version = null;
	private String edition = null;
	private String arch = null;
	private int httpPort = -1;
	private int httpsPort = -1;
	
	/**
	 * The constructor overwrites every field initializer. A port reads -1 only if the caller
	 * passes -1. Note that edition comes before arch in the parameter list.
	 */
	public GetMainContextDetailsResponse(String gatewayName, String version, String edition, String arch, int httpPort, int httpsPort) {
		this.gatewayName = gatewayName;
		this.version = version;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		
		this.arch = arch;
		this.edition = edition;
	}
	

	public String getVersion() {
		return version;
	}

	public String getGatewayName() {
		return gatewayName;
	}


	public int getHttpPort() {
		return httpPort;
	}


	public int getHttpsPort() {
		return httpsPort;
	}


	public String getArch() {
		return arch;
	}


	public String getEdition() {
		return edition;
	}
}
