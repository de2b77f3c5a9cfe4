/*
 * Starts the native binary with the given arguments as a child process, extending LD_LIBRARY_PATH
 * so it finds its libraries, and passes its merged stdout and stderr to the startListening hook
 * that subclasses override. stopProcess destroys the process once run has started it.
 */
package com.neusoft.neusoftclient.service;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class VpnThread extends Thread {
	
	private final String TAG = VpnThread.class.getSimpleName();
	private String[] mArgv;
	private Process mProcess;
	private String mNativeDir;

	public VpnThread(String [] argv, String nativelibdir) {
		mArgv = argv;
		mNativeDir = nativelibdir;
	}
	
	public void stopProcess() {
		if (mProcess != null) {
			mProcess.destroy();
		}
	}

	public void run() {
		try {
			startOpenVPNThreadArgs(mArgv);
		} catch (Exception e) {
			Log.e(TAG, "VpnThread", e);
		}
	}
	
	private void startOpenVPNThreadArgs(String[] argv) {
		LinkedList<String> argvlist = new LinkedList<String>();

		for(String arg:argv)
			argvlist.add(arg);

		ProcessBuilder pb = new ProcessBuilder(argvlist);

		// Derived from the binary path, e.g. "/data/data/app/cache/miniopenvpn" becomes
		// "/data/data/app/lib"; the native dir is appended as well when it differs.
		String applibpath = argv[0].replace("/cache/miniopenvpn","/lib");

		String lbpath = pb.environment().get("LD_LIBRARY_PATH");
		if (lbpath == null)
			lbpath = applibpath;
		else
			lbpath = lbpath + ":" + applibpath;

		// Also add location of native binary
		if (!applibpath.equals(mNativeDir)) {
			lbpath = lbpath + ":" + mNativeDir;
		}

		pb.environment().put("LD_LIBRARY_PATH", lbpath);

		// With stderr merged into stdout, the listener sees error messages too and no second pipe
		// is left unread.
		pb.redirectErrorStream(true);
		try {
			Log.d("vpn", "Process start...'");
			mProcess = pb.start();
			// Close the output, since we don't need it
			mProcess.getOutputStream().close();
			InputStream in = mProcess.getInputStream();
			Log.d("vpn", "ready for startListening'");
			// The hook runs on this thread; the override in VpnService starts a separate logger
			// thread and returns.
			startListening(in);
		} catch (IOException e) {
			Log.e(TAG, "VpnThread", e);
			// Destroys any process that did start before the failure.
			stopProcess();
		}
	}

	protected void startListening(InputStream in) {}
}
