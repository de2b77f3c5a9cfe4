/*
 * Shows the VPN status screen: a broadcast receiver takes server and client IPs, byte counts, the
 * DNS name and connection-state changes from the rest of the app and writes them into text views.
 * Worker threads never touch views; they post messages to handler, which runs on the main thread
 * and applies them. A timer thread ticks the connected time each second until the shared flagStop
 * turns true, which clearData and the connecting-state broadcast both do. Network segments come
 * from IOUtil: up to two are shown inline, and three or more enable the row, whose touch opens a
 * dialog with the full list.
 */
package com.neusoft.neusoftclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.neusoftclient.BroadcastMessage;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.MessageDefine;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.util.IOUtil;

import java.util.ArrayList;
import java.util.List;

/*****************************************************************************************
 *类名：  StateActivity                                                                  *
 *功能描述：连接后所显示的状态界面，包括服务器IP、虚拟IP、数据收发情况等信息                   *             
 *****************************************************************************************/
public class StateActivity extends Activity {
	/**
	 * Read by the timer thread on each pass; clearData and SHOW_CONNECTING_STATE set it true to
	 * end that thread, and setStateInfo resets it to false just before starting a new timer.
	 */
	private boolean flagStop = false;
	/**
	 * Both thread references are kept only so clearData can interrupt them and drop them.
	 */
	private Thread segmentThread = null;
	private Thread timeThread = null;
	/**
	 * Preferences file "ssl_cipher"; setStateInfo reads its "cipher" key.
	 */
	private SharedPreferences sslc = null;
	/**
	 * The list last delivered through SET_NETSEGMENT; showSegmentDialogTask fills the dialog from
	 * it, so the dialog shows the latest fetch.
	 */
	private List<String> segment_list = null;
	private Handler allHandler = null;	// 这里的handle只用来发送全体activity关闭信息
	// state界面中的一组layout的引用，这些layuout默认不可见，如果连接则把这可见
	private RelativeLayout status_layout_connect_server = null;
	private RelativeLayout status_layout_client_ip = null;
	private RelativeLayout status_layout_dns_content = null;
	private RelativeLayout status_layout_ssl_content = null;
	private RelativeLayout status_layout_data_sent = null;
	private RelativeLayout status_layout_receive = null;
	//--------------------分割线---------------------
	private View dividing_line_1 = null;
	private View dividing_line_2 = null;
	private View dividing_line_3 = null;
	private View dividing_line_4 = null;
	private View dividing_line_5 = null;
	private View dividing_line_6 = null;
	//---------------界面中“VPN数据列表”的引用---------------
	private TextView titile_2 = null;
	private SegmentTCListener segmentTCListener = new SegmentTCListener();
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//这里用了两个广播来控制与vpn相关的“VPN连接信息”，“VPN数据列表”以及
			//他们所对应的内容的显示与隐藏
			if (BroadcastMessage.SHOW_CLIENT.equals(action)) {
				showClient();
			} else if (BroadcastMessage.GONE_CLIENT.equals(action)) {
				goneClient();
			}
			if (BroadcastMessage.GET_IP.equals(action)) {
				// GET_IP, GET_BYTECOUNT and SHOW_DNS are applied only while the application
				// reports it is attached; CLEAR_STATUS and SHOW_CONNECTING_STATE are always
				// handled.
				if (application.isAttached()) {
					setStateInfo(intent);
				}
			} else if (
					BroadcastMessage.GET_BYTECOUNT.equals(action)) {
				if (application.isAttached()) {
				setUpAndDownData(intent);
				}
			} else if (BroadcastMessage.CLEAR_STATUS.equals(action)) {
				clearData();
			}else if(BroadcastMessage.SHOW_CONNECTING_STATE.equals(action)){
				//在正在连接时，把终止计时线程的变量flagStop设为true
				if(!flagStop){
					flagStop=true;
				}				
			}else if(BroadcastMessage.SHOW_DNS.equals(action)){
				if (application.isAttached()) {
				String dnsName =intent.getStringExtra("log_dns");
				setDns(dnsName);
				}
			}
			
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.state);
		// init must follow setContentView because it looks up every view, and clearData needs
		// those views.
		init();
		clearData();
		// A touch listener is used so the row can be disabled on touch-down; see
		// SegmentTCListener.
		segment_layout.setOnTouchListener(segmentTCListener);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastMessage.GET_IP);
		filter.addAction(BroadcastMessage.GET_BYTECOUNT);
		filter.addAction(BroadcastMessage.CLEAR_STATUS);
		filter.addAction(BroadcastMessage.SHOW_CONNECTING_STATE);
		filter.addAction(BroadcastMessage.SHOW_DNS);
		filter.addAction(BroadcastMessage.SHOW_CLIENT);
		filter.addAction(BroadcastMessage.GONE_CLIENT);
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	//与vpn相关的state界面的layout都做成可见或者不可见
	//控制虚拟组，包括“VPN连接信息”，“VPN数据列表”以及他们所对应的内容都可见
	private void showClient(){
		
		status_layout_connect_server.setVisibility(View.VISIBLE);
		status_layout_client_ip.setVisibility(View.VISIBLE);
		status_layout_dns_content.setVisibility(View.VISIBLE);
		segment_layout.setVisibility(View.VISIBLE);
		status_layout_ssl_content.setVisibility(View.VISIBLE);
		status_layout_data_sent.setVisibility(View.VISIBLE);
		status_layout_receive.setVisibility(View.VISIBLE);
		dividing_line_1.setVisibility(View.VISIBLE);
		dividing_line_2.setVisibility(View.VISIBLE);
		dividing_line_3.setVisibility(View.VISIBLE);
		dividing_line_4.setVisibility(View.VISIBLE);
		dividing_line_5.setVisibility(View.VISIBLE);
		dividing_line_6.setVisibility(View.VISIBLE);
		titile_2.setVisibility(View.VISIBLE);
	}

	//控制虚拟组，包括“VPN连接信息”，“VPN数据列表”以及他们所对应的内容都不可见
	private void goneClient() {
		status_layout_connect_server.setVisibility(View.GONE);
		status_layout_client_ip.setVisibility(View.GONE);
		status_layout_dns_content.setVisibility(View.GONE);
		segment_layout.setVisibility(View.GONE);
		status_layout_ssl_content.setVisibility(View.GONE);
		status_layout_data_sent.setVisibility(View.GONE);
		status_layout_receive.setVisibility(View.GONE);
		dividing_line_1.setVisibility(View.GONE);
		dividing_line_2.setVisibility(View.GONE);
		dividing_line_3.setVisibility(View.GONE);
		dividing_line_4.setVisibility(View.GONE);
		dividing_line_5.setVisibility(View.GONE);
		dividing_line_6.setVisibility(View.GONE);
		titile_2.setVisibility(View.GONE);
		client_connect_time.setText(R.string.unconnection);
	}

	//接收来自service的广播Intent，并向ui进行赋值
	private void setStateInfo(Intent intent) {
		// Each GET_IP starts a new segment thread and a new timer thread; the fields then refer to
		// the newest pair. The cipher falls back to the "none" string when the key is absent.
		setIP(intent);
		ssl.setText(sslc.getString("cipher", getString(R.string.none)));
		segmentThread=new Thread(new Runnable() {
			public void run() {
				Thread.currentThread().setName("segmentThread");
				setNetworkSegment();
			}
		});
		segmentThread.start();
		timeThread  = new Thread(runTime);
		// Reset before start so the new loop is not ended at once by a flag left true by
		// clearData.
		flagStop=false;
		timeThread.start();
	}

	// start the thread
	@Override
	protected void onResume() {
		super.onResume();
		// 在连接状态时，重新显示本界面，则需更新/显示网段信息
		if (application.isAttached()) {
			new Thread(new Runnable() {
				public void run() {
					setNetworkSegment();	
				}
			}).start();
		}
	}
	// go to the home screen
	@Override
	public void onBackPressed() {
		// Opens the home screen instead of finishing, so this activity and its threads keep
		// running.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a BACK press (repeat count 0) opens the exit dialog, and
		// returning true consumes it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.finish_msg);
			// The confirming label sits on the negative button and the cancelling label on the
			// positive one.
			builder.setNegativeButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancels notification id 1, asks every activity to close through
							// allHandler, finishes this one and ends the process.
							manager.cancel(1);
							// 退出应用
							exit();
							dialog.dismiss();
							finish();
							android.os.Process.killProcess(android.os.Process
									.myPid());
						}
					});
			builder.setPositiveButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// dns name
	private void setDns(String dnsName) {

		// An empty name is shown as the "none" string.
		if(dnsName.equals("")){
			dnsName=getString(R.string.none);
		}
		handler.obtainMessage(MessageDefine.SET_DNS, dnsName).sendToTarget();
	}

	// time of connect
	private long startTime;

	/**
	 * Timer body. Example: 3725 s elapsed gives hours 1, minutes (3725 − 3600) / 60 = 2 and
	 * seconds 3725 % 60 = 5, shown as 01:02:05. While the window is not active it refreshes
	 * segments instead and waits up to five 2-second steps (i = 0, 2, 4, 6, 8). The loop ends only
	 * through flagStop.
	 */
	private Runnable runTime = new Runnable() {
		@Override
		public void run() {
			// 当前线程的名称
			Thread.currentThread().setName("updateStateThread");
			// If not attached when the thread starts, it ends without posting anything.
			if (application.isAttached()) {
				// 开始时间
				startTime = System.currentTimeMillis();
				// 只要隧道处于连接状态更新时间
				while (true) {
					// 窗口处于活动状态更新界面
					if (StateActivity.this.getWindow().isActive()) {
						// 结束时间
						long endTime = System.currentTimeMillis();
						// 计算两个时间的差
						long seconds = (endTime - startTime) / 1000;
						// Hours are not capped; %02d just widens past 99.
						long hours = (seconds / 3600);
						String time = String.format("%s %02d:%02d:%02d",
								getString(R.string.time_connected), hours,
								(seconds - 3600 * hours) / 60, seconds % 60);
						// flagStop由false变为true时,停止timeThread线程
						if(flagStop){
							handler.obtainMessage(MessageDefine.CLEAR_CURRENT_TIME).sendToTarget();
							return;
						}else{							
							handler.obtainMessage(MessageDefine.SET_CONNECTE_TIME,time).sendToTarget();
						}
						
						// An interrupt from clearData lands here and is swallowed; the loop goes
						// on until it reads flagStop, which clearData sets before interrupting.
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						
					} else {
						// 窗口不在活动状态时更新网段信息
						try {
							setNetworkSegment();
							for (int i = 0; i < 10; i = i + 2) {
								// flagStop由false变为true时,停止timeThread线程
								if(flagStop){
									handler.obtainMessage(MessageDefine.CLEAR_CURRENT_TIME).sendToTarget();
									return;
								}
								// Once the window is active again, the remaining steps skip their
								// sleep, so the clock resumes quickly.
								if (!StateActivity.this.getWindow().isActive()) {
									Thread.sleep(2000);
								}
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
	};
	/**
	 * Used only to cancel notification id 1 on exit.
	 */
	private NotificationManager manager;
	/**
	 * Supplies isAttached(), the gate for most updates, and the application-wide handler.
	 */
	private GlobalApp application;
	private TextView client_connect_time;
	private TextView client_server;
	private TextView client_ip;
	private TextView data_sent;
	private TextView data_receive;
	private TextView dns;
	private TextView netSector;
	private TextView ssl;
	private void exit() {
		// Posts EXIT to the application-wide handler obtained in init.
		allHandler.obtainMessage(MessageDefine.EXIT).sendToTarget();
	}
	// 设置ip
	private void setIP(Intent intent) {

		if (application.isAttached()) {
			// The extra "localIP" goes to the server field and "remouteIP" to the client IP field;
			// the key spellings must match the sender's.
			String localIp = intent.getStringExtra("localIP");
			String remoteIp = intent.getStringExtra("remouteIP");
			client_server.setText(localIp);
			client_ip.setText(remoteIp);
		}

	}

	// 更新界面handler
	private Handler handler = new Handler() {
		// Created as a field on the main thread, so this runs there; it is the only place worker
		// results reach the views.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MessageDefine.SET_CONNECTE_TIME:
				String currentTime = (String)msg.obj;
				client_connect_time.setText(currentTime);
				break;
			case MessageDefine.CLEAR_CURRENT_TIME:
				client_connect_time.setText(R.string.unconnection);
				break;
			case MessageDefine.SET_DNS:
				String dns_name =(String)msg.obj;
				dns.setText(dns_name);
				break;
			case MessageDefine.SET_NETSEGMENT:
				// Replaces the field; a null list counts as zero segments.
				segment_list =(List<String>)msg.obj;
				int segmentNum = (segment_list == null ? 0 : segment_list.size());
				manageSegmentStyle(segmentNum,segment_list);
			}
		}

	};

	// 设置收发数据
	private void setUpAndDownData(Intent intent) {
		
		// The bundle "send_and_receive" carries longs "out" (shown as sent) and "in" (shown as
		// received); for example out = 2048 is printed as "2048" followed by the unit string.
		Bundle mBundle = intent.getBundleExtra("send_and_receive");
		Long in = mBundle.getLong("in");
		Long out = mBundle.getLong("out");
		data_sent.setText(String.format("%s %s", out, getString(R.string.unit)));
		data_receive.setText(String.format("%s %s", in, getString(R.string.unit)));
	}

	private ImageView segment_arrow;
	private RelativeLayout segment_layout;
	
	/**
	 * Posted 300 ms after a touch-down on the segment row.
	 */
	private Runnable showSegmentDialogTask = new Runnable() {
		
		@Override
		public void run() {
			showSegmentDialog( segment_list );
			
		}
	};

	// 获取网段信息
	private void setNetworkSegment() {
		// This local list shadows the field; the field is updated only on the main thread when
		// handler receives the message.
		List<String> segment_list = IOUtil.getNetworkSegment();
		handler.obtainMessage(MessageDefine.SET_NETSEGMENT, segment_list).sendToTarget();
	}
	
	/**
	 * Resets every field, hides the VPN rows by broadcasting GONE_CLIENT to the receiver, and sets
	 * flagStop before interrupting the threads so the timer exits when it wakes. push_dns is
	 * written as false with a synchronous commit.
	 */
	private void clearData(){
		client_server.setText(R.string.none);
		client_ip.setText(R.string.none);
		data_sent.setText(R.string.none);
		data_receive.setText(R.string.none);
		client_connect_time.setText(R.string.unconnection);
		sendBroadcast(new Intent(BroadcastMessage.GONE_CLIENT));
		dns.setText(R.string.none);
		netSector.setText(R.string.none);
		ssl.setText(R.string.none);
		segment_arrow.setVisibility(View.GONE);
		flagStop = true;
		segment_layout.setEnabled(false);
		if(timeThread!=null){
			timeThread.interrupt();
			timeThread=null;
		}
		if(segmentThread!=null){
			segmentThread.interrupt();
			segmentThread=null;
		}
		PreferenceManager.getDefaultSharedPreferences(StateActivity.this).edit()
		.putBoolean("push_dns", false)
		.commit();
	}

	// 设置网段信息：网段数不超过2时不可按；超过2时显示箭头，可按。
	// 没有网段信息时，若之前有网段信息则清空状态并停止隧道
	private void manageSegmentStyle(int len, List<String> segment_list) {
		if (len == 0) {
			// An empty result while a segment is still on screen is treated as a lost connection:
			// the screen is cleared and sticky STOP and STOP_VPN broadcasts are sent, which stay
			// available to receivers registered later. An empty result while "none" is already
			// shown changes nothing.
			if(!netSector.getText().toString().equals(getString(R.string.none))){
				clearData();
				sendStickyBroadcast(
						new Intent(BroadcastMessage.STOP));
				// 停止隧道
				sendStickyBroadcast(
						new Intent(BroadcastMessage.STOP_VPN));
			}
			segment_layout.setEnabled(false);
			netSector.setText(R.string.none);
		} else if (len == 1) {
			segment_layout.setEnabled(false);
			netSector.setText(segment_list.get(0));
		} else if (len == 2) {
			segment_layout.setEnabled(false);
			netSector.setText(segment_list.get(0));
			netSector.append("\n");
			netSector.append(segment_list.get(1));
		} else {
			// Three or more segments: only the first two are shown inline, the row becomes
			// touchable and the arrow appears.
			segment_layout.setEnabled(true);
			netSector.setText(segment_list.get(0));
			netSector.append("\n");
			netSector.append(segment_list.get(1));
			segment_arrow.setVisibility(View.VISIBLE);
		}

	}
	
	private void init() {
		// 获取全局对象
		application = (GlobalApp) getApplication();
		// initialize fields
		client_connect_time = (TextView) findViewById(R.id.client_connect_time);
		client_server = (TextView) findViewById(R.id.client_server);
		client_ip = (TextView) findViewById(R.id.client_ip);
		data_sent = (TextView) findViewById(R.id.data_sent);
		data_receive = (TextView) findViewById(R.id.data_receive);

		dns = (TextView) findViewById(R.id.dns);
		netSector = (TextView) findViewById(R.id.netSector);
		ssl = (TextView) findViewById(R.id.ssl);

		// Private preferences file, separate from the default preferences used for push_dns.
		sslc = getApplicationContext().getSharedPreferences("ssl_cipher",
				Activity.MODE_PRIVATE);
		// 网段信息单击肯否，初始化不可按
		segment_list=new ArrayList<String>();
		segment_arrow = (ImageView) findViewById(R.id.segment_arrow);
		segment_layout = (RelativeLayout) findViewById(R.id.segment_layout);

		client_connect_time.setText(R.string.unconnection);
		client_server.setText(R.string.none);
		client_ip.setText(R.string.none);
		data_sent.setText(R.string.none);
		data_receive.setText(R.string.none);
		dns.setText(R.string.none);
		netSector.setText(R.string.none);
		ssl.setText(R.string.none);
		segment_layout.setEnabled(false);
		PreferenceManager.getDefaultSharedPreferences(StateActivity.this).edit()
		.putBoolean("push_dns", false)
		.commit();
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Kept so exit can close all activities, not just this one.
		allHandler = application.getAllHandler(); // 以便让state界面退出
		
		// initialize layout
		status_layout_connect_server = (RelativeLayout) findViewById(R.id.status_layout_connect_server);
		status_layout_client_ip = (RelativeLayout) findViewById(R.id.status_layout_client_ip);
		status_layout_dns_content = (RelativeLayout) findViewById(R.id.status_layout_dns_content);
		status_layout_ssl_content = (RelativeLayout) findViewById(R.id.status_layout_ssl_content);
		status_layout_data_sent = (RelativeLayout) findViewById(R.id.status_layout_data_sent);
		status_layout_receive = (RelativeLayout) findViewById(R.id.status_layout_receive);
		//----------------分割线---------------------
		dividing_line_1= (View) findViewById(R.id.dividing_line_1);
		dividing_line_2= (View) findViewById(R.id.dividing_line_2);
		dividing_line_3= (View) findViewById(R.id.dividing_line_3);
		dividing_line_4= (View) findViewById(R.id.dividing_line_4);
		dividing_line_5= (View) findViewById(R.id.dividing_line_5);
		dividing_line_6= (View) findViewById(R.id.dividing_line_6);
		//------------------虚拟ip组下面的title--------
		titile_2= (TextView) findViewById(R.id.titile_2);
		// Runs last because it needs the layouts and lines looked up just above.
		goneClient();
	}
	
	
	/**
	 * Fills a dialog list from segmentList; isEnabled returns false for each row, so entries are
	 * shown but cannot be selected.
	 */
	private void showSegmentDialog(List<String> segmentList){
		LayoutInflater factory = getLayoutInflater();
		View inflater = factory.inflate(R.layout.segment_list, null);
		AlertDialog.Builder dialog = new AlertDialog.Builder(StateActivity.this);
		dialog.setView(inflater);
		ListView listView = (ListView) inflater.findViewById(R.id.segment_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				StateActivity.this,
				android.R.layout.simple_list_item_1, segmentList) {
			@Override
			public boolean isEnabled(int position) {
				return false;
			}
		};
		listView.setAdapter(adapter);
		dialog.setCancelable(true);
		dialog.show();
		// SegmentTCListener disabled the row on touch-down; it is enabled again 300 ms after the
		// dialog opens.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				segment_layout.setEnabled(true);
				
			}
		}, 300);
	}
	/**
	 * Android calls a touch listener only while its view is enabled, so the row ignores touches
	 * when there are two or fewer segments and while a dialog is pending. Returning false leaves
	 * the event unconsumed.
	 */
	private class SegmentTCListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				segment_layout.setEnabled(false);
				handler.postDelayed(showSegmentDialogTask, 300);
			}
			return false;
		}
		
	}

}
