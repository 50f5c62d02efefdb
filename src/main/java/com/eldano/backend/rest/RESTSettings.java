/*
 * Holds the server hostname, the connection and read timeouts in milliseconds and the attempt
 * count used by each request. The constructor applies the defaults, and copy() duplicates every
 * field into a new instance.
 */
package com.eldano.backend.rest;

public final class RESTSettings {

	protected String serverHostname;
	protected int connectionTimeout;
	protected int socketTimeout;
	protected int requestRetryCount;
	
	public RESTSettings() {
		this.setDefaults();
	}
	
	public String getServerHostname() {
		return this.serverHostname;
	}
	
	public int getConnectionTimeout() {
		return this.connectionTimeout;
	}
	
	public int getSocketTimeout() {
		return this.socketTimeout;
	}
	
	public int getRequestRetryCount() {
		return this.requestRetryCount;
	}
	
	public void setServerHostname(String hostname) {
		this.serverHostname = hostname;
	}
	
	public void setConnectionTimeout(int milliseconds) {
		this.connectionTimeout = milliseconds;
	}
	
	public void setSocketTimeout(int milliseconds) {
		this.socketTimeout = milliseconds;
	}
	
	public void setRequestRetryCount(int count) {
		this.requestRetryCount = count;
	}
	
	/**
	 * The defaults give 7.5 s to connect and 75 s to read; the retry count is the total number of
	 * attempts, so 2 means at most two sends.
	 */
	public void setDefaults() {
		this.serverHostname = "http://localhost";
		this.connectionTimeout = 7500;
		this.socketTimeout = 75000;
		this.requestRetryCount = 2;
	}
	
	public RESTSettings copy() {
		RESTSettings copy = new RESTSettings();
		copy.serverHostname = this.serverHostname;
		copy.connectionTimeout = this.connectionTimeout;
		copy.socketTimeout = this.socketTimeout;
		copy.requestRetryCount = this.requestRetryCount;
		return copy;
	}
}
