/*
 * Holds the fields that the test results share: source and destination IP, scan time and protocol
 * can be set and read, while function, name and test time can only be set here.
 */
package cordova.plugin.zap;

import java.io.Serializable;

/**
 * Fields shared by every test result. Serializable, so a serialized subclass keeps them too.
 */
public class BaseResultDTO implements Serializable {

	/**
	 * Fixed version id, so serialized objects still match this class as long as its fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String sourceIP, destinationIP, scanTime, protocol;
	/**
	 * These two strings have setters but no getters in this class.
	 */
	private String function, name;
	private long testTime;

	public String getSourceIP() {
		return sourceIP;
	}

	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}

	public String getDestinationIP() {
		return destinationIP;
	}

	public void setDestinationIP(String destinationIP) {
		this.destinationIP = destinationIP;
	}

	public String getScanTime() {
		return scanTime;
	}

	public void setScanTime(String scanTime) {
		this.scanTime = scanTime;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTestTime(long testTime) {
		this.testTime = testTime;
	}
}
