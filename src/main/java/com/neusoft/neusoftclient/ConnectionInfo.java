package com.neusoft.neusoftclient;

/**
 * One VPN connection: its name, server address and credentials. Every field starts as "", so
 * callers can compare and call equals on them before anything is set.
 */
public class ConnectionInfo {
	/**
	 * Setters store whatever they are given, null included, so the "" start only holds until a
	 * setter is called.
	 */
	private String name = "";
	private String ip = "";
	private String username = "";
	private String password = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
