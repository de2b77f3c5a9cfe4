/*
 * Runs the VPN login screen: it reads server, username and password, saves the entry as history,
 * starts a download of the client files over HTTP, asks the system for VPN permission and then
 * starts or stops a bound local VPN service. Background timer threads, the bound service (through
 * setHandler), GlobalApp (through setAllHandler) and the broadcast receiver all post MessageDefine
 * codes to mHandler, which applies every button, status-text and dialog change on the main thread.
 * A connect runs connect(), then startHttpDownLoad(), then a SUCCESSFULLY_DOWNLOADED or
 * FAILED_DOWNLOAD message, then START_CONNECT_VPN, then onActivityResult, then startOpenvpn(), and
 * StopVpnThread watches the attempt. State shared between threads and the handler sits in
 * GlobalApp flags (state, restart, manual stop, attached, connected, connect_error). onCreate must
 * call init() before init_login(), because init_login uses tvHistory, which init finds.
 */
package com.neusoft.neusoftclient.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.neusoft.neusoftclient.BroadcastMessage;
import com.neusoft.neusoftclient.CertificateContent;
import com.neusoft.neusoftclient.ConnectionInfo;
import com.neusoft.neusoftclient.Constant;
import com.neusoft.neusoftclient.Directory;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.MessageDefine;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.util.IOUtil;
import com.neusoft.neusoftclient.util.db.ConnectionInfoDAOImpl;
import com.neusoft.neusoftclient.util.download.VPNServerOperate;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements OnEditorActionListener so that the four input fields can respond to the keyboard's
 * Next action.
 */
public class LoginActivity extends Activity implements OnEditorActionListener {
	private ImageButton btnConnect = null;
	private ImageButton btnDisconnect = null;
	private ImageButton btnCancel = null;
	private ImageView arrow = null;
	private TextView tvHistory = null;

	/**
	 * Holds the connection being attempted. connect() replaces it, and SET_STATE_CONNECTED,
	 * SHOW_CONNECTED_NOTIFICATION, START_VPN and startOpenvpn read it, so those paths expect a
	 * connect to have run first.
	 */
	private ConnectionInfo connInfo = null;
	/**
	 * connect() builds a new one for each attempt, with the config, CA and resource file paths.
	 * startHttpDownLoad uses it to create the download thread.
	 */
	private VPNServerOperate serverOperate = null;

	private TextView client_name = null;
	private TextView client_ip = null;
	private TextView client_status = null;

	private InputMethodManager mKeyBorad = null;

	private EditText connect_name = null;
	private EditText connect_server = null;
	private EditText connect_username = null;
	private EditText connect_password = null;

	/**
	 * Set by the ServiceConnection once binding completes and cleared on disconnect. Handler cases
	 * that call it expect binding to have finished.
	 */
	private com.neusoft.neusoftclient.service.VpnService myService = null;
	private NotificationManager notificationManager = null;

	/**
	 * The "config" preferences hold the islaunch and isreconnect flags. client_pref
	 * ("client_name") keeps the last chosen connection under the key "clientname".
	 */
	private SharedPreferences prefs = null;
	private SharedPreferences client_pref = null;

	/**
	 * Each of these thread references is replaced only after the old thread has been told to stop
	 * (setStop or setRunning), interrupted and set to null.
	 */
	private Thread httpThread = null;
	private ThreadCanTime threadCanTime = null;
	private ThreadCanClick threadCanClick = null;
	private ThreadCancelConnection threadCanncelConnection = null;
	private ThreadConnectionTime threadConnectionTime = null;
	private StopVpnThread stopVpnThread = null;

	private GlobalApp application = null;
	private ConnectivityManager connectivityManager = null;
	private ProgressDialog progress = null;

	private AlertDialog caDialog = null;

	/**
	 * Makes the receiver ignore the first RESTART_VPN broadcast after init. Later ones restart the
	 * connection.
	 */
	private boolean isFirst = true;
	/**
	 * Set when the user backs out of the download dialog, so that the next FAILED_DOWNLOAD skips
	 * its failure toast. FAILED_DOWNLOAD then resets it.
	 */
	private boolean clickedBackKey = false;
	private boolean cancelCa = false;

	/**
	 * Every case touches views, so worker threads post codes here instead of touching views
	 * directly. Any code without a case reaches the default branch and throws RuntimeException, so
	 * a new MessageDefine code sent here needs its own case.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Replaces the connect button with the cancel button and hides the history arrow.
			// HIDE_STATE_BAR is queued to put the status text back to the unconnected string.
			case MessageDefine.CONNECT_PAGE_STATE:
				btnConnect.setVisibility(View.GONE);
				btnCancel.setVisibility(View.VISIBLE);
				Intent intent = new Intent();
				intent.setAction(BroadcastMessage.HIDE_ADD);
				sendBroadcast(intent);
				arrow.setVisibility(View.GONE);
				mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
				break;
			// Restores the idle buttons and stops the connecting animation. It then asks the
			// parent to show the login tab; the cast requires this activity to be hosted inside
			// TabsActivity.
			case MessageDefine.DISCONNECT_PAGE_STATE:
				btnCancel.setEnabled(true);
				btnCancel.setVisibility(View.GONE);
				btnDisconnect.setVisibility(View.GONE);
				btnConnect.setVisibility(View.VISIBLE);
				btnCancel.setEnabled(true);
				if (threadConnectionTime != null) {
					if (threadConnectionTime.isAlive()) {
						threadConnectionTime.setStop(true);
					}
					threadConnectionTime.interrupt();
					threadConnectionTime = null;
				}

				// 点击了登出，显示登录界面
				((TabsActivity) getParent()).changeTab2login(true);
				application.isManuallyStop();
				sendBroadcast(new Intent(BroadcastMessage.GONE_CLIENT));
				break;
			case MessageDefine.SEND_USER_PASSWORD:
				myService.sendUserAndPass();
				break;
			// msg.obj must be a String. "RECONNECTING" shows the unconnected text. Otherwise the
			// base connecting text is written only when no dotted animation frame is showing, so a
			// running animation is not reset.
			case MessageDefine.CHANGE_CONNECTING_STATE:
				if (client_status.isShown()) {
					if (((String) msg.obj).equals("RECONNECTING")) {
						client_status.setText(R.string.unconnection);
					} else if (!isConnecting()) {
						client_status.setText(getResources().getString(
								R.string.sate_connecting)
								+ "   ");
					}
				}
				break;
			case MessageDefine.SET_CONNECTIONG_NAME:
				String content = (String) msg.obj;
				String[] splitContent = content.split("[:]");
				String client = splitContent[0];
				if (2 == splitContent.length) {
					String ip = splitContent[1];
					client_name.setText(client);
					client_ip.setText(ip);
				} else {
					client_name.setText(client);
					client_ip.setText("");
				}
				break;
			case MessageDefine.HIDE_STATE_BAR:
				client_status.setText(getResources().getString(
						R.string.unconnection));
				break;
			case MessageDefine.SHOW_VPN_FATAL_ERROR:
				if (threadConnectionTime != null) {
					if (threadConnectionTime.isAlive()) {
						threadConnectionTime.setStop(true);
					}
					threadConnectionTime.interrupt();
					threadConnectionTime = null;
				}
				// This message is only queued, so it runs after this case and overrides the
				// setEnabled(true) below. The connect button stays disabled until ThreadCanClick
				// posts ALL_CAN_CLICK about 4 seconds later.
				mHandler.obtainMessage(MessageDefine.ALL_CAN_NOT_CLICK).sendToTarget();
				if (threadCanClick != null) {
					if (threadCanClick.isAlive()) {
						threadCanClick.setRunning(false);
					}
					threadCanClick.interrupt();
					threadCanClick = null;
				}
				threadCanClick = new ThreadCanClick(mHandler);
				threadCanClick.start();
				sendBroadcast(new Intent(BroadcastMessage.STOP));
				// msg.obj carries the error text. It is written to the log file and shown as a
				// long toast.
				String error = (String) msg.obj;
				IOUtil.write2Log(error, getApplicationContext());
				Toast.makeText(getApplicationContext(), error,
						Toast.LENGTH_LONG).show();
				client_status.setText(getResources().getString(
						R.string.unconnection));
				btnConnect.setEnabled(true);
				break;
			case MessageDefine.SET_STATE_CONNECTING:
				myService.stopSelf();
				if (!isConnecting()) {
					client_status.setText(getResources().getString(
							R.string.sate_connecting)
							+ "   ");
				}
				break;
			case MessageDefine.RESTART_VPN:
				// Detaches the current tunnel and then starts again with the same connInfo.
				stopVpnService();
				startOpenvpn();
				break;
			case MessageDefine.SET_STATE_CONNECTED:
				client_status.setText(R.string.sate_connected);
				sendBroadcast(new Intent(BroadcastMessage.SHOW_CLIENT));
				((TabsActivity) getParent()).changeTab2login(false);
				// Sends the connection details, password included, as a broadcast limited to this
				// package by setPackage.
				intent = new Intent();
				intent.setAction(BroadcastMessage.CONNECTINFO);
				intent.setPackage(getPackageName());
				intent.putExtra("name", connInfo.getName());
				intent.putExtra("ip", connInfo.getIp());
				intent.putExtra("username", connInfo.getUsername());
				intent.putExtra("password", connInfo.getPassword());
				sendBroadcast(intent);
				break;
			case MessageDefine.SHOW_DOWNLOADING_PROGRESSBAR:
				// The single progress dialog created in init is reused here and by
				// whetherToCancel, so each use sets its own style, message and cancel behaviour.
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setMessage(getString(R.string.ca_downloading));
				progress.setCancelable(true); // 设置是否可以通过回退键取消
				progress.setCanceledOnTouchOutside(false);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						btnCancel.setVisibility(View.GONE);
						btnConnect.setVisibility(View.VISIBLE);
						btnCancel.setEnabled(true);
						if (threadConnectionTime != null) {
							if (threadConnectionTime.isAlive()) {
								threadConnectionTime.setStop(true);
							}
							threadConnectionTime.interrupt();
							threadConnectionTime = null;
						}
						client_status.setText(getResources().getString(
								R.string.unconnection));
						sendBroadcast(new Intent(BroadcastMessage.GONE_CLIENT));
						// Marks the back-out so that a later FAILED_DOWNLOAD does not show a
						// second failure toast.
						clickedBackKey = true;
						Toast.makeText(getApplicationContext(),
								R.string.download_failed, Toast.LENGTH_LONG)
								.show();
					}

				});
				progress.show();
				break;
			case MessageDefine.SUCCESSFULLY_DOWNLOADED:
				// Checks for the downloaded CA file. On a restart the dialog stays open and the
				// VPN starts directly. Otherwise the dialog closes and wetherCheckCADialog posts
				// the same START_CONNECT_VPN.
				if (IOUtil.isCAExist(LoginActivity.this)) {
					if (application.isRestart()) {
						mHandler.obtainMessage(MessageDefine.START_CONNECT_VPN).sendToTarget();
					} else {
						progress.dismiss();
						Toast.makeText(getApplicationContext(),
								R.string.download_success, Toast.LENGTH_SHORT)
								.show();
						wetherCheckCADialog();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.ca_not_found, Toast.LENGTH_SHORT).show();
					btnCancel.setVisibility(View.GONE);
					btnConnect.setVisibility(View.VISIBLE);
					btnCancel.setEnabled(true);
					if (threadConnectionTime != null) {
						if (threadConnectionTime.isAlive()) {
							threadConnectionTime.setStop(true);
						}
						threadConnectionTime.interrupt();
						threadConnectionTime = null;
					}
					sendBroadcast(new Intent(BroadcastMessage.GONE_CLIENT));
				}
				break;
			case MessageDefine.FAILED_DOWNLOAD:
				// Removes whatever CA file was written, so a later attempt starts clean.
				IOUtil.deleteCA(LoginActivity.this);
				btnCancel.setVisibility(View.GONE);
				btnConnect.setVisibility(View.VISIBLE);
				btnCancel.setEnabled(true);
				if (threadConnectionTime != null) {
					if (threadConnectionTime.isAlive()) {
						threadConnectionTime.setStop(true);
					}
					threadConnectionTime.interrupt();
					threadConnectionTime = null;
				}
				sendBroadcast(new Intent(BroadcastMessage.GONE_CLIENT));
				if (!clickedBackKey) {
					Log.e("vpn", "LoginActivity FAILED_DOWNLOAD");
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(LoginActivity.this);
					// Shows the "message" string from the default shared preferences when it is
					// non-empty. Otherwise it shows the generic unreachable-service text.
					String message = preferences.getString("message", "");
					if (message == null || message.equals("")) {
						Toast.makeText(getApplicationContext(),
								R.string.service_unreachable,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), message,
								Toast.LENGTH_LONG).show();
					}
				}
				clickedBackKey = false;
				progress.dismiss();
				break;
			case MessageDefine.CLOSE_DOWNLOAD_THREAD:
				// The thread is interrupted only if it is alive, but the reference is dropped in
				// both cases.
				if (httpThread != null) {
					if (httpThread.isAlive()) {
						httpThread.interrupt();
					}
					httpThread = null;
				}
				progress.dismiss();
				break;
			case MessageDefine.NO_CONNECTING_INFO_STATE:
				client_status.setText(getResources().getString(
						R.string.unconnection));
				break;
			case MessageDefine.USER_EXIST:
				// These three messages run in the order queued, after this case finishes. The
				// disabled state set by the queued ALL_CAN_NOT_CLICK therefore lasts until
				// ThreadCanClick re-enables the controls.
				mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
				mHandler.obtainMessage(MessageDefine.CLOSE_DOWNLOAD_THREAD).sendToTarget();
				mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
				SharedPreferences pre = PreferenceManager
						.getDefaultSharedPreferences(LoginActivity.this);
				Toast.makeText(getApplicationContext(),
						pre.getString("message", ""), Toast.LENGTH_LONG).show();
				System.out.println("error");
				mHandler.obtainMessage(MessageDefine.ALL_CAN_NOT_CLICK).sendToTarget();
				if (threadCanClick != null) {
					if (threadCanClick.isAlive()) {
						threadCanClick.setRunning(false);
					}
					threadCanClick.interrupt();
					threadCanClick = null;
				}
				threadCanClick = new ThreadCanClick(mHandler);
				threadCanClick.start();
				mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
				client_status.setText(getResources().getString(
						R.string.unconnection));
				btnConnect.setEnabled(true);
				mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
				stopOpenvpn();
				btnConnect.setEnabled(true);
				if (!btnConnect.isEnabled()) {
					btnConnect.setEnabled(true);
				}
				break;
			case MessageDefine.START_CONNECT_VPN:
				// prepare returns null when this app already has VPN permission. In that case
				// onActivityResult is called directly with RESULT_OK, so both branches end in
				// startOpenvpn. Otherwise the system consent screen returns through
				// onActivityResult with ACTIVITY_RESULT_CODE.
				Intent vpnPrepareIntent = VpnService.prepare(LoginActivity.this);
				if (vpnPrepareIntent != null) {
					try {
						startActivityForResult(vpnPrepareIntent, Constant.ACTIVITY_RESULT_CODE);
					} catch (ActivityNotFoundException ane) {
						Log.e("LoginActivity", "ActivityNotFoundException", ane);
					}
				} else {
					onActivityResult(Constant.ACTIVITY_RESULT_CODE, Activity.RESULT_OK, null);
				}
				break;
			case MessageDefine.CANCEL_NOTIFICATION:
				// Id 1 matches the id used by showNotification.
				notificationManager.cancel(1);
				break;
			case MessageDefine.SHOW_CONNECTED_NOTIFICATION:
				showNotification(connInfo.getUsername());
				btnCancel.setVisibility(View.GONE);
				// State 0 is set by connect() and state 1 by the cancel button. The client view is
				// hidden only while the attempt has not been cancelled.
				if (application.getState() == 0) {
					sendBroadcast(new Intent(BroadcastMessage.GONE_CLIENT));
				}
				break;
			case MessageDefine.UNLOCK_CONNECTION_BUTTON:
				btnCancel.setEnabled(true);
				break;
			case MessageDefine.ENABLE_CONNECT:
				// After a manual stop this leaves the connect button disabled. Only ALL_CAN_CLICK
				// from a timer thread enables it again.
				if (!application.isManuallyStop()) {
					btnConnect.setEnabled(true);
				}
				break;
			case MessageDefine.RESTART_VPN_TIME_OUT:
				// Posted by StopVpnThread when 45 seconds pass with no connection and no
				// connect_error.
				Log.e("vpn", "LoginActivity RESTART_VPN_TIME_OUT");
				Toast.makeText(LoginActivity.this,
						R.string.service_unreachable, Toast.LENGTH_LONG).show();
				stopOpenvpn();
				btnCancel.setVisibility(View.GONE);
				btnCancel.setEnabled(true);
				btnConnect.setVisibility(View.VISIBLE);
				btnCancel.setEnabled(true);
				if (threadConnectionTime != null) {
					if (threadConnectionTime.isAlive()) {
						threadConnectionTime.setStop(true);
					}
					threadConnectionTime.interrupt();
					threadConnectionTime = null;
				}
				btnConnect.setEnabled(true);
				sendBroadcast(new Intent(BroadcastMessage.GONE_CLIENT));
				break;
			case MessageDefine.EXIT:
				exit();
				// 退出后继续禁用按钮
			case MessageDefine.ALL_CAN_NOT_CLICK:
				arrow.setEnabled(false);
				btnConnect.setEnabled(false);
				break;
			case MessageDefine.ALL_CAN_CLICK:
				// Also dismisses the shared progress dialog, which closes the "cancelling" dialog
				// opened by whetherToCancel.
				arrow.setEnabled(true);
				btnConnect.setEnabled(true);
				if (progress != null) {
					progress.dismiss();
				}
				break;
			case MessageDefine.EFFECT_CONNECTTING_1:
				// ThreadConnectionTime posts EFFECT_CONNECTTING_0 to 3 in turn, one per second,
				// giving "   ", ".  ", ".. " and "...". The padding keeps the text the same width,
				// and isConnecting matches only the three dotted forms.
				client_status.setText(getResources().getString(
						R.string.sate_connecting)
						+ ".  ");
				break;
			case MessageDefine.EFFECT_CONNECTTING_2:
				client_status.setText(getResources().getString(
						R.string.sate_connecting)
						+ ".. ");
				break;
			case MessageDefine.EFFECT_CONNECTTING_3:
				client_status.setText(getResources().getString(
						R.string.sate_connecting)
						+ "...");
				break;
			case MessageDefine.EFFECT_CONNECTTING_0:
				client_status.setText(getResources().getString(
						R.string.sate_connecting)
						+ "   ");
				break;
			case MessageDefine.CANCEL_CAN:
				btnCancel.setEnabled(true);
				break;
			case MessageDefine.SEND_STATE_CONNECTING:
				// Stops the bound service and shows the unconnected text.
				myService.stopSelf();
				client_status.setText(R.string.unconnection);
				break;
			case MessageDefine.SET_STATE:
				// Posted by ThreadConnectionTime when its loop ends. It shows the final connected
				// or unconnected text.
				if (application.isConnected()) {
					client_status.setText(getResources().getString(
							R.string.sate_connected));
				} else {
					client_status.setText(getResources().getString(
							R.string.unconnection));
				}
				break;
			default:
				throw new RuntimeException();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		init(); // 初始化各组件
		init_login();
		setDefaultConnectionInfo2UI();

		// 注册广播接收器
		registReceiver();

		autoLinkThreader();

		// 点击按钮，登录vpn
		btnConnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ipAddressFiltering returns "" for a bad port or a rejected domain. That empty
				// server, like an empty username or password, makes the tap do nothing and shows
				// no message.
				String server = ipAddressFiltering(connect_server.getText()
						.toString());
				String username = connect_username.getText().toString();
				String password = connect_password.getText().toString();

				if (!server.isEmpty() && !username.isEmpty() && !password.isEmpty()) {
					connInfo = new ConnectionInfo();
					// The filtered server string is used as both the name and the IP, so history
					// entries are keyed by address.
					connInfo.setName(server);
					connInfo.setIp(server);
					connInfo.setUsername(username);
					connInfo.setPassword(password);
					connect(connInfo);
				}
			}
		});

		// 取消当前登录操作
		btnCancel.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// State 1 marks a cancel in progress. It makes sure the multiple touch events of
				// one press start the cancel only once, and returning false lets the button go on
				// handling the touch.
				if (1 != application.getState()) {
					application.setState(1);
					btnCancel.setEnabled(false);
					whetherToCancel();
					if (stopVpnThread != null) {
						if (stopVpnThread.isAlive()) {
							stopVpnThread.setStop(true);
						}
						stopVpnThread.interrupt();
						stopVpnThread = null;
					}
					// Teardown waits 1 second while the cancelling dialog shows.
					// ThreadCancelConnection then posts ALL_CAN_CLICK about 3 seconds later, which
					// closes the dialog and re-enables the controls.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHandler.obtainMessage(MessageDefine.ALL_CAN_NOT_CLICK).sendToTarget();
							if (stopVpnThread != null) {
								if (stopVpnThread.isAlive()) {
									stopVpnThread.setStop(true);
									stopVpnThread.interrupt();
								}
								stopVpnThread = null;
							}
							if (threadConnectionTime != null) {
								if (threadConnectionTime.isAlive()) {
									threadConnectionTime.setStop(true);
									threadConnectionTime.interrupt();
								}
								threadConnectionTime = null;
							}
							application.setManuallyStop(true);
							notificationManager.cancel(1);
							btnConnect.setEnabled(false);
							if (caDialog != null) {
								caDialog.cancel();
								caDialog = null;
							}
							if (threadConnectionTime != null) {
								if (threadConnectionTime.isAlive()) {
									threadConnectionTime.setStop(true);
									threadConnectionTime.interrupt();
								}
								threadConnectionTime = null;
							}
							btnConnect.setEnabled(false);
							application.setRestart(false);
							application.setManuallyStop(true);
							mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE)
									.sendToTarget();
							// Posted rather than called, so stopOpenvpn runs after the
							// DISCONNECT_PAGE_STATE message queued just before it.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									stopOpenvpn();
									IOUtil.saveLogFile(LoginActivity.this, 1001);
								}
							});
							threadCanncelConnection = new ThreadCancelConnection(
									mHandler);
							threadCanncelConnection.start();
						}
					}, 1000);
				}
				return false;
			}
		});

		btnDisconnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same teardown as the cancel path, but immediate and with no cancelling dialog or
				// ThreadCancelConnection.
				if (threadConnectionTime != null) {
					if (threadConnectionTime.isAlive()) {
						threadConnectionTime.setStop(true);
						threadConnectionTime.interrupt();
					}
					threadConnectionTime = null;
				}
				btnConnect.setEnabled(false);
				application.setRestart(false);
				application.setManuallyStop(true);
				mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopOpenvpn();
						IOUtil.saveLogFile(LoginActivity.this, 1001);
					}
				});
			}
		});

		// Each onCreate wraps whatever handler is current, so a second onCreate wraps this wrapper
		// and the stack trace is printed once per layer before the system handler runs.
		final UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
				// The phone's own handler ends the process.
				if (systemHandler != null) {
					systemHandler.uncaughtException(thread, ex);
				}
			}
		});
	}

	private void whetherToCancel() {
		// The dialog stays up until ALL_CAN_CLICK dismisses it. It can also be cancelled with the
		// back key.
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getString(R.string.connection_cannel));
		progress.setCancelable(true); // 设置是否可以通过回退键取消
		progress.setCanceledOnTouchOutside(false);

		progress.show();
	}

	// 设置弹出框是否显示
	private void isDialogEnabled(DialogInterface dialog, boolean isEnabled) {
		// Uses reflection to set the mShowing field declared by the dialog's direct superclass. If
		// that class has no such field, the exception is only logged.
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 设置mShowing变量，控制对话框是否视为已显示
			field.set(dialog, isEnabled);
		} catch (Exception e) {
			Log.e("LoginActivity", "isDialogEnabled", e);
		}
	}

	@SuppressWarnings("deprecation")
	private void showNotification(String username) {
		// The notification cannot be cleared by swiping, and tapping it opens TabsActivity. It is
		// posted only in state 0, so an attempt that was cancelled leaves no notification behind.
		Notification notification = new Notification(R.drawable.notification,
				getString(R.string.time_connected), System.currentTimeMillis());
		notification.flags = Notification.FLAG_NO_CLEAR;

		String content = getString(R.string.notify_content) + " " + username;
		String title = getString(R.string.notify_title);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, TabsActivity.class), 0);
		notification.setLatestEventInfo(this, title, content, contentIntent);
		if (application.getState() == 0) {
			notificationManager.notify(1, notification);
		}
	}

	// 注册广播接收器
	private void registReceiver() {
		// The same receiver is unregistered in exit().
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BroadcastMessage.START_VPN);
		intentFilter.addAction(BroadcastMessage.RESTART_VPN);
		intentFilter.addAction(BroadcastMessage.STOP_VPN);
		intentFilter.addAction(BroadcastMessage.CONNECT_INFO_LIST_ITEM);
		intentFilter.addAction(BroadcastMessage.NO_CONNECTION_INFO);
		intentFilter.addAction(Intent.ACTION_SHUTDOWN);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * 初始化各系统控件，绑定本地服务
	 */
	private void init() {
		isFirst = true;
		// Deletes any CA file left from an earlier run, so each session downloads a fresh one.
		IOUtil.deleteCA(LoginActivity.this);
		application = (GlobalApp) getApplication();
		client_name = (TextView) findViewById(R.id.client_name);
		client_ip = (TextView) findViewById(R.id.client_ip);
		client_status = (TextView) findViewById(R.id.client_status);
		btnConnect = (ImageButton) findViewById(R.id.connect);
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		btnDisconnect = (ImageButton) findViewById(R.id.disconnect);

		tvHistory = (TextView) findViewById(R.id.tvConnectServer);
		arrow = (ImageView) findViewById(R.id.arrow);
		arrow.setVisibility(View.GONE);
		btnCancel = (ImageButton) findViewById(R.id.cancel_connection);

		progress = new ProgressDialog(LoginActivity.this);

		// 本地服务绑定
		Intent intent = new Intent(this, com.neusoft.neusoftclient.service.VpnService.class);
		// Binds through the application context, and exit() unbinds through the same context.
		// onServiceConnected fills myService later, not during this call.
		getApplicationContext().bindService(intent, connection,
				Context.BIND_AUTO_CREATE);
		prefs = getSharedPreferences("config", MODE_PRIVATE);
		client_pref = getSharedPreferences("client_name", MODE_PRIVATE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mKeyBorad = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);

		// Lets GlobalApp hold this handler so that code outside this activity can post the same
		// MessageDefine codes.
		application.setAllHandler(mHandler);
		application.setRestart(false);
		LinearLayout connect_server_layout = (LinearLayout) findViewById(R.id.connect_server_layout);
		connect_server_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				connect_server.requestFocus();
				mKeyBorad.showSoftInput(connect_server, 0);
			}
		});
		LinearLayout connect_username_layout = (LinearLayout) findViewById(R.id.connect_username_layout);
		connect_username_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				connect_username.requestFocus();
				mKeyBorad.showSoftInput(connect_username, 0);
			}
		});
		LinearLayout connect_password_layout = (LinearLayout) findViewById(R.id.connect_password_layout);
		connect_password_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				connect_password.requestFocus();
				mKeyBorad.showSoftInput(connect_password, 0);
			}
		});
	}

	private void autoLinkThreader() {
		// 读取上次断开的内容。 1.查看是否存在这个键值 2.如果存在就读取内容
		// 如果不存在键值，让其显示为none
		// 读取上次选定的连接项
		if (!client_pref.contains("clientname")) {
			mHandler.obtainMessage(MessageDefine.NO_CONNECTING_INFO_STATE).sendToTarget();
		} else if ((client_pref.getString("clientname", "${None}").equals(
				"${None}"))) {
			mHandler.obtainMessage(MessageDefine.NO_CONNECTING_INFO_STATE).sendToTarget();
		} else {
			// A database error is swallowed and leaves the list empty. Head insertion reverses the
			// DAO order, so ciList.get(0) is the last row returned.
			try {
				ciList.clear();
				for (ConnectionInfo ci : application.getDbTool()
						.getExactConns())
					ciList.add(0, ci); // 头插
			} catch (Exception e) {
			}
			if (ciList.size() == 0){
				//弹出键盘
				connect_server.requestFocus();
				mKeyBorad.showSoftInput(connect_server, 0);
			} else {
				ConnectionInfo connectionInfo = ciList.get(0);
				boolean islaunch = prefs.getBoolean("islaunch", false);
				// Unless islaunch is set, the saved password is dropped before display, and no
				// automatic connect happens.
				if (!islaunch) {
					connectionInfo.setPassword("");
				}
				
				setConnectionInfo2UI(connectionInfo);
				//连接
				if (connectionInfo.getPassword() != null
						&& !connectionInfo.getPassword().equals("")) {
					// Connects on its own only when islaunch is set and a non-empty password was
					// stored. Otherwise the keyboard opens on the password field.
					if(islaunch){
						connect(connectionInfo);
					}
				} else {
					//弹出键盘
					connect_password.requestFocus();
					mKeyBorad.showSoftInput(connect_password, 0);
				}
			}
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		// Runs on the main thread when the service goes away. myService is null after this until
		// the next bind.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			myService = ((com.neusoft.neusoftclient.service.VpnService.MyBinder) service).getService();
			myService.setHandler(mHandler);
		}
	};

	private void startHttpDownLoad(Handler mHandler) {
		// Requires connect() to have set serverOperate. Any exception is only printed, which
		// leaves the UI in the connecting state.
		try {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				if (threadConnectionTime != null) {
					if (threadConnectionTime.isAlive()) {
						threadConnectionTime.setStop(true);
						threadConnectionTime.interrupt();
					}
					threadConnectionTime = null;
				}
				// Starts the connecting animation, which runs until connection, stop or the next
				// download.
				threadConnectionTime = new ThreadConnectionTime();
				threadConnectionTime.setContent(client_status.getText()
						.toString());
				threadConnectionTime.start();
				if (threadCanTime != null) {
					if (threadCanTime.isAlive()) {
						threadCanTime.setStop(true);
						threadCanTime.interrupt();
					}
					threadCanTime = null;
				}
				// ThreadCanTime re-enables the cancel button after about 4 seconds.
				threadCanTime = new ThreadCanTime();
				threadCanTime.start();
				// The download thread reports back through mHandler with the
				// SHOW_DOWNLOADING_PROGRESSBAR, SUCCESSFULLY_DOWNLOADED, FAILED_DOWNLOAD or
				// USER_EXIST codes.
				httpThread = serverOperate.threadCreate4DownloadClientInfo(
						mHandler, LoginActivity.this, application, prefs);
				httpThread.start();
			} else {
				// With no usable network, the page goes back to idle and connect is re-enabled
				// unless the user had stopped manually.
				this.mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
				Toast.makeText(getApplicationContext(),
						R.string.no_network, Toast.LENGTH_SHORT).show();
				this.mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT)
						.sendToTarget();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void wetherCheckCADialog() {
		// Shows no dialog. It posts START_CONNECT_VPN directly and clears cancelCa.
		mHandler.obtainMessage(MessageDefine.START_CONNECT_VPN).sendToTarget();
		cancelCa = false;

	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// ACTIVITY_RESULT_CODE comes from the VPN consent screen: OK starts the tunnel and cancel
		// returns to idle. Other request codes and results do nothing here.
		if (request == Constant.ACTIVITY_RESULT_CODE) {
			if (result == RESULT_OK) {
				startOpenvpn();
			} else if (result == RESULT_CANCELED) {
				mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
				mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
				mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT)
						.sendToTarget();
			}
		}
		// ACTIVITY_CA_RESULT_CODE comes from CertificateInfoActivity: OK continues to
		// START_CONNECT_VPN and cancel returns to idle.
		if (Constant.ACTIVITY_CA_RESULT_CODE == request) {
			if (RESULT_CANCELED == result) {
				mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
				mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
				mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT)
						.sendToTarget();
			} else if (RESULT_OK == result) {
				mHandler.obtainMessage(MessageDefine.START_CONNECT_VPN).sendToTarget();
			}
		}
	}

	/**
	 * Watches a start attempt. It stops early once connected or when setStop(true) is called;
	 * otherwise it times out after 45 whole seconds. Because startTime is truncated to seconds, a
	 * thread started at 1000.9 s times out at 1045.0 s, which is 44.1 s later.
	 */
	private class StopVpnThread extends Thread {
		private Handler handler = mHandler; // handler索引
		private long startTime;
		private boolean stop = false;

		public void setStop(boolean stop) {
			this.stop = stop;
		}

		@Override
		public void run() {
			startTime = System.currentTimeMillis() / 1000;
			while (!stop) {
				if (application.isConnected()) {
					break;
				}
				long longtime = System.currentTimeMillis() / 1000;
				if (longtime - startTime >= 45) {
					// connect_error set by other code suppresses the timeout message, since that
					// failure has already been handled. The flag is cleared either way.
					if (!application.isConnected() && !application.connect_error) {
						handler.obtainMessage(MessageDefine.RESTART_VPN_TIME_OUT).sendToTarget();
					}
					application.connect_error = false;
					stop = true;
				}
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					
				}
			}
		}
	}

	private boolean isConnecting() {

		String status_1 = getResources().getString(R.string.sate_connecting)
				+ ".  ";
		String status_2 = getResources().getString(R.string.sate_connecting)
				+ ".. ";
		String status_3 = getResources().getString(R.string.sate_connecting)
				+ "...";
		return status_1.equals(client_status.getText().toString())
				|| status_2.equals(client_status.getText().toString())
				|| status_3.equals(client_status.getText().toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first back press. Returning true keeps the
		// default back handling from finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.finish_msg);
			// The negative button, labelled yes, runs exit() and then kills the process. The
			// positive button, labelled no, only closes the dialog.
			builder.setNegativeButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							notificationManager.cancel(1);
							exit();
							dialog.dismiss();
							cancelCa = false;
							LoginActivity.this.finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
			builder.setPositiveButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cancelCa = false;
						}
					});
			builder.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit() {
		// Should run at most once per onCreate, because unbindService and unregisterReceiver throw
		// IllegalArgumentException when the binding or registration is already gone.
		SharedPreferences pre = getSharedPreferences("is_login",
				MODE_PRIVATE);
		pre.edit().putBoolean("login", false).commit();
		// The service is detached and stopped only while a tunnel is attached. The download thread
		// is interrupted whether or not one is.
		if (application.isAttached()) {
			stopVpnService();
			Intent intent = new Intent(LoginActivity.this,
					com.neusoft.neusoftclient.service.VpnService.class);
			stopService(intent);

			mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
		}

		if (httpThread != null) {
			if (httpThread.isAlive()) {
				httpThread.interrupt();
			}
			httpThread = null;
		}
		getApplicationContext().unbindService(connection);
		unregisterReceiver(mReceiver);

		IOUtil.deleteSDCardLogFile();
	}

	// 接收来自相关服务的消息
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BroadcastMessage.START_VPN.equals(action)) {
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					mHandler.obtainMessage(MessageDefine.CONNECT_PAGE_STATE).sendToTarget();
					btnConnect.setEnabled(true);

					// On a fresh start, an empty username or password skips the download and goes
					// straight to VPN start. On a restart the download always runs again. connInfo
					// must already be set.
					if (!application.isRestart()) {
						// 点击连接
						if (!connInfo.getUsername().equals("")
								&& !connInfo.getPassword().equals("")) {
							startHttpDownLoad(mHandler);
						} else {
							wetherCheckCADialog();
						}
					} else {
						startHttpDownLoad(mHandler);
					}
				} else {
					mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
					Toast.makeText(getApplicationContext(),
							R.string.no_network, Toast.LENGTH_SHORT).show();
					mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT)
							.sendToTarget();
					// Network lost: any live connection is torn down as well.
					if (application.isConnected()) {
						stopOpenvpn();
					}
				}
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// Losing the network stops the VPN only when automatic reconnect is off. With it
				// on, the service is left to recover.
				boolean is_auto_reconnect = prefs.getBoolean("isreconnect",
						false);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if ((info == null || !info.isAvailable())
						&& !is_auto_reconnect) {
					stopOpenvpn();
				}
			} else if (BroadcastMessage.RESTART_VPN.equals(action)) {
				// The first RESTART_VPN is skipped. Later ones reset the page, re-broadcast
				// START_VPN to start over and re-enable connect.
				if (isFirst) {
					isFirst = false;
				} else {
					mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE)
							.sendToTarget(); // 更改UI界面
					sendBroadcast(new Intent(BroadcastMessage.START_VPN));
					mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT)
							.sendToTarget();
				}
			} else if (BroadcastMessage.STOP_VPN.equals(action)
					|| Intent.ACTION_SHUTDOWN.equals(action)) {// 点击手动停止,断开vpn连接
				// The sender can ask for a toast through the "toast" extra, with the text in
				// "toast_status".
				if (intent.getBooleanExtra("toast", false)) {
					Toast.makeText(getApplicationContext(),
							intent.getStringExtra("toast_status"), Toast.LENGTH_LONG).show();
				}
				btnDisconnect.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnConnect.setVisibility(View.VISIBLE);
				btnCancel.setEnabled(true);
				if (threadConnectionTime != null) {
					if (threadConnectionTime.isAlive()) {
						threadConnectionTime.setStop(true);
					}
					threadConnectionTime.interrupt();
					threadConnectionTime = null;
				}
				btnConnect.setEnabled(true);
				// Only an attached tunnel is actually stopped. Otherwise only the buttons are
				// reset.
				if (application.isAttached()) {
					// 停止该vpn连接
					mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget(); // 更改UI界面

					stopOpenvpn();
					notificationManager.cancel(1);
					mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT)
							.sendToTarget();
				}
			} else if (BroadcastMessage.CONNECT_INFO_LIST_ITEM.equals(action)) {
				// Looks the IP up by the broadcast "name" and remembers that name as the last
				// choice. DELETE_CONNECTION_OVER is sent back in both branches.
				if (application.getDbTool().getAllInfo() != 0) {
					String client = intent.getStringExtra("name");
					String ip = application.getDbTool()
							.getExactConn(client).getIp();
					client_pref.edit().putString("clientname", client)
							.commit();
					client_name.setText(client);
					client_ip.setText(ip);
					btnConnect.setEnabled(true);
				} else {
					client_name.setText(R.string.none);
					client_ip.setText(R.string.none);
				}
				context.sendBroadcast(new Intent(BroadcastMessage.DELETE_CONNECTION_OVER));
			} else if (BroadcastMessage.NO_CONNECTION_INFO.equals(action)) {
				client_name.setText(R.string.none);
				client_ip.setText(R.string.none);
				// With no saved connections left, the last-choice preference is wiped so that
				// autoLinkThreader shows nothing on next start.
				client_pref.edit().clear().commit();
				mHandler.obtainMessage(MessageDefine.NO_CONNECTING_INFO_STATE).sendToTarget();
			}

		}
	};

	private DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
		// Neutral opens the certificate details with the CA request code, negative continues the
		// connection, and positive aborts back to the idle page.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
				// 查看证书信息
				CertificateContent certificateInfo = IOUtil
						.getCertificateInfo(LoginActivity.this);
				ConnectionInfo connection = application.getDbTool()
						.getExactConn(client_name.getText().toString());
				certificateInfo.setIp(connection.getIp());
				Intent certificateInfoIntent = new Intent(LoginActivity.this,
						CertificateInfoActivity.class);
				certificateInfoIntent.putExtra("certificateInfo", certificateInfo);
				startActivityForResult(certificateInfoIntent, Constant.ACTIVITY_CA_RESULT_CODE);
				cancelCa = false;
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				mHandler.obtainMessage(MessageDefine.START_CONNECT_VPN).sendToTarget();
				cancelCa = false;
				break;
			case DialogInterface.BUTTON_POSITIVE:
				mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
				mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
				mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
				dialog.dismiss();
				cancelCa = false;
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onRestart() {
		// When returning to this screen with a CA dialog pending, cancelCa set and no restart
		// running, the dialog is dropped and the connection continues.
		if (caDialog != null) {
			if (cancelCa && !application.isRestart()) {
				caDialog.dismiss();
				cancelCa = false;
				caDialog = null;
				wetherCheckCADialog();
			}
		}
		super.onRestart();
	}
	
	/**
	 * 连接
	 * @param connInfo_t 连接信息
	 */
	public void connect(ConnectionInfo connInfo_t) {
	
		// The given object itself becomes connInfo, so later edits to it change the running
		// attempt.
		this.connInfo = connInfo_t;
		// 插入数据库vpn历史记录表
		ConnectionInfoDAOImpl dao = application.getDbTool();
		ConnectionInfo tmpConnInfo = connInfo_t;
		try{			
			// Without islaunch, a copy without the password is saved, so history never stores it
			// in that mode.
			if(!prefs.getBoolean("islaunch", false)) {
				// islaunch用来确定，下次启动是连接上次的vpn还是只显示上次的选项
				//islaunch=false 只显示上次vpn连接信息,不保留密码
				tmpConnInfo = new ConnectionInfo();
				tmpConnInfo.setName(connInfo_t.getName());
				tmpConnInfo.setIp(connInfo_t.getIp());
				tmpConnInfo.setUsername(connInfo_t.getUsername());
			}
			
			// Deleting by name before adding keeps one row per name and moves it to the newest
			// position. Database errors are ignored and do not stop the connect.
			dao.deleteConn(tmpConnInfo.getName());
			dao.addConn(tmpConnInfo);
		}catch (Exception e) {
		}
		
		// 记录上次选择的点连接项
		client_pref.edit().putString("clientname", connInfo_t.getName())
				.commit();
		serverOperate = new VPNServerOperate(connInfo_t,
				Directory.getVpnConfigFilePath(LoginActivity.this, "neusoftclient"),
				Directory.getCaCertificateFilePath(this),
				Directory.getRemoteResourceFilePath(this));
		// Resets the state, restart and manual-stop flags before the UI switch and the download,
		// so stale values from a cancel or an earlier stop do not block this attempt.
		application.setState(0);
		application.setRestart(false);
		if (stopVpnThread != null) {
			if (stopVpnThread.isAlive()) {
				stopVpnThread.setStop(true);
				stopVpnThread.interrupt();
			}
			stopVpnThread = null;
		}
		application.setManuallyStop(false);
		mHandler.obtainMessage(MessageDefine.CONNECT_PAGE_STATE).sendToTarget(); // 更改UI界面为连接状态
		startHttpDownLoad(mHandler);
	}

	private void setDefaultConnectionInfo2UI() {
		// Fills the form from a new ConnectionInfo. Clearing history uses this to reset the
		// fields.
		ConnectionInfo ci = new ConnectionInfo();
		setConnectionInfo2UI(ci);
	}

	private void setConnectionInfo2UI(ConnectionInfo ci) {
		this.connect_name.setText(ci.getName());
		this.connect_server.setText(ci.getIp());
		this.connect_username.setText(ci.getUsername());
		this.connect_password.setText(ci.getPassword());
	}
	
	private PopupWindow popupWindow;
	/**
	 * Each row shows one entry's IP. The delete icon's tag holds the row position as a string. The
	 * click listener is attached only when a row is inflated; recycled rows just get their tag
	 * updated.
	 */
	class HistoryListViewAdapter extends BaseAdapter {
		private List<ConnectionInfo> dataList = null;
		private Context context = null;

		public HistoryListViewAdapter(Context context,
				List<ConnectionInfo> dataList) {
			this.context = context;
			this.dataList = dataList;
		}

		public int getCount() {
			return this.dataList.size();
		}

		public Object getItem(int position) {
			return this.dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ConnectionInfo ci = (ConnectionInfo) this.getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.history_lv_item, null);

				ImageView ivDelItem = (ImageView) convertView
						.findViewById(R.id.ivHistoryDel);
				ivDelItem.setTag(String.valueOf(position));
				ivDelItem.setOnClickListener(this.delOnClickListener);

			} else {
				ImageView ivDelItem = (ImageView) convertView
						.findViewById(R.id.ivHistoryDel);
				ivDelItem.setTag(String.valueOf(position));
			}
			TextView tvAddress = (TextView) convertView
					.findViewById(R.id.tvAddress);
			tvAddress.setText(ci.getIp());
			return convertView;
		}

		private OnClickListener delOnClickListener = new OnClickListener() {
			public void onClick(View v) {
				ImageView ivDelItem = (ImageView) v;
				// Reads the position from the tag that getView set. The entry is removed from the
				// list and the view before the database row, and a database failure is ignored.
				int selected = Integer.parseInt((String) ivDelItem.getTag());
				if (selected >= 0) {
					ConnectionInfo ci = ciList.get(selected);
					ciList.remove(selected);
					adapter.notifyDataSetChanged();
					try {
						application.getDbTool().deleteConn(ci.getName());
					} catch (Exception e) {
						
					}
				}
				// popupWindow is set, because this list is shown only inside the popup built by
				// showPopupWindow.
				if (ciList.size() == 0) {
					popupWindow.dismiss();
				}
			}
		};
	}

	private void init_login() {
		// Repeats some lookups also done in init. tvHistory must already have been found by init.
		mKeyBorad = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);

		btnCancel = (ImageButton) findViewById(R.id.cancel_connection);

		btnConnect = (ImageButton) findViewById(R.id.connect);

		connect_name = (EditText) findViewById(R.id.connect_name);
		connect_server = (EditText) findViewById(R.id.connect_server);
		connect_username = (EditText) findViewById(R.id.connect_username);
		connect_password = (EditText) findViewById(R.id.connect_password);

		connect_server.requestFocus();
		mKeyBorad.showSoftInput(connect_server, 0); // 弹出键盘

		// 用户名不能输入 ' " , ? < > & # \ * 空格（滤字符）
		connect_username.addTextChangedListener(usernameTextWatcher);

		connect_name.setOnEditorActionListener(this);
		connect_server.setOnEditorActionListener(this);
		connect_username.setOnEditorActionListener(this);
		connect_password.setOnEditorActionListener(this);

		application = (GlobalApp) getApplication();

		tvHistory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupWindow(v);
			}
		});

	}
	
	/**
	 * clientip 处理
	 * 
	 * @param address 用户输入的ip地址
	 * @return 处理后的地址，端口非法时返回空串
	 */
	private String ipAddressFiltering(String address){
		
		String[] addrAndPort = address.split(":");
		
		String ipAddr = addrAndPort[0].trim();
		
		String port = "";
		if(addrAndPort.length > 1){
			try{
				int nPort = Integer.parseInt(addrAndPort[1].trim());
				if(nPort > 0 && nPort <= 65535){
					port = ":" + nPort;
				}else{
					throw new Exception("error port");
				}
			}catch(Exception e){
				return "";
			}
		}
		
		
		try{
			
			String[] ip_sections = ipAddr.split("[.]");
			// Only four parts are an address; other names go to checkDomain below.
			if (ip_sections.length != 4) {
				throw new Exception("not an IPv4 address");
			}
			
			// Only leading zeros of 2- and 3-character sections are removed, so "007" becomes "7"
			// and "0000" stays as it is. Sections are not checked for digits or for the 0–255
			// range.
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < 4; i++){
				
				String oldSection = ip_sections[i];
				String newSection = "" ;
				if (3 == oldSection.length()){
					if('0' == oldSection.charAt(0)){
						if('0' == oldSection.charAt(1)){
							newSection = String.valueOf(oldSection.charAt(2));
						}else{
							newSection = String.valueOf(oldSection.charAt(1)) + String.valueOf(oldSection.charAt(2));
						}
					}else{
						newSection = oldSection;
					}
				}else if(2 == oldSection.length()){
					if('0' == oldSection.charAt(0)){
						newSection = String.valueOf(oldSection.charAt(1));
					}else{
						newSection = oldSection;
					}
				}else{
					newSection = oldSection;
				}
				
				sb.append(newSection);
				if (3 != i){
					sb.append(".");
				}
			}
			
			return sb.toString() + port;
		}catch(Exception e){
			
		}
		
		return checkDomain(ipAddr) + port;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only IME_ACTION_NEXT moves focus. Both paths return false, so the keyboard's own
		// handling still runs.
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			if (connect_name.hasFocusable()) {
				this.connect_server.requestFocus();
			}else if (connect_server.hasFocusable()) {
				this.connect_username.requestFocus();
			}else if(connect_username.hasFocusable()){
				this.connect_password.requestFocus();
			}
			break;
		default:
			return false;
		}
		return false;
	}
	
	/*
	 * 校验域名：只允许字母、数字、'-'、'.'和中文字符，且不能以'-'开头或结尾，否则返回空串。
	 */
	public static String checkDomain(String domain){
		
		// Example: "vpn-1.example" is returned unchanged, while "-vpn", "vpn-", "a_b" and "a b"
		// return "". An empty string matches because the class is repeated zero or more times.
		String reg ="^(?!-)(?!.*?-$)[-a-zA-Z0-9\\.\u4E00-\u9FA5]*$";
		Pattern p = Pattern.compile(reg);
		if (!p.matcher(domain).matches()){
			return "";
		}else{
			return domain;
		}
	}
	
	private List<ConnectionInfo> ciList;
	private HistoryListViewAdapter adapter;
	{
		// Runs at construction, before onCreate, so the one adapter holds this activity as its
		// context. autoLinkThreader and showPopupWindow refill the same list in place.
		ciList = new ArrayList<ConnectionInfo>();
		adapter = new HistoryListViewAdapter(this, ciList);
	}

	private void showPopupWindow(View view) {
		// History is not offered while a tunnel is attached.
		if(application.isAttached()){
			Log.d("history", "I's connecting, cannot showPopupWindow");
		}else{
		
			try {
				ciList.clear();
				for (ConnectionInfo ci : application.getDbTool().getExactConns())
					ciList.add(0, ci); // 头插
			} catch (Exception e) {
				
			}
	
			if (ciList.size() == 0) {
				Log.d("history", "No history, cannot showPopupWindow");
			} else {
				// 一个自定义的布局，作为显示的内容
				View contentView = LayoutInflater.from(this).inflate(
						R.layout.history, null);
				ListView lvHistory = (ListView) contentView
						.findViewById(R.id.lvHistory);
				// A newly inflated ListView has no adapter yet, so this setup runs on every call.
				if (lvHistory.getAdapter() != adapter) {
					View layoutHistoryClear = contentView
							.findViewById(R.id.layoutHistoryClear);
					layoutHistoryClear.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clears the list, the database history and the form, then returns
							// focus to the server field.
							ciList.clear();
							try {
								application.getDbTool().deleteAll();
							} catch (Exception e) {
							}
							setDefaultConnectionInfo2UI();
							if (popupWindow != null)
								popupWindow.dismiss();
							connect_server.requestFocus();
							mKeyBorad.showSoftInput(connect_server, 0); // 弹出键盘
						}
					});
	
					lvHistory.setAdapter(adapter);
	
					lvHistory.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
	
							ConnectionInfo ci = (ConnectionInfo) adapter
									.getItem(position);
							if (ci != null)
								setConnectionInfo2UI(ci);
							if (popupWindow != null)
								popupWindow.dismiss();
						}
					});
				}
	
				// Passing true makes the popup focusable, so a touch outside it or the back key
				// dismisses it. It opens 45 pixels below the server field.
				popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
	
				popupWindow.setTouchable(true);
	
				popupWindow.setTouchInterceptor(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
	
						return false;
	
					}
				});
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	
				// 设置好参数之后再show
				popupWindow.showAsDropDown(connect_server, /* x */0, 45);
			}
		}
	}

	// 用户名不能输入 ' " , ? < > & # \ * 空格（滤字符）
	private TextWatcher usernameTextWatcher = new TextWatcher() {
		// Records the length and the start of the edit before each change. afterTextChanged then
		// checks only the character at that start, and only when the text grew: typing "a'"
		// removes the quote at index 1. s.delete fires the watcher again, but the text has then
		// shrunk, so nothing more is removed.
		int num = 0;
		int tempLength = 0;

		public void afterTextChanged(Editable s) {
			if (s.length() > tempLength) {
				if (s.charAt(num) == '\'' || s.charAt(num) == ','
						|| s.charAt(num) == '"' || s.charAt(num) == '?'
						|| s.charAt(num) == '<' || s.charAt(num) == ' '
						|| s.charAt(num) == '>' || s.charAt(num) == '&'
						|| s.charAt(num) == '#' || s.charAt(num) == '\\'|| s.charAt(num) == '*') {
					s.delete(num, num + 1);
					Toast.makeText(getApplicationContext(), R.string.invalid_character, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			tempLength = s.length();
			num = start;
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	/**
	 * Posts ALL_CAN_CLICK after 4 whole seconds, polling every 500 ms. setRunning(false) ends it
	 * without posting.
	 */
	private class ThreadCanClick extends Thread {
		private Handler handler = null;
		private long strarTime = 0;
		private boolean running = true;

		public void setRunning(boolean running) {
			this.running = running;
		}

		public ThreadCanClick(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			strarTime = System.currentTimeMillis() / 1000;
			while (running) {
				long nowTime = System.currentTimeMillis() / 1000;
				if (4 > nowTime - strarTime) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}
				} else {
					handler.obtainMessage(MessageDefine.ALL_CAN_CLICK)
							.sendToTarget();
					running = false;
				}
			}
		}
	}

	/**
	 * Runs while no connection exists. About once a second it posts the next animation frame,
	 * cycling the code 0, 1, 2, 3, 0. It polls every 200 ms and ends with SET_STATE once the
	 * connection is made or setStop(true) is called.
	 */
	private class ThreadConnectionTime extends Thread {
		private String content = null;
		private long startTime = 0;
		private int code = 0;
		private boolean stop = false;

		public void setContent(String content) {
			this.content = content;
		}

		public void setStop(boolean stop) {
			this.stop = stop;
		}

		@Override
		public void run() {
			startTime = System.currentTimeMillis() / 1000;
			while (!application.isConnected()) {
				if (stop) {
					break;
				}
				try {
					Thread.sleep(200);
				} catch (Exception e) {

				}
				long longTime = System.currentTimeMillis() / 1000;
				if (longTime - startTime >= 1) {

					// Resetting the start time on each frame keeps the frames about one second
					// apart, not bunched after a slow wake-up.
					startTime = System.currentTimeMillis() / 1000;
					switch (code) {
					case 0:
						mHandler.obtainMessage(MessageDefine.EFFECT_CONNECTTING_0, content)
								.sendToTarget();
						code++;
						continue;
					case 1:
						mHandler.obtainMessage(MessageDefine.EFFECT_CONNECTTING_1, content)
								.sendToTarget();
						code++;
						continue;
					case 2:
						mHandler.obtainMessage(MessageDefine.EFFECT_CONNECTTING_2, content)
								.sendToTarget();
						code++;
						continue;
					case 3:
						mHandler.obtainMessage(MessageDefine.EFFECT_CONNECTTING_3, content)
								.sendToTarget();
						code = 0;
						continue;
					default:
						continue;
					}
				}
			}
			if(application.isConnected() || stop){
				mHandler.obtainMessage(MessageDefine.SET_STATE)
				.sendToTarget();
			}
		}
	}

	/**
	 * Posts UNLOCK_CONNECTION_BUTTON after 4 whole seconds, or ends early when setStop(true) is
	 * called.
	 */
	private class ThreadCanTime extends Thread {
		private long startTime;
		private boolean stop = false;

		public void setStop(boolean stop) {
			this.stop = stop;
		}

		@Override
		public void run() {
			startTime = System.currentTimeMillis() / 1000;
			while (!stop) {
				long nowTime = System.currentTimeMillis() / 1000;
				if (4 > nowTime - startTime) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}
				} else {
					mHandler.obtainMessage(MessageDefine.UNLOCK_CONNECTION_BUTTON)
							.sendToTarget();
					stop = true;
					break;
				}
			}
		}
	}

	/**
	 * Has no stop setter, so once started it posts ALL_CAN_CLICK after 3 whole seconds in every
	 * case.
	 */
	private class ThreadCancelConnection extends Thread {
		private long startTime = 0;
		private boolean stop = false;
		private Handler handler = null;

		public ThreadCancelConnection(Handler mHandler) {
			this.handler = mHandler;
		}

		@Override
		public void run() {
			startTime = System.currentTimeMillis() / 1000;
			while (!stop) {
				long nowTime = System.currentTimeMillis() / 1000;
				if (3 > nowTime - startTime) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}
				} else {
					handler.obtainMessage(MessageDefine.ALL_CAN_CLICK)
							.sendToTarget();
					stop = true;
					break;
				}
			}
		}
	}

	private void startOpenvpn() {
		// Clears connect_error so that StopVpnThread can report a timeout for this attempt.
		application.connect_error = false;
		btnConnect.setVisibility(View.GONE);
		btnCancel.setVisibility(View.VISIBLE);
		
		// 5秒内未连接成功则恢复取消按钮可用
		Thread thread = new Thread() {
			private Handler handler = mHandler;
			private boolean stop = false;
			private long startTime;

			@Override
			public void run() {
				startTime = System.currentTimeMillis() / 1000;
				while (!stop) {
					if (application.isConnected()) {
						break;
					}
					long longtime = System.currentTimeMillis() / 1000;
					if (longtime - startTime >= 5) {
						handler.obtainMessage(MessageDefine.CANCEL_CAN)
								.sendToTarget();
						stop = true;
						continue;
					}
					try {
						Thread.sleep(200);
					} catch (Exception e) {

					}
				}
			}
		};
		thread.start();

		
		if (!isConnecting()) {
			client_status.setText(getResources().getString(
					R.string.sate_connecting) + "   ");
		}

		// Both branches pass connInfo to the service. Only a restart also clears the restart flag.
		// myService must already be bound, or these calls throw.
		if (!application.isRestart()) {
			myService.setConn(connInfo);
		} else if (application.isRestart()) {
			myService.setConn(connInfo);
			application.setRestart(false);
		}
		myService.setConfigName();
		Intent intent = new Intent(this, com.neusoft.neusoftclient.service.VpnService.class);
		startService(intent);
		
		// A new watchdog starts for each start attempt. connect() and the cancel path stop the
		// previous one.
		stopVpnThread = new StopVpnThread();
		stopVpnThread.start();
		
	}

	private void stopOpenvpn() {

		// Controls are disabled at once. A helper thread re-enables them after 3 seconds when
		// isConnectionedStop was set (and clears that flag), or after 4 seconds otherwise.
		mHandler.obtainMessage(MessageDefine.ALL_CAN_NOT_CLICK).sendToTarget();
		if (application.isConnectionedStop) {
			application.setConnectionedStop(false);
			new Thread() {
				private Handler handler = mHandler;
				private boolean stop = false;
				private long startTime;

				@Override
				public void run() {
					startTime = System.currentTimeMillis() / 1000;
					while (!stop) {
						long longtime = System.currentTimeMillis() / 1000;
						if (longtime - startTime >= 3) {
							handler.obtainMessage(MessageDefine.ALL_CAN_CLICK).sendToTarget();
							stop = true;
							continue;
						}
						try {
							Thread.sleep(200);
						} catch (Exception e) {

						}
					}
				}
			}.start();
		} else {
			new Thread() {
				private Handler handler = mHandler;
				private boolean stop = false;
				private long startTime;

				@Override
				public void run() {
					startTime = System.currentTimeMillis() / 1000;
					while (!stop) {
						long longtime = System.currentTimeMillis() / 1000;
						if (longtime - startTime >= 4) {
							handler.obtainMessage(MessageDefine.ALL_CAN_CLICK).sendToTarget();
							stop = true;
							continue;
						}
						try {
							Thread.sleep(500);
						} catch (Exception e) {

						}
					}
				}
			}.start();
		}

		stopVpnService();
		Intent intent = new Intent(this, com.neusoft.neusoftclient.service.VpnService.class);
		stopService(intent);

		// Status is reset, and the notification is cancelled only when a connection was up. The
		// connected flag is then cleared.
		mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
		if (application.isConnected()) {
			mHandler.obtainMessage(MessageDefine.CANCEL_NOTIFICATION).sendToTarget();
			application.setConnected(false);
		}
		// Deleting the CA makes the next connect download it again.
		IOUtil.deleteCA(this);
	}

	private void stopVpnService() {
		// Does nothing unless a tunnel is attached. After disconnecting it clears the attached
		// flag and broadcasts CLEAR_STATUS.
		if (application.isAttached()) {
			myService.disconnectVPN();
			application.setAttached(false);
			sendBroadcast(new Intent(BroadcastMessage.CLEAR_STATUS));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
