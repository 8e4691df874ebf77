package com.draledor.adf.grid.connect.domain;

/**
 * One host and port of a locator list.
 */
public class IPAddress {

	private final String host;
	private final int port;

	public IPAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return host + "[" + port + "]";
	}
}
