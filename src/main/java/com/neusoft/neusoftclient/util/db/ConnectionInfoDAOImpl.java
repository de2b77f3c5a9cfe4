/*
 * Stores connection entries (name, ip, username, password) as rows of the conn_info SQLite table,
 * through the helper that ConnectionInfoDBHelper.getInstance shares. Every method first opens a
 * database from that helper and keeps it in sqliteHelper, replacing whatever the previous call
 * left there. Passwords go through DESUtil.encrypt on the way in and DESUtil.decrypt when the full
 * rows are read back. Most lookups match on the name column, which the schema does not make
 * unique, so several rows may match.
 */
package com.neusoft.neusoftclient.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.neusoft.neusoftclient.ConnectionInfo;
import com.neusoft.neusoftclient.util.DESUtil;

import java.util.ArrayList;
import java.util.List;

public class ConnectionInfoDAOImpl implements ConnectionInfoDAO{
	
	/**
	 * The same helper instance for every DAO created by getInstance, so all of them reach one
	 * database.
	 */
	private ConnectionInfoDBHelper myDB=null;
	/**
	 * Database opened by the most recent call; it is reassigned at the start of each method and
	 * not closed here.
	 */
	private SQLiteDatabase sqliteHelper=null;
	
	public ConnectionInfoDAOImpl(Context context){
		this.myDB=ConnectionInfoDBHelper.getInstance(context);
	}
	
	public void deleteConn(String name){
		sqliteHelper=myDB.getWritableDatabase();
		String sql="delete from conn_info where name=?";
		Object[] bindArgs={name};
		sqliteHelper.execSQL(sql, bindArgs);
	}
	
	public void deleteConn(String ip, String username,
			String password)throws SQLException, Exception {
		sqliteHelper=myDB.getWritableDatabase();
		String sql="delete from conn_info where ip=? and username=? and  password=?";
		// The stored password is the encrypted form, so the argument is encrypted before it is
		// compared.
		Object[] bindArgs={ip, username, DESUtil.encrypt(password)};
		sqliteHelper.execSQL(sql, bindArgs);
	}

	/**
	 * Fills only name and ip; username and password stay at ConnectionInfo's defaults. An empty
	 * table gives an empty list.
	 */
	public List<ConnectionInfo> getConn(){
		List<ConnectionInfo> list=new ArrayList<ConnectionInfo>();
		sqliteHelper=myDB.getReadableDatabase();
		String sql="select * from conn_info";
		Cursor cursor=sqliteHelper.rawQuery(sql, null);
		String name, ip;
		while(cursor.moveToNext()){
			ConnectionInfo conn=new ConnectionInfo();
			name=cursor.getString(cursor.getColumnIndex("name"));
			ip=cursor.getString(cursor.getColumnIndex("ip"));
			conn.setName(name);
			conn.setIp(ip);
			list.add(conn);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Reads the _id of the first row the cursor returns for clientname and rewrites all four
	 * columns of that row; returns false when no row has that name. With two rows named "lab",
	 * only the first one returned changes.
	 */
	public boolean updateConn(String clientname, ConnectionInfo conn){
		boolean updated=true;
		sqliteHelper=myDB.getWritableDatabase();
		String sql="update conn_info set name=?, ip=?, username=?, password=? where _id=?";
		String select="select * from conn_info where name=?";
		Cursor cursor=sqliteHelper.rawQuery(select, new String[]{clientname});
		try{
			if(cursor.moveToNext()){
				int id=cursor.getInt(cursor.getColumnIndex("_id"));
				sqliteHelper.execSQL(sql, new Object[]{
						conn.getName(), conn.getIp(), conn.getUsername(), DESUtil.encrypt(conn.getPassword()), id});
			}else{
				return false;
			}
		}finally{
			// Runs on the early return and on any exception from encrypt, so the cursor is always
			// closed.
			cursor.close();
		}
		return updated;
	}
	
	/**
	 * Inserts a new row without checking for the name; isNameExist can be used first to avoid
	 * duplicates.
	 */
	public void addConn(ConnectionInfo conn){
		sqliteHelper=myDB.getWritableDatabase();
		String sql = "insert into conn_info(name, ip, username, password)"
				+ "values(?, ?, ?, ?)";
		sqliteHelper.execSQL(sql, new String[] { conn.getName(), conn.getIp(), conn.getUsername(), DESUtil.encrypt(conn.getPassword())});
	}
	
	/**
	 * Returns how many rows carry the name: 0 means absent, 2 or more means duplicates.
	 */
	public int isNameExist(String clientName) {
		sqliteHelper=myDB.getReadableDatabase();
		String sql="select * from conn_info where name=?";
		Cursor cursor=sqliteHelper.rawQuery(sql, new String[]{clientName});
		int isExist=cursor.getCount();
		cursor.close();
		return isExist;
	}
	
	/**
	 * Never returns null: with no match the result is a fresh ConnectionInfo, and with several
	 * matches each row overwrites the last, so the last row read wins.
	 */
	public ConnectionInfo getExactConn(String clientname){
		sqliteHelper=myDB.getReadableDatabase();
		String sql="select * from conn_info where name=?";
		Cursor cursor=sqliteHelper.rawQuery(sql, new String[]{clientname});
		String name, ip, username, password;
		ConnectionInfo conn=new ConnectionInfo();
		while(cursor.moveToNext()){
			name=cursor.getString(cursor.getColumnIndex("name"));
			ip=cursor.getString(cursor.getColumnIndex("ip"));
			username=cursor.getString(cursor.getColumnIndex("username"));
			password=cursor.getString(cursor.getColumnIndex("password"));
			conn.setName(name);
			conn.setIp(ip);
			conn.setUsername(username);
			conn.setPassword(DESUtil.decrypt(password));
		}
		cursor.close();
		return conn;
	}
	
	/**
	 * Like getConn, but fills all four fields and decrypts each password.
	 */
	public List<ConnectionInfo> getExactConns(){
		List<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();
		sqliteHelper=myDB.getReadableDatabase();
		String sql="select * from conn_info";
		Cursor cursor=sqliteHelper.rawQuery(sql, new String[]{});
		String name, ip, username, password;
		while(cursor.moveToNext()){
			ConnectionInfo conn = new ConnectionInfo();
			name=cursor.getString(cursor.getColumnIndex("name"));
			ip=cursor.getString(cursor.getColumnIndex("ip"));
			username=cursor.getString(cursor.getColumnIndex("username"));
			password=cursor.getString(cursor.getColumnIndex("password"));
			conn.setName(name);
			conn.setIp(ip);
			conn.setUsername(username);
			conn.setPassword(DESUtil.decrypt(password));
			connections.add(conn);
		}
		cursor.close();
		return connections;
	}
	
	/**
	 * Row count of conn_info; 0 when the table is empty.
	 */
	public int getAllInfo() {
		sqliteHelper=myDB.getReadableDatabase();
		String sql="select * from conn_info";
		Cursor cursor=sqliteHelper.rawQuery(sql, null);
		int isExist=cursor.getCount();
		cursor.close();
		return isExist;
	}
	
	/**
	 * Removes every row but leaves the table itself in place.
	 */
	public void deleteAll(){
		sqliteHelper=myDB.getWritableDatabase();
		String sql="delete from conn_info";
		sqliteHelper.execSQL(sql);
	}
}
