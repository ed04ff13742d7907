package com.al.crm.nosql.cache.impl;

/**
 * The parts of one redis URL: host, port, password (null when the URL has none), db and the
 * socket timeout in milliseconds.
 */
public class RedisDBInfo {
	private String host;
	private int port;
	private String password;
	private int db;
	private int timeout;

	public RedisDBInfo(String host, int port, String password, int db, int timeout){
		this.host = host;
		this.port = port;
		this.password = password;
		this.db = db;
		this.timeout = timeout;
	}

	public String getHost(){
		return host;
	}

	public int getPort(){
		return port;
	}

	public String getPassword(){
		return password;
	}

	public int getDb(){
		return db;
	}
}
