/*
 * Runs the native OpenVPN binary as a child process and turns what it reports into an Android VPN
 * interface. onStartCommand binds a local management socket, hands it to a VpnManageThread kept in
 * the static sm, and starts a VpnThread whose process output feeds a LoggerThread. Callbacks such
 * as setLocalIP, addRoute, addDNS and setDomain collect settings in fields that openTun consumes,
 * clears and turns into a tunnel descriptor. setConfigName, and setHandler if messages are wanted,
 * must be called before the start command, since both values are read there. disconnectVPN and
 * onDestroy stop the helper threads again.
 */
package com.neusoft.neusoftclient.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.neusoft.neusoftclient.ConnectionInfo;
import com.neusoft.neusoftclient.Directory;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.util.IOUtil;
import com.neusoft.neusoftclient.util.IPFormat;
import com.neusoft.neusoftclient.util.LoggerThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class VpnService extends android.net.VpnService {
	private final String TAG = VpnService.class.getSimpleName();// get class' name
	/**
	 * Tunnel MTU, set only by setLocalIP and applied on the next openTun.
	 */
	private int mMtu;
	private Thread mServiceThread;// 进程
	/**
	 * Static, so stopListen can reach it without an instance; each start replaces it once a socket
	 * is obtained, and shutdown sets it to null.
	 */
	private static VpnManageThread sm = null;
	private Thread vpnThread = null;
	private Handler mHandler = null; // handler for receive message from vpn service
	private LoggerThread ltout = null;

	private IBinder binder = new MyBinder();
	private SharedPreferences ssl = null;
	private String configName = null;
	private ConnectionInfo conn = null;
	/**
	 * Pending settings for the next tunnel; the add and set methods fill them, and openTun empties
	 * them after building.
	 */
	private Vector<IPFormat> mRoutes = new Vector<IPFormat>();
	private Vector<String> mRoutesv6 = new Vector<String>();
	private Vector<String> mDnslist = new Vector<String>();
	private String mDomain = null;
	private String mLocalIPv6 = null;
	private IPFormat mLocalIP = null;

	private VpnThread serviceThread = null;

	public class MyBinder extends Binder {
		public VpnService getService() {
			return VpnService.this;
		}
	}

	public void onCreate() {
		// Opens the preferences file that setSSLCipher writes the cipher name into.
		ssl = getApplicationContext().getSharedPreferences("ssl_cipher", Context.MODE_PRIVATE);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// A previous run is interrupted and given one second to wind down before a new management
		// socket and process are started.
		if (mServiceThread != null) {
			mServiceThread.interrupt();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(TAG, "VpnService", e);
			}
		}
		// Up to 8 bind attempts 300 ms apart, so this may block for about 2.4 seconds; the result
		// is null if no server socket could be made.
		LocalServerSocket mgmtsocket = openManagmentInterface(8);
		if (mgmtsocket != null) {
			// sm is only replaced when a socket was obtained; otherwise the static field keeps its
			// previous value. A previous management thread and its sockets are stopped first.
			if (sm != null) {
				sm.stopSocket();
				sm.interrupt();
			}
			// mHandler is captured here, so a handler set later does not reach this thread.
			sm = new VpnManageThread(getApplicationContext(), mHandler, mgmtsocket,
					VpnService.this);
			sm.start();
		}

		String nativedir = getApplicationContext().getCacheDir().getAbsolutePath();
		// configName becomes the --config argument and is null unless setConfigName ran first.
		String[] argv = { nativedir + "/miniopenvpn", "--config", configName, "--script-security", "0" };
		// The anonymous subclass wires the process output into startLogOutThread, which runs on
		// the worker thread once the process has started.
		serviceThread = new VpnThread(argv, nativedir + "/lib") {
			protected void startListening(InputStream in) {
				startLogOutThread(in, VpnService.this);
			}
		};
		// serviceThread is used only as a Runnable here, so its run executes on mServiceThread.
		mServiceThread = new Thread(serviceThread, "OpenVPNServiceThread");
		mServiceThread.start();

		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return VpnService.START_NOT_STICKY;
	}

	/**
	 * Called when VPN permission is revoked; stopSelf leads to onDestroy, which stops the
	 * remaining threads.
	 */
	public void onRevoke() {
		mServiceThread = null;
		stopSelf();
	}

	public void onDestroy() {
		super.onDestroy();
		if (mServiceThread != null) {
			mServiceThread.interrupt();
			mServiceThread = null;
		}
		
		if (serviceThread != null) {
			// Destroys the child process directly before the threads are interrupted.
			serviceThread.stopProcess();
			serviceThread.interrupt();
			serviceThread = null;
		}
		
		if (vpnThread != null) {
			vpnThread.interrupt();
			vpnThread = null;
		}

		if (ltout != null) {
			// Setting the flag makes the logger loop exit after the line it is reading.
			ltout.setFlag(true);
			ltout.interrupt();
			ltout = null;
		}

		if (sm != null) {
			sm.stopSocket();
			sm.interrupt();
			sm = null;
		}
		
		stopSelf();
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public ParcelFileDescriptor openTun() {
		Builder builder = new Builder();

		// Nothing to establish without an address; pending routes and DNS servers are kept in that
		// case, since the clearing below is not reached.
		if (mLocalIP == null && mLocalIPv6 == null) {
			return null;
		}
		if (mLocalIP != null) {
			builder.addAddress(mLocalIP.mIp, mLocalIP.len);
			Log.i("vpn", String.format("localIP:%s", mLocalIP.mIp));
		}

		if (mLocalIPv6 != null) {
			// Expected as "address/prefix", e.g. "fd00::2/64" gives address "fd00::2" and prefix
			// 64.
			String[] ipv6parts = mLocalIPv6.split("/");
			builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
			Log.i("vpn", String.format("mLocalIPv6:%s", ipv6parts[0]));

		}

		for (String dns : mDnslist) {
			try {
				builder.addDnsServer(dns);
				Log.i("vpn", String.format("dns:%s", dns));
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "VpnService", e);
			}
		}

		builder.setMtu(this.mMtu);
		for (IPFormat route : mRoutes) {
			try {
				builder.addRoute(route.mIp, route.len);
				Log.i("vpn", String.format("route:%s", route.mIp));
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "VpnService", e);
			}
		}

		for (String route : mRoutesv6) {
			try {
				String[] v6parts = route.split("/");
				// A non-numeric prefix raises NumberFormatException, which is an
				// IllegalArgumentException, so it also skips only this route.
				builder.addRoute(v6parts[0], Integer.parseInt(v6parts[1]));
				Log.i("vpn", String.format("routeIPv6:%s", v6parts[0]));
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "VpnService", e);
			}
		}
		if (mDomain != null) {
			builder.addSearchDomain(mDomain);
		}

		// 清除last connection的信息
		mDnslist.clear();
		// Cleared before establish, so even a failed establish leaves no state for the next
		// connection.
		mRoutes.clear();
		mRoutesv6.clear();
		mLocalIP = null;
		mLocalIPv6 = null;
		mDomain = null;

		try {
			// Returns null if establish fails or throws.
			return builder.establish();
		} catch (Exception e) {
			Log.e("vpn", "openTun", e);
			return null;
		}
	}

	public void addDNS(String dns) {
		mDnslist.add(dns);
	}

	public void setDomain(String domain) {
		// Only the first domain since the last openTun is kept; later calls are ignored.
		if (mDomain == null) {
			mDomain = domain;
		}
	}

	public void setLocalIPv6(String ipv6addr) {
		mLocalIPv6 = ipv6addr;
	}

	public void setLocalIP(String local, String netmask, int mtu, String mode) {
		mLocalIP = new IPFormat(local, netmask);
		mMtu = mtu;

		if (mLocalIP.len == 32 && !netmask.equals("255.255.255.255")) {
			long netint = IPFormat.getInt(netmask);
			if (Math.abs(netint - mLocalIP.getInt()) == 1) {

				if (mode.equals("net30")) {
					mLocalIP.len = 30;
				} else {
					mLocalIP.len = 31;
				}
			}

		}

	}

	public void addRoute(String dest, String mask) {
		IPFormat route = new IPFormat(dest, mask);
		mRoutes.add(route);

	}

	public void addRoutev6(String extra) {
		mRoutesv6.add(extra);
	}

	// 把加密算法保存到sharedPreference
	private void setSSLCipher(String line) {
		// Takes the text after "Control Channel: ", splits it on single spaces and keeps the
		// fourth token with commas removed.
		String tmp = line.split("Control Channel: ")[1];
		String cipher = tmp.split("[ ]")[3].replace(",", "");
		// commit writes synchronously, on the logger thread that calls this.
		ssl.edit().putString("cipher", cipher).commit();
	}

	// 将handler传递进来
	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	public void setConn(ConnectionInfo conn) {
		this.conn = conn;
	}

	public void sendUserAndPass() {
		Log.i("vpn", "sendUserAndPass");
		// Requires setConn to have been called and a management thread to exist; the values are
		// escaped before being placed inside the quoted command.
		String user = IOUtil.escape(conn.getUsername());
		String passswd = IOUtil.escape(conn.getPassword());
		sm.sendSignal(String.format("username \"Auth\" \"%s\"", user));
		sm.sendSignal(String.format("password \"Auth\" \"%s\"", passswd));
	}

	public void setConfigName() {
		this.configName = Directory.getVpnConfigFilePath(VpnService.this, "neusoftclient");
	}

	// 创建本地套接字
	private LocalServerSocket openManagmentInterface(int tries) {
		String flagFile = Directory.getSocketFilePath(this);

		LocalSocket sock = new LocalSocket();
		int countdownSeconds = tries;
		boolean ok = false;

		// The loop ends after a successful bind or once the tries run out; each failure waits 300
		// ms.
		while (!ok && countdownSeconds > 0) {
			try {
				if (sock.isConnected()) {
					break;
				}
				sock.bind(new LocalSocketAddress(flagFile, LocalSocketAddress.Namespace.FILESYSTEM));
				ok = true;
			} catch (IOException e) {
				// wait 300 ms before retry
				try {
					Thread.sleep(300);
				} catch (InterruptedException e1) {
					Log.e(TAG, "VpnService", e1);
				}
				countdownSeconds--;
			}
		}

		LocalServerSocket serv = null;
		try {
			// The server socket wraps the bound socket's descriptor; a failure here is logged and
			// null returned.
			serv = new LocalServerSocket(sock.getFileDescriptor());
			Log.d(TAG, "LocalServerSocket create ok");
		} catch (IOException e) {
			Log.e(TAG, "VpnService", e);
		}
		return serv;
	}

	// 发出中断command
	public static void stopListen() {
		// Sends the SIGINT signal command over the management socket; sm must be non-null.
		sm.sendSignal("signal SIGINT");
	}

	public void disconnectVPN() {
		stopListen();
		// Unlike onDestroy, this does not destroy the process itself or touch serviceThread; the
		// process is left to end on the signal just sent.
		clearThread();
	}

	// cleanup
	private void clearThread() {
		mServiceThread = null;
		if (ltout != null) {
			ltout.setFlag(true);
			ltout.interrupt();
			ltout = null;
		}

		if (vpnThread != null) {
			vpnThread.interrupt();
			vpnThread = null;
		}
		if (sm != null) {
			sm.stopSocket();
			sm.interrupt();
			sm = null;
		}
	}

	private void startLogOutThread(InputStream in, final Context context) {
		ltout = new LoggerThread(in, getApplicationContext()) {
			protected void logLine(String line) {
				// Lines containing the no-IP message text are not written to the log file.
				if (line.indexOf(context.getResources().getString(R.string.no_ip_addresss)) == -1) {
					IOUtil.write2Log(line, getApplicationContext());
				}
			}

			protected void getSSLCipher(String line) {
				setSSLCipher(line);
			}
		};
		// Cleared before start so the read loop runs until end of stream or a later setFlag(true).
		ltout.setFlag(false);
		ltout.start();
	}
}
