/*
 * Reads the VPN process output line by line on its own thread and reacts through broadcasts: a
 * push reply without an address, a connection timeout or an unreachable network leads to STOP_VPN,
 * or to RESTART_VPN while reconnecting. DNS addresses found in push replies are broadcast for
 * display, cipher lines go to the getSSLCipher hook, and each line goes to the logLine hook when
 * the "islog" preference is set. Subclasses override both hooks; the loop ends at end of stream or
 * after setFlag(true).
 */
package com.neusoft.neusoftclient.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.neusoft.neusoftclient.BroadcastMessage;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class LoggerThread extends Thread {

	private final String TAG = LoggerThread.class.getSimpleName();
	private InputStream is;
	private Context context = null;
	/**
	 * Volatile because setFlag is called from another thread; it is tested after each line, so a
	 * thread blocked in readLine stops only once a line or end of stream arrives.
	 */
	private volatile boolean bStop = false;
	// An earlier part of a push reply ("push-continuation 2") carried ifconfig.
	private boolean ifconfigPushed = false;
	private StringBuffer logContent = null;
	private GlobalApp application = null;
	private SharedPreferences prefs = null;

	public LoggerThread(InputStream in, Context c) {
		is = in;
		context = c;
		logContent = new StringBuffer(1000);
		// The application context must be a GlobalApp, or this cast throws.
		application = (GlobalApp) context.getApplicationContext();
		prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public void setFlag(boolean flag) {
		this.bStop = flag;
	}

	public void run() {
		InputStreamReader reader = new InputStreamReader(is);
		LineNumberReader lnr = new LineNumberReader(reader);
		try {
			do {
				String line = lnr.readLine();
				if (line == null) {
					break;
				}
				if (logContent == null) {
					logContent = new StringBuffer(1000);
				}
				logContent.append(line);
				logContent.append("\r\n");
				// 校验1： 当收到Received control message而没有IP地址信息，则判断为用户没有访问该内网的权限
				if (line.indexOf("PUSH: Received control message: ") != -1
						&& ((line.indexOf("ifconfig") == -1 && !ifconfigPushed && line.indexOf("push-continuation 1") > 0) 
								|| (line.indexOf("ifconfig") == -1 && line.indexOf("push-continuation") == -1))) {
					// Reached for a push reply without ifconfig that is single-part, or whose last
					// part ("push-continuation 1") ends a reply with none. From here on, line holds
					// the message text, so the later checks test that text and not the log line.
					line = context.getString(R.string.no_ip_addresss);
					tell2StopVPN(line);
				}
				if (line.indexOf("PUSH: Received control message: ") != -1) {
					// True only right after a "push-continuation 2" part when that part or an
					// earlier one in the chain carried ifconfig; any other push line resets it.
					ifconfigPushed = line.indexOf("push-continuation 2") > 0
							&& (ifconfigPushed || line.indexOf("ifconfig") != -1);
				}

				// 从日志文件中获取使用的加密算法
				if (line.indexOf("Control Channel:") != -1) {
					getSSLCipher(line);
				}

				// 从日志文件中获取DNS地址
				if (line.indexOf("PUSH: Received control message:") != -1 && line.indexOf("DNS") != -1) {
					// Single quotes are removed so a quote closing the message does not end up in
					// the last address.
					line = line.replace("'", "");
					getDns(line);
				}
				
				
				// 在非重新连接时，如果遇到网络超时、网络不可达，则提示给用户并停止vpn服务

				// 在重新连接时，如果遇到网络超时、网络不可达，则尝试继续进行重连
				if (application.isConnected()) {
					if (line.indexOf("Connection timed out") != -1) {// 网络超时
						Log.e("vpn", "LoggerThread receive 'Connection timed out'");
						if (!prefs.getBoolean("isreconnect", false)) {
							// 非重连，提示网络超时
							line = context.getString(R.string.service_timeout);
							tell2StopVPN(line);
						} else {
							// 重连
							Intent mintent = new Intent(BroadcastMessage.RESTART_VPN);
							context.sendBroadcast(mintent);
						}
					} else if (line.indexOf("Network is unreachable") != -1) {// 网络不可达
						Log.e("vpn", "LoggerThread receive 'Network is unreachable'");
						if (!prefs.getBoolean("isreconnect", false)) {
							// 非重连，提示网络不可达
							line = context.getString(R.string.service_unreachable);
							tell2StopVPN(line);
						} else {
							// 重连
							Intent mintent = new Intent(BroadcastMessage.RESTART_VPN);
							context.sendBroadcast(mintent);
						}
					}
				} else {
					if (line.indexOf("Connection timed out") != -1) {
						Log.e("vpn", "LoggerThread receive 'Connection timed out'");
						line = context.getString(R.string.service_timeout);
						tell2StopVPN(line);
					} else if (line.indexOf("Network is unreachable") != -1) {
						Log.e("vpn", "LoggerThread receive 'Network is unreachable'");
						line = context.getString(R.string.service_unreachable);
						tell2StopVPN(line);
					}
				}
				// 如果设置了记录日志，则记录
				if (prefs.getBoolean("islog", false)) {
					// logContent holds only the current line plus CRLF, since it is set to null
					// after every line and recreated on the next.
					logLine(logContent.toString());
				} else {
					int len = logContent.length();
					logContent.delete(0, len - 1);
				}
				logContent = null;
			} while (bStop != true);
		} catch (IOException e) {
			Log.e(TAG, "LoggerThread:", e);
		} finally {
			if (lnr != null) {
				try {
					lnr.close();
				} catch (IOException e) {
					Log.e(TAG, "LoggerThread:", e);
				}
			}

			if (reader != null) {
				IOUtil.closeIO(reader);
			}
			if (is != null) {
				IOUtil.closeIO(is);
			}

			// 是否记录日志，如果不记录的话，需要清空StringBuffer
			if (!prefs.getBoolean("islog", false)) {
				logContent = null;
			}
		}
	}

	/*
	* 发送广播告知停止vpn服务
	* @param  error_msg 停止vpn服务后显示给用户的文案
	*/
	private void tell2StopVPN(String error_msg) {
		Intent mintent = new Intent();
		mintent.setAction(BroadcastMessage.STOP_VPN);
		// The receiver gets the message text under "toast_status" and "toast" set to true.
		mintent.putExtra("toast_status", error_msg);
		mintent.putExtra("toast", true);
		context.sendBroadcast(mintent);
	}

	/**
	 * 将获取到的dns地址广播出去进行展示
	 * 
	 * @param line
	 *            从日志中获取的包含dns地址的一行
	 */
	private void getDns(String line) {
		StringBuilder sb = new StringBuilder();
		String[] route = line.split(",");
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < route.length; i++) {
			if (route[i].indexOf("DNS") != -1) {
				String dns = route[i].split(" ")[2];
				list.add(dns);
			}
		}
		// At most the first two servers are shown, one per line; with none found, an empty string
		// is still broadcast.
		if (list.size() == 1)
			sb.append(list.get(0));
		else if (list.size() >= 2) {
			sb.append(list.get(0)).append("\n");
			sb.append(list.get(1));
		}
		Intent dnsIntent = new Intent();
		dnsIntent.setAction(BroadcastMessage.SHOW_DNS);
		dnsIntent.putExtra("log_dns", sb.toString());
		context.sendBroadcast(dnsIntent);
	}

	protected void logLine(String line) {

	}

	protected void getSSLCipher(String line) {

	}
}
