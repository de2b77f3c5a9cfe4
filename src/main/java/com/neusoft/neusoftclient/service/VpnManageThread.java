/*
 * Serves as the local end of OpenVPN's management channel: run waits on the given
 * LocalServerSocket, marks the app attached, and then reads the daemon's output line by line until
 * the stream ends or SIGTERM appears. Each line is routed by its prefix: byte counts become sticky
 * broadcasts; password, state and fatal lines become Handler messages; HOLD and NEED-OK lines are
 * answered through sendSignal. File descriptors that arrive as ancillary data are queued in
 * mFDList, and later PROTECTFD requests take them off in order. The thread shares GlobalApp's
 * connected and attached flags with the UI, and stopSocket closes both sockets.
 */
package com.neusoft.neusoftclient.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.neusoft.neusoftclient.BroadcastMessage;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.MessageDefine;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.util.IOUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class VpnManageThread extends Thread {
	private final String TAG = VpnManageThread.class.getSimpleName();
	private Context context; // 上下文
	private LocalServerSocket server = null; // 通过localserversocket来同openvpn通讯
	private LocalSocket socket; // socket通讯
	/**
	 * Created from the socket's input stream in analysisSocketLog and closed in its finally block,
	 * together with the stream and reader under it.
	 */
	private LineNumberReader lnr = null; // 与lnr同时使用可以得到每次所读的行
	/**
	 * Set only after a client connects, so sendSignal does nothing before that point.
	 */
	private PrintWriter pw = null; // 将信息传递给openvpn程序
	private VpnService mOpenVPNService;
	private Handler mHandler = null;
	/**
	 * This single Intent is reused for several sticky broadcasts, so extras that
	 * handleWhenConnected puts on it stay on later CLEAR_STATUS and STOP_VPN sends.
	 */
	private Intent intent = null;// 改用sticy广播。
	private InputStreamReader reader = null;
	private GlobalApp application = null;
	/**
	 * A FIFO of descriptors received with management lines; processNeedCommand consumes them one
	 * per PROTECTFD request, oldest first.
	 */
	private LinkedList<FileDescriptor> mFDList = new LinkedList<FileDescriptor>();
	private SharedPreferences prefs = null;

	public VpnManageThread() {
		super();
	}

	public VpnManageThread(Context c, Handler handler,
			LocalServerSocket servers, VpnService openVPNService) {
		this.context = c;
		this.mHandler = handler;
		this.intent = new Intent();
		// The application object holds the shared connected and attached flags that this thread
		// updates and the UI reads.
		this.application = ((GlobalApp) context.getApplicationContext());
		this.server = servers;
		this.mOpenVPNService = openVPNService;
		// 将prefs内容放入内存中
		prefs = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);

	}

	@Override
	public void run() {// 等待openvpn连接，并保持连接线程，接受读取openvpn执行文件输出的字符串

		try {

			Log.d("VpnManageThread", "ready for server.accept()");
			// accept blocks until OpenVPN connects; if it throws, the flag is never set and no
			// lines are read.
			this.socket = server.accept();
			this.application.setAttached(true);
			analysisSocketLog(socket);
		} catch (IOException e) {
			Log.e(TAG, "VpnManageThread", e);
		}
	}

	/**
	 * 分析socket通讯 接收openvpn输出的状态信息
	 * 
	 * @param socket
	 * 
	 */
	private void analysisSocketLog(LocalSocket socket) {
		if (this.application.isAttached()) {
			try {
				this.pw = new PrintWriter(socket.getOutputStream());
				Log.d("VpnManageThread", "socket.getOutputStream()");
			} catch (IOException e) {
				Log.e(TAG, "VpnManageThread", e);
			}
			mHandler.obtainMessage(MessageDefine.SET_STATE_CONNECTING).sendToTarget();
			// 启动服务成功
			InputStream in = null;
			try {
				String line;
				in = socket.getInputStream();
				reader = new InputStreamReader(in);
				this.lnr = new LineNumberReader(reader);

				// The loop runs until end of stream or a SIGTERM line; every line is logged before
				// any handling.
				while ((line = this.lnr.readLine()) != null) {
					Log.i("VpnManageThread", line);
					try {
						// Descriptors sent along with this read are collected right away, so a
						// PROTECTFD request that comes later finds them queued.
						FileDescriptor[] fds = socket
								.getAncillaryFileDescriptors();
						if (fds != null) {
							for (FileDescriptor fd : fds)
								mFDList.add(fd);
						}
					} catch (IOException e) {
						Log.e("VpnManageThread", "analysisSocketLog", e);
					}

					// The SIGTERM check comes before prefix dispatch and breaks out after clearing
					// both flags, so no further lines are handled.
					if (line.indexOf("SIGTERM") != -1) {
						// 连接是否中断标志false为中断 true为连接
						this.application.setConnected(false);
						this.application.setAttached(false);
						mHandler.obtainMessage(MessageDefine.CANCEL_NOTIFICATION)
								.sendToTarget();
						break;
					}
					if (line.startsWith(">BYTECOUNT:")) {
						onByteCount(line);
					} else if (line.startsWith(">PASSWORD:")) {
						onPass(line);
					} else if (line.startsWith(">FATAL:")) {
						handleFatalError(line);
					} else if (line.indexOf(">HOLD:") != -1) {
						sendReleaseCommand();
					} else if (line.indexOf(">NEED-OK:") != -1) {

						String argument = line.split(":", 2)[1];
						processNeedCommand(argument);

					}
					// State lines are checked after the dispatch above; the comma-split fields are
					// used as [1] state name, [2] reason, [3] and [4] addresses.
					boolean state = line.startsWith(">STATE:");
					if (state) {

						String[] sending = line.split(",");
						if (sending.length >= 2) {

							if ("CONNECTED".equals(sending[1])) {
								application.setConnectionedStop(true);
								handleWhenConnected(sending);

							} else if ("EXITING".equals(sending[1])
									&& !"auth-failure"
											.equals(sending[2])
									&& "exit-with-notification"
											.equals(sending[2])) {
								handleExit();
							} else if ("EXITING".equals(sending[1])
									&& "server-pushed-halt"
											.equals(sending[2])) {
								handleExit();

							} else {
								// Any other state name is passed to the UI as is; WAIT while
								// attached also clears the shown status and cancels the
								// notification.
								String sendm = sending[1];
								mHandler.obtainMessage(MessageDefine.CHANGE_CONNECTING_STATE,
										sendm).sendToTarget();
								if (sendm.equals("WAIT")
										&& this.application.isAttached()) {

									intent.setAction(BroadcastMessage.SHOW_CONNECTING_STATE);

									intent.setAction(BroadcastMessage.CLEAR_STATUS);
									context.sendStickyBroadcast(intent);
									mHandler.obtainMessage(MessageDefine.CANCEL_NOTIFICATION)
											.sendToTarget();
								}
							}
						}
					}
				}
			} catch (IOException e) {
				Log.e("VpnManageThread", "analysisSocketLog", e);
			} finally {
				if (lnr != null) {
					try {
						lnr.close();
					} catch (IOException e) {
						Log.e(TAG, "VpnManageThread", e);
					}
				}
				if (in != null) {
					IOUtil.closeIO(in);
				}
				if (reader != null) {
					IOUtil.closeIO(reader);
				}
			}
		}
	}

	// 把openvpn的命令加上\n发给openvpn执行
	public void sendSignal(String msg) {
		// println adds the newline that ends each management command, and flush pushes it to the
		// socket at once.
		if (pw != null) {
			pw.println(msg);
			pw.flush();
		}
	}

	/**
	 * openvpn请求管理接口命令,发送release命令
	 */
	private void sendReleaseCommand() {
		// The "hold release" command tells OpenVPN to release a current
		// hold and continue program startup.
		sendSignal("hold release");
		// 开启状态实时通知
		sendSignal("state on");
	}

	/**
	 * STOP goes out for every fatal line; only a "Cannot open TUN" failure also flags
	 * connect_error, shows the no-IP message and asks the VPN to stop.
	 */
	private void handleFatalError(String line) {
		context.sendStickyBroadcast(new Intent(BroadcastMessage.STOP));
		if (line.indexOf("Cannot open TUN") != -1) {
			String ipadd = context.getString(R.string.no_ip_addresss);
			// 设置是否出错
			application.connect_error = true;
			// ‘不能获取ip地址，vpn连接失败！’
			mHandler.obtainMessage(MessageDefine.SHOW_VPN_FATAL_ERROR, ipadd).sendToTarget();
			intent.setAction(BroadcastMessage.STOP_VPN);
			context.sendStickyBroadcast(intent);
		}

	}

	// 连接成功后handle
	private void handleWhenConnected(String[] sending) {
		// Asks OpenVPN to report traffic every second, which produces the >BYTECOUNT: lines that
		// onByteCount parses.
		sendSignal(String.format("bytecount %d", 1));

		application.setConnected(true);
		mHandler.obtainMessage(MessageDefine.SHOW_CONNECTED_NOTIFICATION).sendToTarget();
		// 本地IP地址 与 远端IP地址

		String localIP = sending[4];
		String remouteIP = sending[3];
		intent.putExtra("localIP", localIP);
		intent.putExtra("remouteIP", remouteIP);
		intent.setAction(BroadcastMessage.GET_IP);
		context.sendStickyBroadcast(intent);
		mHandler.obtainMessage(MessageDefine.SET_STATE_CONNECTED).sendToTarget();

	}

	// 退出handle
	private void handleExit() {
		// Hides the state bar, resets the page state, clears the status through a sticky broadcast
		// and finally re-enables the connect control.
		mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
		mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
		// 设置连接ip与地址为空
		intent.setAction(BroadcastMessage.CLEAR_STATUS);
		context.sendStickyBroadcast(intent);
		mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
	}

	/**
	 * openvpn请求管理接口命令,获取账号密码 onPass
	 * 
	 * @param line
	 */
	private void onPass(String line) {
		// >PASSWORD:Need 'Auth' username/password
		if (line.equals(">PASSWORD:Need 'Auth' username/password")) {
			// All three recognised prompts lead to the same message, which asks the UI side to
			// send credentials again; any other prompt is only logged.
			mHandler.obtainMessage(MessageDefine.SEND_USER_PASSWORD)
					.sendToTarget();
		} else if (line.equals(">PASSWORD:Verification Failed: 'Private Key'")) {
			mHandler.obtainMessage(MessageDefine.SEND_USER_PASSWORD)
					.sendToTarget();
		} else if (line.equals(">PASSWORD:Verification Failed: 'Auth'")) {
			mHandler.obtainMessage(MessageDefine.SEND_USER_PASSWORD)
					.sendToTarget();
		} else {
			Log.w(TAG, "unexpected 'PASSWORD:' notification" + line);
		}
	}

	/**
	 * 上传下载数据信息
	 */
	private void onByteCount(String line) {
		// Example: ">BYTECOUNT:1024,2048" gives in = 1024, parsed from index 11 to the comma, and
		// out = 2048, parsed from after the comma to the end.
		int comma = line.indexOf(',');
		int openvpnversionindex = ">BYTECOUNT:".length();
		long in = Long.parseLong(line.substring(openvpnversionindex, comma));
		long out = Long.parseLong(line.substring(comma + 1));
		Bundle mBundle = new Bundle();
		mBundle.putLong("in", in);
		mBundle.putLong("out", out);
		Intent intent = new Intent();
		intent.setAction(BroadcastMessage.GET_BYTECOUNT);
		intent.putExtra("send_and_receive", mBundle);
		context.sendStickyBroadcast(intent);

	}

	/**
	 * mNeedCommand 包括 DNS 路由 mtu 隧道等
	 * 
	 * @param argument
	 */
	private void processNeedCommand(String argument) {
		String status = "ok";

		// The name sits between the first two single quotes, e.g. "Need 'IFCONFIG' confirmation
		// MSG:..." gives needed = "IFCONFIG", and extra is the text after the next colon.
		int p1 = argument.indexOf('\'');
		int p2 = argument.indexOf('\'', p1 + 1);

		String needed = argument.substring(p1 + 1, p2);

		String extra = argument.split(":", 2)[1];

		if (needed.indexOf("PROTECTFD") != -1) {
			FileDescriptor fdtoprotect = mFDList.pollFirst();
			protectFileDescriptor(fdtoprotect);
		} else if (needed.indexOf("DNSSERVER") != -1) {
			mOpenVPNService.addDNS(extra);
		} else if (needed.indexOf("DNSDOMAIN") != -1) {
			mOpenVPNService.setDomain(extra);
		} else if (needed.indexOf("ROUTE") != -1
				&& needed.indexOf("ROUTE6") == -1) {
			String[] routeparts = extra.split(" ");
			mOpenVPNService.addRoute(routeparts[0], routeparts[1]);
		} else if (needed.indexOf("ROUTE6") != -1) {
			mOpenVPNService.addRoutev6(extra);
		} else if (needed.indexOf("IFCONFIG") != -1
				&& needed.indexOf("IFCONFIG6") == -1) {
			String[] ifconfigparts = extra.split(" ");
			int mtu = Integer.parseInt(ifconfigparts[2]);
			mOpenVPNService.setLocalIP(ifconfigparts[0], ifconfigparts[1], mtu,
					ifconfigparts[3]);
		} else if (needed.indexOf("IFCONFIG6") != -1) {
			mOpenVPNService.setLocalIPv6(extra);
		} else if (needed.indexOf("OPENTUN") != -1) {
			// sendTunFD成功时已自行回复needok
			if (sendTunFD(needed, extra))
				return;
			status = "cancel";
		} else {
			// Request names that none of the branches match get no needok reply.
			return;
		}

		// Every handled request except a successful OPENTUN is answered here as "needok 'NAME'
		// ok", or "cancel" when the tun could not be sent.
		String cmd = String.format("needok '%s' %s", needed, status);
		sendSignal(cmd);
	}

	private boolean sendTunFD(String needed, String extra) {
		// Returns false for anything but "tun" or when no tun could be opened; processNeedCommand
		// then replies cancel.
		if (!extra.equals("tun")) {
			// We only support tun
			return false;
		}

		ParcelFileDescriptor pfd = mOpenVPNService.openTun();
		if (pfd == null)
			return false;

		int fdint = pfd.getFd();

		// 通过反射把tun的fd包装成FileDescriptor，经由socket发送给openvpn
		Exception exp = null;
		try {
			// FileDescriptor has no public way to set its int, so the hidden setInt$ method is
			// looked up and invoked through reflection.
			Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$",
					int.class);
			FileDescriptor fdtosend = new FileDescriptor();
			setInt.invoke(fdtosend, fdint);
			FileDescriptor[] fds = { fdtosend };
			// The descriptor goes out as ancillary data on the very write that carries the needok
			// reply; it is cleared right after so that later commands carry no descriptor.
			this.socket.setFileDescriptorsForSend(fds);

			String cmd = String.format("needok '%s' %s", needed, "ok");
			sendSignal(cmd);

			this.socket.setFileDescriptorsForSend(null);
			// After the send, this process's copy of the tun descriptor is closed.
			pfd.close();

			return true;

		} catch (NoSuchMethodException e) {
			exp = e;
		} catch (IllegalArgumentException e) {
			exp = e;
		} catch (IllegalAccessException e) {
			exp = e;
		} catch (InvocationTargetException e) {
			exp = e;
		} catch (IOException e) {
			exp = e;
		}
		if (exp != null)
			Log.e(TAG, "VpnManageThread", exp);

		return false;
	}

	private void protectFileDescriptor(FileDescriptor fd) {

		Exception exp = null;
		try {
			// The int value is read through the hidden getInt$ method, because the VPN service's
			// protect call takes a raw number.
			Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
			int fdint = (Integer) getInt.invoke(fd);
			mOpenVPNService.protect(fdint);
			// The received descriptor is this process's own copy: closed once protected.
			ParcelFileDescriptor.adoptFd(fdint).close();
		} catch (IOException e) {
			exp = e;
		} catch (NoSuchMethodException e) {
			exp = e;
		} catch (IllegalArgumentException e) {
			exp = e;
		} catch (IllegalAccessException e) {
			exp = e;
		} catch (InvocationTargetException e) {
			exp = e;
		}
		if (exp != null)
			Log.e(TAG, "VpnManageThread", exp);
	}

	/**
	 * Closes the listening socket first and then any connected client socket, and drops the client
	 * reference so it is not closed twice.
	 */
	public void stopSocket() {
		try {
			server.close();
		} catch (IOException e) {
			Log.e(TAG, "VpnManageThread", e);
		}
		if (socket != null && socket.isConnected()) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "VpnManageThread", e);
			}
			socket = null;
		}
	}

}
