/*
 * Declares the operations for connection entries keyed by a client name: add, update, look up,
 * count, list, and delete one entry or all of them.
 */
package com.neusoft.neusoftclient.util.db;

import com.neusoft.neusoftclient.ConnectionInfo;

import java.util.List;

public interface ConnectionInfoDAO{
	
    public void deleteConn(String clientname);
	
	public List<ConnectionInfo> getConn();
	
	public boolean updateConn(String clientname, ConnectionInfo conn);
	
	public void addConn(ConnectionInfo conn);
	
	public int isNameExist(String clientname);
	
	public ConnectionInfo getExactConn(String clientName);
	
	public int getAllInfo();
	
	public void deleteAll();
}
