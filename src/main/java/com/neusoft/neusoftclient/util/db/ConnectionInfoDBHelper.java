/*
 * Opens connectionInfo.db, creating the conn_info table on first open, and hands out one lazily
 * built helper through getInstance so callers share a single database.
 */
package com.neusoft.neusoftclient.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConnectionInfoDBHelper extends SQLiteOpenHelper{

	private static final int VERSION=1;
	private static final String DATABASE_NAME="connectionInfo.db";
	/**
	 * Set by the first getInstance call and returned by every later one.
	 */
	private static ConnectionInfoDBHelper myDB=null;

	public ConnectionInfoDBHelper(Context context){
		super(context, DATABASE_NAME, null, VERSION);
	}

	public static ConnectionInfoDBHelper getInstance(Context context){
		if(myDB==null){
			myDB=new ConnectionInfoDBHelper(context);
		}
		return myDB;
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		// _id is the key updateConn writes through; name has no unique constraint.
		String sql="create table if not exists conn_info(_id integer primary key autoincrement,"
				+ " name varchar, ip varchar, username varchar, password varchar)";
		db.execSQL(sql);
	}

	/**
	 * Called only when VERSION rises above the version stored in the database file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	}
}
