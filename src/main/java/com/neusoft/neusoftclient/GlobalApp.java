/*
 * Application subclass holding process-wide state: public flags, a shared Handler and a database
 * helper. Other components read and write these through getters, setters or the public fields
 * themselves. onCreate builds the helper, puts the miniopenvpn binary into the cache folder, then
 * marks it executable.
 */
package com.neusoft.neusoftclient;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Handler;

import com.neusoft.neusoftclient.util.IOUtil;
import com.neusoft.neusoftclient.util.db.ConnectionInfoDAOImpl;

import java.io.File;

public class GlobalApp extends Application {
	public int state = 0;
	public Typeface typeFace = null;
	/**
	 * Stays null until some component calls setAllHandler; AboutActivity posts EXIT to it, so that
	 * call has to come first.
	 */
	public Handler allHandler = null;
	public boolean isAttached = false;
	public boolean isConnected = false;
	public boolean connect_error = false;
	/**
	 * Null until onCreate runs, so getDbTool returns null before the Application is created.
	 */
	public ConnectionInfoDAOImpl dbTool = null;
	public boolean isRestart = false;
	public boolean isConnectionedStop = false;
	public boolean isManuallyStop = false;
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isManuallyStop() {
		return isManuallyStop;
	}

	public void setManuallyStop(boolean isManuallyStop) {
		this.isManuallyStop = isManuallyStop;
	}

	public boolean isConnectionedStop() {
		return isConnectionedStop;
	}

	public void setConnectionedStop(boolean isConnectionedStop) {
		this.isConnectionedStop = isConnectionedStop;
	}

	public boolean isRestart() {
		return isRestart;
	}

	public void setRestart(boolean isRestart) {
		this.isRestart = isRestart;
	}
	
	public Typeface getTypeFace() {
		return typeFace;
	}

	public void setTypeFace(Typeface typeFace) {
		this.typeFace = typeFace;
	}
	
	public Handler getAllHandler() {
		return allHandler;
	}

	public void setAllHandler(Handler allHandler) {
		this.allHandler = allHandler;
	}
	
	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public boolean isAttached() {
		return isAttached;
	}

	public void setAttached(boolean isAttached) {
		this.isAttached = isAttached;
	}

	public ConnectionInfoDAOImpl getDbTool() {
		return dbTool;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dbTool = new ConnectionInfoDAOImpl(this);
		// VpnService runs OpenVPN from the cache folder; it ships as an asset.
		String openvpn = getCacheDir().getAbsolutePath() + "/miniopenvpn";
		IOUtil.getFile(this, openvpn, "miniopenvpn");
		// Runs after getFile so the file exists; setExecutable returns false and changes nothing
		// if it does not, and without the bit the binary cannot be run.
		new File(openvpn).setExecutable(true);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		
	}
}
