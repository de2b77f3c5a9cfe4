/*
 * Drives the main connect screen of a VPN client: one Handler switch on the UI thread applies most
 * screen changes, while timer threads, the bound service, the credential download thread and a
 * broadcast receiver post message codes into it. A connect runs from the connect button or
 * auto-launch, through a credential download and a certificate prompt, to VpnService.prepare,
 * onActivityResult and startOpenvpn. startOpenvpn hands a ConnectionInfo to the bound service and
 * starts it. Shared state includes client_cache, tempConnectionInfo, dialogConn and the running
 * timer threads, plus flags kept in GlobalApp. Small timer threads re-enable buttons a few seconds
 * after a connect, cancel or failure.
 */
package com.neusoft.neusoftclient.activity;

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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.neusoftclient.BroadcastMessage;
import com.neusoft.neusoftclient.CertificateContent;
import com.neusoft.neusoftclient.ConnectionInfo;
import com.neusoft.neusoftclient.Constant;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.MessageDefine;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.util.IOUtil;
import com.neusoft.neusoftclient.util.db.ConnectionInfoDAOImpl;
import com.neusoft.neusoftclient.util.download.HttpDownLoaderThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

public class HomeActivity extends Activity {
    private ImageButton    connect             = null, disconnect = null;
    private TextView       client_name         = null, client_ip = null;

    private HttpDownLoaderThread httpThread    = null;
    private ProgressDialog       progress      = null;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected. The
     * SEND_USER_PASSWORD and SET_STATE_CONNECTING cases and startOpenvpn call it directly, so they
     * need the binding started in init() to have completed.
     */
    private com.neusoft.neusoftclient.service.VpnService myService = null;
    private SharedPreferences    prefs         = null;
    private SharedPreferences    client_pref   = null;
    private ImageButton          cancel_connection = null;
    private RelativeLayout       home_conn     = null;
    private ImageView            arrow         = null;
    /**
     * Name of the selected connection and the key getUserAndPass() looks up. It starts empty and
     * is set by checkClientName, autoLinkThreader and the CONNECT_INFO_LIST_ITEM broadcast.
     */
    private String               client_cache  = "";
    private AlertDialog caDialog               = null;    // 证书提示对话框
    private AlertDialog userInfoDialog = null;
    /**
     * Holds only the username and password typed into the credentials dialog. startOpenvpn uses it
     * when the stored connection lacks either value.
     */
    private ConnectionInfo dialogConn          = null;
    private GlobalApp application              = null;
    private TextView client_status             = null;
	private InputMethodManager   mKeyBorad     = null;
	/**
	 * Copy of the IP, name and credentials from the last connect attempt. The restart paths, the
	 * START_VPN broadcast with isRestart set and startOpenvpn, read it instead of the database.
	 */
	private ConnectionInfo tempConnectionInfo  = null;

	private NetworkInfo info            = null;
	private ConnectivityManager connectivityManager;


	private NotificationManager    manager  = null;

	/**
	 * Lets the first RESTART_VPN broadcast after init() pass with no action; later ones reset the
	 * page and rebroadcast START_VPN.
	 */
	private boolean                isFirst  = true;
	/**
	 * Set when the download spinner is cancelled with back, so the next FAILED_DOWNLOAD skips its
	 * unreachable toast; that case clears it again.
	 */
	private boolean       clickedBackKey    = false;
	/**
	 * True while the certificate prompt from wetherCheckCADialog awaits an answer. onRestart
	 * rebuilds the prompt only in this state, and every prompt button clears it.
	 */
	private boolean                cancelCa = false;

	private ThreadCanTime threadCanTime                 = null;
	private ThreadCanClick threadCanClick               = null;
	private ThreadCancelConnection threadCanncelConnection = null;
	private ThreadConnectionTime threadConnectionTime   = null;
	private StopVpnThread stopVpnThread                 = null;

	/**
	 * Created on the main thread, so handleMessage runs on the UI looper. Messages that a case
	 * posts with sendToTarget run after that case returns, in the order posted. An unknown code
	 * reaches the default branch and throws.
	 */
	private Handler mHandler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
            switch (msg.what){
                //开始连接
                case MessageDefine.CONNECT_PAGE_STATE:
                	// Swaps the connect button for the cancel button and locks the settings row
                	// and arrow during an attempt. The status text is reset through a queued
                	// HIDE_STATE_BAR.
                	connect        .setVisibility(View.GONE);
                	cancel_connection.setVisibility(View.VISIBLE);
                	Intent hide    = new Intent();
    		        hide  .setAction(BroadcastMessage.HIDE_ADD);
    		        sendBroadcast(hide);
    				home_conn.setEnabled(false);
                    arrow .setVisibility(View.GONE);
                    mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
                    break;
                //取消连接
                case MessageDefine.DISCONNECT_PAGE_STATE:
                	cancel_connection.setEnabled(true);
                	cancel_connection.setVisibility(View.GONE);
                	disconnect       .setVisibility(View.GONE);
                	connect          .setVisibility(View.VISIBLE);
                	cancel_connection.setEnabled(true);
                	// Stops the dots animation: setStop ends its loop and interrupt wakes it from
                	// its half-second sleep. The same stop, interrupt and null sequence repeats
                	// wherever an attempt ends.
                	if (null != threadConnectionTime){
                		if (threadConnectionTime.isAlive()){
                			threadConnectionTime.setStop(true);
                		}
                		threadConnectionTime.interrupt();
                		threadConnectionTime  = null;
                	}
                    // After a manual stop the settings row stays disabled here. ALL_CAN_CLICK from
                    // a timer thread enables it later.
                    if (!application.isManuallyStop()){
                        home_conn.setEnabled(true);

                    }
        	        isAddShow();
	                arrow    .setVisibility(View.VISIBLE);
	                sendBroadcast(new Intent(BroadcastMessage.GONE_CLIENT));
                    break;
                case MessageDefine.SEND_USER_PASSWORD:
        			// Needs myService to be bound; before onServiceConnected the field is null.
        			myService.sendUserAndPass();
                	break;
                //连接中
                case MessageDefine.CHANGE_CONNECTING_STATE:
                	// obj must be a String. "RECONNECTING" shows the unconnected text. Any other
                	// value shows the base connecting text, unless the animation is already on a
                	// dotted frame, which isConnecting() detects, so a running animation is not
                	// reset.
                	if (client_status.isShown()){
		            	if (((String) msg.obj).equals("RECONNECTING")){
		            		client_status.setText(R.string.unconnection);
		               	} else if (!isConnecting()){
		               		client_status.setText(getResources().getString(R.string.sate_connecting)+"   ");
		               	}
                	}
                	break;
                // 设置连接名称和地址
                case MessageDefine.SET_CONNECTIONG_NAME:
                	String[] line   = ((String)msg.obj).split("[:]");
                	String name     = line[0];
                	if (2 == line.length){
                        String ip       = line[1];
                		client_name .setText(name);
		                client_ip   .setText(ip);
                	}else{
                		client_name .setText(name);
                		client_ip   .setText("");
                	}
                	break;
                // 断开连接
                case MessageDefine.HIDE_STATE_BAR:
                	client_status .setText (getResources().getString(R.string.unconnection));
                	break;
                //连接失败
                case MessageDefine.SHOW_VPN_FATAL_ERROR:
                	// Stops the animation, queues ALL_CAN_NOT_CLICK and restarts the four-second
                	// ThreadCanClick. The queued disable runs after this case, so it comes after
                	// the setEnabled(true) calls below. The controls return when ThreadCanClick
                	// posts ALL_CAN_CLICK.
                	if (null != threadConnectionTime){
                		if (threadConnectionTime.isAlive()){
                			threadConnectionTime.setStop(true);
                		}
                		threadConnectionTime.interrupt();
                		threadConnectionTime  = null;
                	}
                	mHandler.obtainMessage(MessageDefine.ALL_CAN_NOT_CLICK).sendToTarget();
                	if (null  != threadCanClick){
                    	if (threadCanClick.isAlive()){
                    		threadCanClick.setRunning(false);
                    	}
                    	threadCanClick.interrupt();
                    	threadCanClick       = null;
                	}
                	threadCanClick           = new ThreadCanClick(mHandler);
                	threadCanClick           .start();
                    sendBroadcast(new Intent(BroadcastMessage.STOP));
                    // obj is the error text the toast shows.
                    String error             = (String)msg.obj;
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    client_status            .setText(getResources().getString(R.string.unconnection));
                    connect                  .setEnabled(true);
                    home_conn                .setEnabled(true);

                    break;
                 // 取消连接
                case MessageDefine.SET_STATE_CONNECTING:
                	// Needs a bound service. stopSelf ends the started service, and the status
                	// switches to connecting unless the dots are already cycling.
                	myService                .stopSelf();
                	if (!isConnecting()){
                		client_status .setText(getResources().getString(R.string.sate_connecting)+"   ");
                	}
                    break;
                // 取消服务，重新启动服务
                case MessageDefine.RESTART_VPN:
                	 // Tears down the current tunnel through stopVpnService, then starts again.
                	 // startOpenvpn reads isRestart to choose tempConnectionInfo over the stored
                	 // credentials.
                	 stopVpnService          ();
                     startOpenvpn            ();
                	break;
                    //连接成功
                case MessageDefine.SET_STATE_CONNECTED:
                    client_status            .setText(R.string.sate_connected);
                    sendBroadcast(new Intent (BroadcastMessage.SHOW_CLIENT));
                    break;
                //显示进度条
                case MessageDefine.SHOW_DOWNLOADING_PROGRESSBAR:
                	// Configures the single ProgressDialog created in init(). whetherToCancel
                	// reuses the same instance, so the cancel listener set here stays attached to
                	// it afterwards.
                	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                	progress.setMessage(getString(R.string.ca_downloading));
                	progress.setCancelable(true);
                	progress.setCanceledOnTouchOutside(false);
                	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
		                	// Cancelling the download spinner resets the page like a failed
		                	// download. It also sets clickedBackKey so FAILED_DOWNLOAD does not
		                	// add its own unreachable toast.
		                	cancel_connection.setVisibility(View.GONE);
		                	connect          .setVisibility(View.VISIBLE);
		                	cancel_connection.setEnabled(true);
		                	if (null != threadConnectionTime){
		                		if (threadConnectionTime    .isAlive()){
		                			threadConnectionTime.   setStop(true);
		                		}
		                		threadConnectionTime.interrupt();
		                		threadConnectionTime      = null;
		                	}
		                	client_status                 .setText(getResources().getString(R.string.unconnection));
		                	arrow                         .setVisibility(View.VISIBLE);
		                	home_conn                     .setEnabled(true);
		        	        isAddShow();
			                sendBroadcast(new Intent      (BroadcastMessage.GONE_CLIENT));
			                clickedBackKey                = true;
			                Toast.makeText(getApplicationContext(), R.string.download_failed  , Toast.LENGTH_LONG).show();
						}
					});

                	progress.show                           ();
                	break;
                // 下载证书结束
                case MessageDefine.SUCCESSFULLY_DOWNLOADED:
                	// A certificate file on disk means the download succeeded. On a restart the
                	// prompt is skipped and the VPN consent step starts at once. Otherwise the
                	// spinner closes and the user must confirm the certificate in
                	// wetherCheckCADialog.
                	if (IOUtil.isCAExist(HomeActivity.this)) {
                		if (application.isRestart()){
                			mHandler.obtainMessage(MessageDefine.START_CONNECT_VPN).sendToTarget();
                		} else {
                			progress             .dismiss();
                            Toast.makeText(getApplicationContext(), R.string.download_success, Toast.LENGTH_SHORT).show();
                			wetherCheckCADialog   ();
                		}
                	} else{
                        // The success message arrived but no certificate file exists, so the page
                        // returns to the idle layout.
                        Toast.makeText(getApplicationContext(), R.string.ca_not_found, Toast.LENGTH_SHORT).show();
                        cancel_connection.setVisibility(View.GONE);
        	        	connect          .setVisibility(View.VISIBLE);
                	    cancel_connection.setEnabled(true);
    	        	    if (null != threadConnectionTime){
                	    	if (threadConnectionTime.isAlive()){
                	    		threadConnectionTime.setStop(true);
                	    	}
                	    	threadConnectionTime .interrupt();
                	    	threadConnectionTime     = null;
                	    }
	                	arrow              .setVisibility(View.VISIBLE);
	                	home_conn.setEnabled(true);
    	        	    isAddShow();
    	        	     sendBroadcast(new Intent       (BroadcastMessage.GONE_CLIENT));
                	}
                    break;
                case MessageDefine.FAILED_DOWNLOAD:
                	// Deletes the certificate file, then returns the page to the idle layout, as
                	// for a missing certificate.
                	IOUtil.deleteCA                        (HomeActivity.this);
                    cancel_connection.setVisibility        (View.GONE);
                	connect.          setVisibility        (View.VISIBLE);
                	cancel_connection.setEnabled           (true);
                	if (null != threadConnectionTime){
                		if (threadConnectionTime.isAlive   ()){
                			threadConnectionTime.setStop   (true);
                		}
                		threadConnectionTime.   interrupt       ( );
                		threadConnectionTime = null     ;
                	}
                	arrow              .setVisibility       (View.VISIBLE);
                	home_conn.setEnabled(true);
                	isAddShow                              ();
                    sendBroadcast(new Intent               (BroadcastMessage.GONE_CLIENT));
                	// Shows the unreachable toast unless the user cancelled the spinner, then
                	// clears the flag for the next attempt.
                	if (!clickedBackKey){
                		Toast.makeText(getApplicationContext(), R.string.service_unreachable, Toast.LENGTH_SHORT).show();
                	}
                	clickedBackKey = false;
                	progress.dismiss();

                	break;
                case MessageDefine.CLOSE_DOWNLOAD_THREAD:
                    // setStop asks the download loop to end and interrupt wakes it from a sleep or
                    // wait. The field is cleared in either case, so the next startHttpDownLoad
                    // creates a new thread.
                    if (null != httpThread){
                    	if (httpThread.isAlive()){
                    		httpThread.        setStop(true);
                    		httpThread.interrupt();
                    	}
                    	httpThread     =         null;
                    }
                	progress                          .dismiss();
                    break;
                case MessageDefine.NO_CONNECTING_INFO_STATE:
                	// Used when no connection is stored. Both ways into connecting are disabled,
                	// and isAddShow broadcasts SHOW_ADD because the stored count is zero.
                	client_status      .setText       (getResources().getString(R.string.unconnection));
                    connect.setEnabled (false);
                    home_conn.setEnabled(false);
                    arrow    .setVisibility       (View.GONE);
                    isAddShow                               ();
                    break;
                case MessageDefine.USER_EXIST:
                	// The queued codes run after this case in this order: page reset, download
                	// stop, connect enable, all disabled, status reset, connect enable, then the
                	// ALL_CAN_NOT_CLICK that stopOpenvpn queues. The controls therefore stay
                	// disabled until ThreadCanClick or the timer in stopOpenvpn posts
                	// ALL_CAN_CLICK.
                	mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
                	mHandler.obtainMessage(MessageDefine.CLOSE_DOWNLOAD_THREAD).sendToTarget();
                	mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
                    // Shows the text stored under "message" in the default preferences, or an
                    // empty toast when that key is absent.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                	Toast.makeText(getApplicationContext()     , prefs.getString("message","")  ,Toast.LENGTH_LONG).show();
                    System.out   .println("error");
                    mHandler.obtainMessage(MessageDefine.ALL_CAN_NOT_CLICK).sendToTarget();
                    if (null  != threadCanClick){
                    	if (threadCanClick.isAlive()){
                    		threadCanClick.setRunning(false);
                    	}
                    	threadCanClick.interrupt();
                    	threadCanClick = null;
                    }
                    threadCanClick = new ThreadCanClick (mHandler);
                    threadCanClick                      .start();
                    mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
                    client_status                       .setText (getResources().getString(R.string.unconnection  ));
                    connect                             .setEnabled(true);
                    mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
                    stopOpenvpn                         ( );
                    connect                             .setEnabled(true);
                    if (!connect.isEnabled()) {
                    	connect .setEnabled(true);
                    }
                	break;
                // 开始连接
                case MessageDefine.START_CONNECT_VPN:
                	// prepare returns an intent when the user has not yet granted VPN consent to
                	// this app. That screen's result arrives in onActivityResult under
                	// ACTIVITY_RESULT_CODE.
                	Intent intent     = VpnService.prepare(HomeActivity.this);
	                if (intent != null) {
	                    try {
	                        startActivityForResult(intent, Constant.ACTIVITY_RESULT_CODE);
	                    } catch (ActivityNotFoundException e) {
	                        Log.e("HomeActivity", "ActivityNotFoundException", e);
	                    }
	                } else {
	                    // A null intent means consent is already granted, so the result path runs
	                    // directly as if the consent screen returned RESULT_OK.
	                    onActivityResult(Constant.ACTIVITY_RESULT_CODE, Activity.RESULT_OK, null);
	                }
                	break;
                // 取消通知栏
                case MessageDefine.CANCEL_NOTIFICATION:
        			// Id 1 is the id showNotification posts under.
        			manager      .cancel(1);
                	break;
                // 连接成功
                case MessageDefine.SHOW_CONNECTED_NOTIFICATION:
                	showNotification      (getString(R.string.sate_connected));
        			cancel_connection.setVisibility(View.GONE);
        			// State 0 means no cancel touch happened since the connect button was pressed,
        			// so the disconnect button is shown.
        			if (application.getState( ) == 0){
        				disconnect    .setVisibility(View.VISIBLE);
        				sendBroadcast (new Intent  (BroadcastMessage.GONE_CLIENT));
        			}
                	break;
                // 计时时间4秒之后能点击取消连接按钮
                case MessageDefine.UNLOCK_CONNECTION_BUTTON:
                	// Posted by ThreadCanTime four seconds after a download starts.
                	cancel_connection.setEnabled(true);
                	break;
                // 重新按钮可点击
                case MessageDefine.ENABLE_CONNECT:
                	// A manual stop keeps the connect button disabled until ALL_CAN_CLICK.
                	if (!application.isManuallyStop()){
                	    connect                 .setEnabled(true);
                	}
                	break;
                // 无法连接VPN 服务 停止服务
                case MessageDefine.RESTART_VPN_TIME_OUT:
                	// Posted by StopVpnThread when 45 seconds pass with no connection and no
                	// connect_error. It stops the tunnel and returns the buttons to idle.
                	Toast.makeText(HomeActivity.this, R.string.service_unreachable, Toast.LENGTH_LONG).show();
                	stopOpenvpn ( );
                	cancel_connection.setVisibility(View.GONE);
                	cancel_connection.setEnabled(true) ;
                	connect          .setVisibility(View.VISIBLE);
                	cancel_connection.setEnabled(true) ;
                	if (null  != threadConnectionTime      ){
                		if (threadConnectionTime. isAlive  ()){
                		    threadConnectionTime. setStop  (true);
                		}
                		threadConnectionTime.     interrupt( );
                		threadConnectionTime      = null;
                	}
                	connect.setEnabled           (true    );
                	sendBroadcast(new Intent     (BroadcastMessage.GONE_CLIENT));
                	break;
                // 退出后继续禁用按钮
                case MessageDefine.EXIT:
                	// No break follows, so after exit() execution continues into
                	// ALL_CAN_NOT_CLICK.
                	exit();
                case MessageDefine.ALL_CAN_NOT_CLICK:
                	arrow          .setEnabled(false);
                	connect        .setEnabled(false);
                	home_conn      .setEnabled(false);
                	break;
                case MessageDefine.ALL_CAN_CLICK:
                	arrow          .setEnabled(true);
                	connect        .setEnabled(true);
                	home_conn      .setEnabled(true);
                	// progress may be showing the cancelling spinner from whetherToCancel or the
                	// download spinner; either one closes here.
                	if (null != progress){
                	    progress   .dismiss();
                	}

                	break;
                // 连接中。
                case MessageDefine.EFFECT_CONNECTTING_1:
                	// ThreadConnectionTime posts EFFECT_CONNECTTING_0 to 3 once a second in a
                	// cycle. The padding keeps each frame three characters long: "   ", ".  ", "..
                	// ", "...".
                	client_status.setText(getResources().getString(R.string.sate_connecting)+".  ");
                	break;
                 // 连接中..
                case MessageDefine.EFFECT_CONNECTTING_2:
                	client_status.setText(getResources().getString(R.string.sate_connecting)+".. ");
                	break;
                 // 连接中...
                case MessageDefine.EFFECT_CONNECTTING_3:
                	client_status.setText(getResources().getString(R.string.sate_connecting)+"...");
                	break;
                   // 连接中
                case MessageDefine.EFFECT_CONNECTTING_0:
                	client_status.setText(getResources().getString(R.string.sate_connecting)+"   ");
                	break;
                case MessageDefine.CANCEL_CAN:
                    // Posted by the five-second thread that startOpenvpn starts.
                    cancel_connection    .setEnabled(true);
                    break;
                case MessageDefine.SEND_STATE_CONNECTING:
                	// Needs a bound service, as in SET_STATE_CONNECTING.
                	myService.stopSelf   ();
                	client_status        .setText(R.string.unconnection);
            		break;
               case MessageDefine.SET_STATE:
            	   // Posted by ThreadConnectionTime when its loop ends, so the final status
            	   // follows the connected flag.
            	   if (application  .    isConnected()){
            		   client_status.    setText(getResources().getString(R.string.sate_connected));
            	   }else{
            		   client_status.    setText(getResources().getString(R.string.unconnection));
            	   }
            	   break;
                default:
                	// Any code not handled above crashes the UI thread here.
                	throw new RuntimeException();
            }
    	}
    };

    /**
     * Gets the service instance through its binder and gives it mHandler, so the service can post
     * codes into the switch above.
     */
    private ServiceConnection connection = new ServiceConnection() {
        // OpenVPNService 意外断开连接时调用 。
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	myService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //OpenVPNService 成功连接
        	myService = ((com.neusoft.neusoftclient.service.VpnService.MyBinder) (service)).getService();
        	myService.setHandler(mHandler);

        }
    };

    /**
     * Registered in registReceiver and removed in exit(). It runs on the main thread, so it
     * changes views directly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

         @Override
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastMessage.START_VPN.equals(action)){
            	// The download starts only with an active, available network. Otherwise the page
            	// resets, and a live tunnel is stopped.
            	info   = connectivityManager.getActiveNetworkInfo();
                if( info != null && info.isAvailable()) {
                	mHandler.obtainMessage(MessageDefine.CONNECT_PAGE_STATE).sendToTarget();
                    connect                  .setEnabled(true);
        			home_conn.setEnabled(true);
                	// A normal connect reuses the stored credentials of client_cache, or goes
                	// straight to the certificate prompt if either value is empty. A restart
                	// reuses tempConnectionInfo from the last connect.
                	if (!application.isRestart()){
                	     ConnectionInfo con  = getUserAndPass();
                	     if ( !con.getUsername().equals("") && !con.getPassword().equals("")){
                	         try {
								// The R.string.url_user format receives the server IP and the
								// URL-encoded username and password, each wrapped in %22, the
								// percent-encoded double quote. UTF-8 is a required charset in
								// Java, and the catch only logs.
								startHttpDownLoad      (
								     getString         (
								    		      R.string  .url_user        ,
								       			  con       .getIp           (),
								       			  "%22"                      ,
										    	  URLEncoder.encode      (con.getUsername(),"utf-8"),
										    	  "%22"                      ,
										    	  "%22"                      ,
										    	  URLEncoder.encode      (con.getPassword(),"utf-8"),
										    	  "%22"),
										    	  mHandler);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

                	     }else {
                	    	  wetherCheckCADialog();
                		}
                	}else{
             		   try {
							startHttpDownLoad         (
							    		getString      (
							    				R.string.url_user,
				                        tempConnectionInfo.getIp(), "%22",
				                        URLEncoder.encode(tempConnectionInfo.getUsername(),"utf-8"),
				                        "%22","%22",
				                        URLEncoder.encode(tempConnectionInfo.getPassword(),"utf-8"),"%22"),mHandler);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
	                }

                }else {
                    mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
                    Toast.makeText                (getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                    mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
                    if (application.isConnected()) {
                        stopOpenvpn               ();
                    }
                }
             }else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                 // A lost network stops the tunnel unless the "isreconnect" preference is true. A
                 // network that comes back does nothing here.
                 boolean is_auto_reconnect         = prefs.getBoolean("isreconnect",false);
                 info    = connectivityManager     .getActiveNetworkInfo();
                 if (info == null  || !info.isAvailable() ) {
                	 if (!is_auto_reconnect){
                		 stopOpenvpn               ();
                		 return;
                		}
                    }
              } else if (BroadcastMessage.RESTART_VPN.equals(action)) {
            	  // Swallows the first restart broadcast after init(). Later ones reset the page,
            	  // ask this receiver to connect again through START_VPN, and re-enable connect.
            	  if (isFirst){
            		  isFirst           = false;
            	  }else{
            		  mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
            		  sendBroadcast     (new Intent(BroadcastMessage.START_VPN));
            		  mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
            	  }
              } else if (BroadcastMessage.STOP_VPN.equals(action)) {
            	 // The optional boolean "toast" extra shows the "toast_status" text.
            	 if (intent.getBooleanExtra("toast", false)) {
            		 Toast.makeText(getApplicationContext(), intent.getStringExtra("toast_status"), Toast.LENGTH_LONG).show();
            	 }
            	 disconnect   .setVisibility(View.GONE);
            	 cancel_connection.setVisibility(View.GONE);
            	 connect          .setVisibility(View.VISIBLE);
            	 cancel_connection.setEnabled   (true);
            	 if (null != threadConnectionTime){
            		if (threadConnectionTime    .isAlive()){
                		threadConnectionTime.   setStop(true)  ;
            		}
            		threadConnectionTime     .   interrupt( );
            		threadConnectionTime      = null          ;
            	 }
            		connect.setEnabled(true);
                 // A tunnel is stopped and its notification removed only when it is attached;
                 // otherwise only the buttons reset.
                 if (application.isAttached()) {
                	 mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
                	 stopOpenvpn                            ();
                	 manager.cancel                         (1);
                     mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
                }
             } else if (Intent.ACTION_SHUTDOWN.equals(action)){
            	 // Device shutdown resets the page the same way as STOP_VPN, without the toast.
            	 disconnect   .setVisibility                  (View.GONE);
            	 cancel_connection.setVisibility              (View.GONE);
            	 connect          .setVisibility              (View.VISIBLE);
            	 cancel_connection.setEnabled                 (true);
            	 if (null != threadConnectionTime){
            		if (threadConnectionTime.isAlive()){
                		threadConnectionTime.setStop         (true);

            		}
            		threadConnectionTime.interrupt           ();
            		threadConnectionTime = null;

            	 }
            	 connect.setEnabled                          (true);
                 if (application.isAttached()) {
                	 mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
                	 stopOpenvpn                            ();
                	 manager.cancel                         (1);
                     mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
                }
             } else if (BroadcastMessage.CONNECT_INFO_LIST_ITEM.equals(action)) {
              	// With at least one stored connection, the picked name becomes the selection, is
              	// saved under "clientname" and becomes client_cache. DELETE_CONNECTION_OVER is
              	// broadcast in both branches.
              	if (application.getDbTool().getAllInfo() != 0){
        			String clientname                 = intent.getStringExtra("name");
        			String ip                         = application.getDbTool(). getExactConn(clientname).getIp();
        			client_pref  . edit(). putString("clientname",clientname).commit();
        			client_cache                      = clientname;
        			client_name  . setText(clientname);
        			client_ip    . setText(ip);
        			connect      . setEnabled(true);
                    home_conn.setEnabled(true);
                    arrow.       setVisibility(View.VISIBLE);
                    isAddShow( );
        		}else {
                    client_name.setText(R.string.none);
                    client_ip  .setText(R.string.none);
                }
        		context        . sendBroadcast(new Intent(BroadcastMessage.DELETE_CONNECTION_OVER));
              }else if (BroadcastMessage.NO_CONNECTION_INFO.equals(action)){
            	  // The stored list is empty, so the saved selection is cleared and the connect
            	  // controls are locked.
            	  client_name.setText(R.string.none);
            	  client_ip  .setText(R.string.none);
            	  client_pref.edit().clear().commit();
            	  mHandler.obtainMessage(MessageDefine.NO_CONNECTING_INFO_STATE).sendToTarget();
              }
          }
       };
    /**
     * beforeTextChanged records the old length and the edit start. When the text grows, the
     * character at that start is tested. Typing '#' after "ab" gives old length 2, start 2 and new
     * length 3; charAt(2) is '#', so it is deleted and a toast shown. The delete calls the watcher
     * again, but the text then shrinks, so nothing more is checked.
     */
    private TextWatcher usernameTextWatcher = new TextWatcher() {
        int num                   = 0;
        int tempLength            = 0;

        @Override
        public void afterTextChanged(Editable s) {
    		if (s.length() > tempLength){
                 if (s.charAt(num) == '\''|| s.charAt(num) == ',' ||
                	 s.charAt(num) == '"'|| s.charAt(num) == '?' ||
                	 s.charAt(num) == '<'|| s.charAt(num) == ' ' ||
                	 s.charAt(num) == '>'|| s.charAt(num) == '&' ||
                	 s.charAt(num) == '#'|| s.charAt(num) == '\\'||
                	 s.charAt(num) == '*') {
                	 s.delete(num, num + 1);
                	 Toast.makeText(getApplicationContext(),
                             R.string.invalid_character, Toast.LENGTH_SHORT).show();
                }
    		}
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
             tempLength = s.length();
             num = start;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Shared by the three buttons of the certificate prompt. Each branch clears cancelCa so
     * onRestart stops rebuilding the prompt.
     */
    private DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whitch) {
            switch (whitch) {
            // 取消
            case AlertDialog.BUTTON_POSITIVE:
            	    // Cancel returns the page to idle and re-enables connect.
            	    mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
            	    mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
            	    mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
                    dialog.dismiss();
                    cancelCa                  = false;

                    break;
            // 继续
            case AlertDialog.BUTTON_NEGATIVE:
                // Continue goes on to the VPN consent step.
                mHandler.obtainMessage(MessageDefine.START_CONNECT_VPN).sendToTarget();
                cancelCa                    = false;
                break;
            // 证书详细信息
            case AlertDialog.BUTTON_NEUTRAL:
                // Reads the stored certificate, adds the IP of the connection whose name is on
                // screen, and opens CertificateInfoActivity. onActivityResult then continues or
                // resets according to its result.
                CertificateContent certificateInfo = IOUtil.getCertificateInfo(HomeActivity.this);
                ConnectionInfo connection =  application.getDbTool().getExactConn(client_name.getText().toString());
                certificateInfo.setIp (connection.getIp());
                Intent certificateInfoIntent               = new Intent(HomeActivity.this, CertificateInfoActivity.class);
                certificateInfoIntent.putExtra("certificateInfo", certificateInfo);
                startActivityForResult(certificateInfoIntent, Constant.ACTIVITY_CA_RESULT_CODE);
                cancelCa                                   = false;
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run first because the later steps read the views and fields it assigns.
        // checkClientName picks the selection that autoLinkThreader may then connect.
        super.       onCreate(savedInstanceState);
        setContentView(R.layout.home2);
        init        ( );
        checkClientName   ();
        registReceiver   ();
        autoLinkThreader  ();
        ConnectionInfoDAOImpl daoImp = application.getDbTool();
         // With no stored connections the connect button starts disabled.
         if (daoImp.getAllInfo() == 0) {
        	 connect.setEnabled(false);
         }
        connect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The count is checked again at click time because connections can be deleted
                // after onCreate.
                ConnectionInfoDAOImpl daoImp = application .getDbTool();
                if (daoImp.getAllInfo() == 0) {
                	connect.setEnabled(false);
                } else {
                	// State 0 marks an active attempt. The cancel touch sets 1, and
                	// showNotification and SHOW_CONNECTED_NOTIFICATION act only in state 0.
                	application  .setState(0);
                	application  .setRestart(false);
                	// Stops the watchdog from an earlier attempt so it cannot post
                	// RESTART_VPN_TIME_OUT into this one.
                	if (null  != stopVpnThread){
                     	if (stopVpnThread.isAlive()){
                     		stopVpnThread.setStop(true);
                     		stopVpnThread.interrupt();
                     	}
                     	stopVpnThread = null;
                     }
                	// Clearing the manual stop lets DISCONNECT_PAGE_STATE and ENABLE_CONNECT
                	// enable the controls again.
                	application  .setManuallyStop(false);
                	mHandler.obtainMessage(MessageDefine.CONNECT_PAGE_STATE).sendToTarget();
                	ConnectionInfo conn = getUserAndPass();
                	// Copies the stored values field by field, so a later restart reads this
                	// attempt's data.
                	tempConnectionInfo = new ConnectionInfo();
                	tempConnectionInfo.setIp(conn.getIp());
                	tempConnectionInfo.setName(conn.getName());
                	tempConnectionInfo.setPassword(conn.getPassword());
                	tempConnectionInfo.setUsername(conn.getUsername());
                	// Both credentials stored means the download starts at once; otherwise the
                	// user is asked for them.
                	if (!conn.getUsername().equals("") && !conn.getPassword().equals("")){
                		try {
							startHttpDownLoad (
								  getString(
								  R.string.url_user,
								  conn .getIp (),
								  "%22",
								  URLEncoder.encode(conn.getUsername(),"utf-8"),
								  "%22",
								  "%22",
								  URLEncoder.encode(conn.getPassword(),"utf-8"),
								  "%22"),
								  mHandler);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
                	}else{
                		showAlertDialog(conn);
                	}
                }
            }

        });
        // onTouch fires for every event of a gesture. The state check lets only the first act,
        // until the next connect sets state 0. Returning false leaves the event to the button.
        cancel_connection.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    if (1
				         != application .getState()){
	                application . setState  (1);
	                cancel_connection.setEnabled(false);
	                // Shows the cancelling spinner at once; the teardown waits one second in the
	                // delayed runnable below.
	                whetherToCancel();
	                if (null != stopVpnThread){
	                	if (stopVpnThread.isAlive()){
	                		stopVpnThread.setStop(true);
	                	}
	                	stopVpnThread.interrupt();
	                	stopVpnThread = null;
	                }
	                // Runs one second later on the UI thread and disables everything, stops the
	                // timers, marks a manual stop, drops the notification and any open prompt,
	                // then queues the page reset.
	                mHandler    .postDelayed(new Runnable() {
					@Override
					public void run() {
						mHandler.obtainMessage(MessageDefine.ALL_CAN_NOT_CLICK).sendToTarget();
						if (null !=stopVpnThread){
							if (stopVpnThread.isAlive()){
								stopVpnThread.setStop(true);
								stopVpnThread.interrupt();
							}
							stopVpnThread        = null;

						}
						if (null != threadConnectionTime){
							if (threadConnectionTime.isAlive()){
								threadConnectionTime.setStop(true);
								threadConnectionTime.interrupt();
							}
							threadConnectionTime = null;
						}
						application.setManuallyStop(true);
						manager .cancel(1);
						connect .setEnabled(false);
						if (null != caDialog){
							caDialog.cancel();
							caDialog = null;
						}
						if (null != userInfoDialog){
							userInfoDialog.hide();
							userInfoDialog = null;
						}
						if (null != threadConnectionTime){
		                	if (threadConnectionTime.isAlive()){
		                		threadConnectionTime.setStop(true);
		                		threadConnectionTime.interrupt();
		                	}
		                	threadConnectionTime       = null;
		                }
						connect         .setEnabled(false);
						application     .setRestart(false);
						application     .setManuallyStop(true);
						mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
						// post puts the stop behind the already queued DISCONNECT_PAGE_STATE, so
						// the page resets before the tunnel is torn down.
						mHandler        .post(new Runnable() {
							@Override
							public void run() {
								 stopOpenvpn();
								 IOUtil.saveLogFile(HomeActivity.this,1001);
							}
						});
						// After three seconds it posts ALL_CAN_CLICK, which re-enables the
						// controls and closes the cancelling spinner.
						threadCanncelConnection = new ThreadCancelConnection (mHandler);
						threadCanncelConnection .start();
					}
                },1000);
            }
             return false;
			}

        });
        disconnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
        		// Same teardown as the cancel touch, run at once, with no spinner and no change to
        		// the state value.
        		if (null!=threadConnectionTime){
        			if(threadConnectionTime.isAlive()){
        				threadConnectionTime.setStop(true);
        				threadConnectionTime.interrupt();
        			}
        			threadConnectionTime    = null;
        		}
        		connect.    setEnabled(false);
        		application.setRestart(false);
        		application.setManuallyStop(true);
            	mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
            	mHandler   .post(new Runnable() {
					@Override
					public void run() {
						stopOpenvpn( );
						IOUtil      .saveLogFile(HomeActivity.this,1001);
					}
            	});
            }

        });
        home_conn.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
            	// Opens the connection list for choosing or editing the selection.
            	jump2ConnSetting();
            }
        });
        /**
         * 项目专门的异常处理
         */
        final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed as the default for every thread of the process. It keeps the earlier default,
        // so after the report is written the crash still proceeds through it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        	@Override
        	public void uncaughtException(Thread thread, Throwable ex) {
        		//将异常信息记录在文件中
        		StringWriter sw  = new StringWriter();
        		PrintWriter pw   = new PrintWriter(sw);
        		ex.printStackTrace(pw);
        		StringBuilder sb = new StringBuilder();
        		sb .append      ("Version code is ");
        		// The report starts with the SDK level, the model and board/product, followed by
        		// the stack trace.
        		sb .append      (Build.VERSION.SDK_INT+"\n").append("Model is ")                                                .append(Build .MODEL+"\n").append(Build.BOARD+"/").append(Build.PRODUCT+"\n");
        		sb .append      (sw.toString());
        		// A fixed path in the app's own cache directory. FileOutputStream without append
        		// truncates, so the file holds only the latest crash.
        		File f = new File("/data/data/com.neusoft.neusoftclient/cache/unexpected_error_for_neusoftClient.log");
        		if (!f.exists()){
        			try {
                        f.createNewFile ();
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
        		}
        		try {
        			OutputStream outStream =     new FileOutputStream(f);
        			byte[] buffer          =     sb.toString().getBytes();
        			try {
        				outStream.write(buffer);
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
        			outStream.close();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		// The phone's own handler ends the process.
        		if (systemHandler != null) {
        			// Passing the same thread and throwable on keeps normal crash handling after
        			// the log is saved.
        			systemHandler.uncaughtException(thread, ex);
        		}
        	}
        });
    }

    private void whetherToCancel(){
    	// Reuses the shared progress dialog as a cancelling spinner. ALL_CAN_CLICK, posted later
    	// by ThreadCancelConnection or stopOpenvpn's timer, dismisses it.
    	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progress.setMessage      (getString(R.string.connection_cannel));
    	progress.setCancelable   (true);
    	progress.setCanceledOnTouchOutside(false);
    	progress.show            ();
    }
    // 展示用户名和密码输入框的对话框
	private void showAlertDialog (ConnectionInfo conn){

	// Builds the credential prompt, prefilled from conn. Focus goes to the password field unless
	// the username is blank, in which case the username field takes it.
	View                 view           = getLayoutInflater().inflate(R.layout.user_passwd_dialog, null);
	final EditText       dialog_user         = (EditText) view.findViewById(R.id.dialog_username);    // 输入用户名

	// Filters forbidden characters out of the username as they are typed.
	dialog_user.         addTextChangedListener(usernameTextWatcher);
	final EditText dialog_pass = (EditText) view.findViewById(R.id.dialog_password);      // 输入密码
	  dialog_pass.requestFocus();
	if (!conn.getUsername().equals("")) {
	         dialog_user.setText(conn.getUsername());
	      } else {
	          dialog_user.requestFocus();
	      }
	      if (!conn.getPassword().equals("")) {
	          dialog_pass.setText(conn.getPassword());
	      }
         AlertDialog.Builder usernameAndPasswordDialog = new AlertDialog.Builder(this);
         usernameAndPasswordDialog.                  setCancelable(false);
         usernameAndPasswordDialog.                  setTitle     (R.string.dialog_check_userpass);
         usernameAndPasswordDialog.                  setView      (view);
         // The positive button carries the cancel label: it resets the page, lets the dialog
         // close, and hides the keyboard.
         usernameAndPasswordDialog.                  setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface mDialog, int arg1) {
                 mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
                 mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
                 mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
                 cancel_connection      .setEnabled(true);
                 isDialogEnabled        (mDialog,true);
                 mKeyBorad              .hideSoftInputFromWindow(dialog_pass.getWindowToken(),0);
             }
         });
         // The negative button carries the ok label and checks both fields before any download.
         usernameAndPasswordDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
         	@Override
             public void onClick(DialogInterface mDialog, int arg1) {
         		if (dialog_user.getText().toString().equals("")) {
                     Toast.makeText(getApplicationContext(), R.string.get_username, Toast.LENGTH_SHORT).show();
                     // Passing false keeps the dialog on screen so the user can fill in the
                     // missing field.
                     isDialogEnabled    (mDialog,false);
                 } else if (dialog_pass.getText().toString().equals("")) {
                     Toast.makeText(getApplicationContext(), R.string.get_password, Toast.LENGTH_SHORT).show();
                     isDialogEnabled    (mDialog,false);
                 } else if (!dialog_user.getText().toString().equals("") && !dialog_pass.getText().toString().equals("")) {
                 		// dialogConn keeps only the typed credentials for startOpenvpn.
                 		// tempConnectionInfo joins them with the stored IP and name for a restart.
                 		ConnectionInfo conn    = getUserAndPass();
                 		dialogConn             = new ConnectionInfo();
                 		dialogConn             . setUsername(dialog_user.getText().toString());
                 		dialogConn             . setPassword(dialog_pass.getText().toString());
                 		tempConnectionInfo     = new ConnectionInfo();
                 		tempConnectionInfo     . setIp(conn.getIp());
                 		tempConnectionInfo     . setName(conn.getName());
                 		tempConnectionInfo     . setUsername(dialog_user.getText().toString());
                 		tempConnectionInfo     . setPassword(dialog_pass.getText().toString());
                 		// The fields are cleared before the download, so a reopened prompt starts
                 		// empty unless the stored values refill it.
                 		dialog_user            . setText("");
                 		dialog_pass            . setText("");
	                	try {
							startHttpDownLoad              (
							    		getString          (
							    				R.string.  url_user, conn.getIp(),
							    				"%22",URLEncoder.encode(dialogConn.getUsername(),"utf-8"),
							    				"%22", "%22",URLEncoder.encode(dialogConn.getPassword(),"utf-8"),"%22"),
							    				mHandler);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
	                	mKeyBorad              . hideSoftInputFromWindow(dialog_pass.getWindowToken(), 0);
	                	isDialogEnabled        ( mDialog, true);
                	} else {
                    Toast.makeText(getApplicationContext(), R.string.getfullinfo, Toast.LENGTH_SHORT).show();
                    isDialogEnabled            (mDialog, false);
                }
             }
         });
         userInfoDialog                      = usernameAndPasswordDialog  .create();
         userInfoDialog                      .show();
    }

	/**
	 * Writes Dialog's private mShowing flag through reflection. A button's automatic dismiss
	 * checks that flag, so false leaves the dialog open and true lets it close. Reflection
	 * failures are only logged.
	 */
	private void isDialogEnabled(DialogInterface dialog, boolean isEnabled){
	      try {
	            Field field = dialog.getClass().getSuperclass()  .getDeclaredField("mShowing");
	            field     .setAccessible(true);
	            field.set(dialog, isEnabled);
	        } catch (Exception e) {
	            Log.e("HomeActivity","isDialogEnabled",e);
	        }
	}

    private void showNotification(String content){
        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all, and tapping it
        // opens TabsActivity. It is posted under id 1, which every cancel call here uses.
        Notification notification = new Notification   (R.drawable.notification, getString(R.string.time_connected), System.currentTimeMillis());
        notification              .flags               = Notification.FLAG_NO_CLEAR;
        notification.setLatestEventInfo(this, getString(R.string.notify_title), getString(R.string.notify_content)+" "+content,
                PendingIntent.getActivity(this, 0, new Intent(this, TabsActivity.class), 0));
        if (application  .        getState() == 0){
        	manager      .        notify      (1,notification);
        }
    }
    /**
     * Looks up the connection by client_cache, so that field must already name a stored entry.
     */
    private ConnectionInfo getUserAndPass(){
     return application.getDbTool().getExactConn(client_cache);
    }
    // 检查已保存的连接名称是否合法
    private void checkClientName(){
    	// "None" is the default when no selection is saved.
    	String  name  = client_pref.getString("clientname", "None");
        ConnectionInfoDAOImpl dao            = application .getDbTool();
        ConnectionInfo connectionInfo        = dao         .getExactConn(name);
        String ip =connectionInfo.getIp()                                         ;
        String message                       = name+":"+ip                        ;
        // With no stored connections the saved selection is cleared and the add prompt is
        // requested.
        if (application.getDbTool().getAllInfo()==0){
        	client_pref.edit().clear().commit();
            Intent show = new Intent();
            show.setAction(BroadcastMessage.SHOW_ADD);
            sendBroadcast(show);
        } else {
            // The saved name still exists, so it becomes the shown selection and client_cache.
            if   (application.getDbTool().isNameExist(name) != 0){
                mHandler.obtainMessage(MessageDefine.SET_CONNECTIONG_NAME,message).sendToTarget();
                home_conn.       setEnabled(true);
                connect          .setEnabled(true);
                arrow            .setVisibility(View.VISIBLE);
                client_name      .setText(name);
                client_ip        .setText(ip);
                if (name == null){
                    client_ip    .setText("");
                }
                client_cache = name;
            }else {
            	// The saved name is gone, so the first stored connection is selected, saved under
            	// "clientname" and shown instead.
            	String setFirstExistName = application.getDbTool().getConn().get(0).getName();
                ConnectionInfoDAOImpl temp_dao       = application.getDbTool();
                ConnectionInfo temp_connectionInfo   = temp_dao.getExactConn(setFirstExistName);
                String temp_ip                       = temp_connectionInfo.getIp();
                String temp_message                  = setFirstExistName+":"+temp_ip;
                client_pref           .edit().putString("clientname",setFirstExistName).commit();
                mHandler.obtainMessage(MessageDefine.SET_CONNECTIONG_NAME,temp_message).sendToTarget();
                home_conn.setEnabled  (true);
                connect.setEnabled    (true);
                arrow.setVisibility   (View.VISIBLE);
                client_name.setText   (setFirstExistName);
                client_ip  .setText   (temp_ip);
                if (setFirstExistName == null){
                    client_ip.setText("");
                }
                client_cache = setFirstExistName;
            }
            Intent hide_add = new Intent();
            hide_add.setAction(BroadcastMessage.HIDE_ADD);
            sendBroadcast(hide_add);
        }
    }

	private void registReceiver(){
        // Includes the platform connectivity and shutdown actions, so the receiver reacts to
        // network loss and device power-off as well as the app's own broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastMessage.START_VPN);
        filter.addAction(BroadcastMessage.RESTART_VPN);
   		filter.addAction(BroadcastMessage.STOP_VPN);
    	filter.addAction(BroadcastMessage.CONNECT_INFO_LIST_ITEM);
    	filter.addAction(BroadcastMessage.NO_CONNECTION_INFO);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver                 (mReceiver, filter);
    }
    private void jump2ConnSetting(){
        Intent jump = new Intent         (this,ConnectionInfoActivity.class);
    	       // The "home" extra tells the list screen it was opened from here.
    	       jump.putExtra("home",true);
        startActivity                    (jump);
    }

	private void init(){
		isFirst        = true;
		// Deletes any certificate before a download can run, so one left over from an earlier run
		// does not count as present.
		IOUtil.deleteCA(this);
		application    = (GlobalApp) getApplication();
        client_name    = (TextView)  findViewById(R.id.client_name);
        client_ip      = (TextView)  findViewById(R.id.client_ip  );
        client_status  = (TextView)  findViewById(R.id.client_status);
        connect        = (ImageButton) findViewById(R.id.connect   );
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        disconnect     = (ImageButton) findViewById(R.id.disconnect);
        home_conn      = (RelativeLayout) findViewById(R.id.home_conn);
        arrow          = (ImageView) findViewById  (R.id.arrow);
        cancel_connection = (ImageButton) findViewById(R.id.cancel_connection);
        progress       = new ProgressDialog(this);
        Intent intent  = new Intent(HomeActivity.this,com.neusoft.neusoftclient.service.VpnService.class);
        // Binds through the application context, the same context exit() unbinds with; unbinding
        // must use the context that bound.
        getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        prefs          = getSharedPreferences           ("config"         ,Activity.MODE_PRIVATE);
        client_pref    = getSharedPreferences           ("client_name"    ,Activity.MODE_PRIVATE);
        manager        = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mKeyBorad      = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
        // Gives GlobalApp this handler, and clears the restart flag so the first connect is a
        // normal one.
        application    . setAllHandler(mHandler);
        application    . setRestart(false);
	}
	private void autoLinkThreader(){
		// Without a saved selection the page is locked through NO_CONNECTING_INFO_STATE.
		if (client_pref.contains("clientname")) {
	          // With the "islaunch" preference set, the saved connection starts at once, as it
	          // would from the connect button.
	          if (prefs.getBoolean("islaunch", false)) {
	              mHandler.obtainMessage(MessageDefine.CONNECT_PAGE_STATE).sendToTarget();
	              connect.setVisibility(View.GONE);
	              cancel_connection.setVisibility(View.VISIBLE);
	              ConnectionInfo conn = getUserAndPass();
                  if (!conn.getUsername().equals("") && !conn.getPassword().equals("")) {
                	  try {
                		    startHttpDownLoad(
						       getString(R.string.url_user,
						   	   conn .getIp(),
						   	   "%22",
						   	   URLEncoder.encode(conn.getUsername(),"utf-8"),
						   	   "%22",
						   	   "%22", URLEncoder.encode(conn.getPassword(),"utf-8"),
						   	   "%22"),
                			   mHandler);
                	  } catch (UnsupportedEncodingException e) {
                		e.printStackTrace();
                	  }
                  } else {
                	  showAlertDialog(conn);
                  }
              } else {
                  mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
                  home_conn.setEnabled(true);
                  connect.setEnabled(true);
                  ConnectionInfoDAOImpl dao = application    .getDbTool();
                  // "None" is the default for a missing "clientname". In that case it becomes
                  // client_cache and no lookup or name message is sent.
                  if ("None".equals(client_pref.getString(
                	 "clientname", "None"))) {
                	  client_cache = client_pref.getString(
                		"clientname", "None");
                  } else {
                ConnectionInfo connectionInfo = dao .getExactConn(client_pref.getString("clientname","None"));
                String           ip = connectionInfo.getIp();
                mHandler.obtainMessage(MessageDefine.SET_CONNECTIONG_NAME,
                         client_pref.getString   ("clientname","None") + ":"+ip).sendToTarget();
              client_name .setText   (client_pref  .getString("clientname", "None"));
              client_ip   .setText   (ip);
              if ("None".equals(client_pref.getString("clientname", "None"))) {
                  client_ip.setText("");
              }
              client_cache = client_pref  .getString("clientname", "None");
             }
         }
     } else {
       mHandler.obtainMessage(MessageDefine.NO_CONNECTING_INFO_STATE).sendToTarget();
     }
	}
	private void startHttpDownLoad(String urlstr, Handler handler) {
		// Checks the network first. With no available network the page resets and connect is
		// enabled again without starting any thread.
		info = connectivityManager.getActiveNetworkInfo();
	    if( info != null && info.isAvailable()) {
	    	if (null  != threadConnectionTime){
	    		if (threadConnectionTime.isAlive()){
	    			threadConnectionTime.  setStop(true);
	    			threadConnectionTime.  interrupt();
	    		}
	    		threadConnectionTime =    null;
	    	}
	   	   // Restarts the dots animation. The current status text is passed as content.
	   	   threadConnectionTime      =    new ThreadConnectionTime();
		   threadConnectionTime.     setContent(client_status.getText().toString());
           threadConnectionTime.     start();
	       if (null != threadCanTime){
	    	  if (threadCanTime.isAlive()){
	    		 threadCanTime.     setStop(true);
	    		 threadCanTime.     interrupt();
	    	  }
	    	  threadCanTime          = null;
	       }
	       // Restarts the timer that posts UNLOCK_CONNECTION_BUTTON after four seconds.
	       threadCanTime             = new ThreadCanTime();
           threadCanTime             . start();
	       // Every call site passes mHandler, so codes the download thread posts land in the
	       // switch above.
	       httpThread                = new HttpDownLoaderThread     (handler, urlstr, this,
               									                    application,prefs);
           httpThread. setStop(false);
           httpThread. start();
	    } else {
	           mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
	           Toast.makeText         (getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
	           mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
	    }
	}

	private void wetherCheckCADialog(){
		// The prompt cannot be dismissed with back. Positive is cancel, neutral is detail and
		// negative is continue. caDialog is kept so onRestart and the cancel touch can reach it.
		AlertDialog.Builder caTempDialog = new AlertDialog.Builder(this);
	    caTempDialog.setCancelable  (false);
	    caTempDialog.setMessage     (R.string.certificate_check_msg);
	    caTempDialog.setPositiveButton(R.string.cancel, dialogOnClickListener);
	    caTempDialog.setNeutralButton(R.string.detail, dialogOnClickListener);
	    caTempDialog.setNegativeButton(R.string.go_on, dialogOnClickListener);
	    caDialog = caTempDialog.create();
	    caDialog.show();
	    cancelCa = true;

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Result of the VPN consent screen, or of the direct call from START_CONNECT_VPN. OK
	    // starts the tunnel, and a refusal returns the page to idle.
	    if (requestCode == Constant.ACTIVITY_RESULT_CODE) {
	        if (resultCode == RESULT_OK) {
	            startOpenvpn();
	        } else if (resultCode == RESULT_CANCELED) {
                mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
                mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
                mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
	        }
	    }
	    // Result of CertificateInfoActivity: OK continues to the consent step, and cancel resets
	    // the page.
	    if (Constant.ACTIVITY_CA_RESULT_CODE == requestCode) {
	        if (resultCode == RESULT_CANCELED) {
                mHandler.obtainMessage(MessageDefine.DISCONNECT_PAGE_STATE).sendToTarget();
                mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
                mHandler.obtainMessage(MessageDefine.ENABLE_CONNECT).sendToTarget();
	        } else if (RESULT_OK == resultCode) {
	            mHandler.obtainMessage(MessageDefine.START_CONNECT_VPN).sendToTarget();
	        }
	    }
	}

	private void startOpenvpn(){
		// Clears connect_error so StopVpnThread's timeout check starts fresh for this attempt.
		application.connect_error = false;
	    connect                   .setVisibility(View.GONE);
	    cancel_connection         .setVisibility(View.VISIBLE);
	    // Loops without sleeping until the tunnel connects or five whole seconds pass, then posts
	    // CANCEL_CAN. Starting at second 100, it posts at second 105.
	    new Thread        ( ){
	    	private long  startTime;
	    	private  Handler              handler   = mHandler;
	    	private  boolean               stop     = false;
			@Override
			public void run() {
			    startTime = System.currentTimeMillis() / 1000;
			    while(!stop && !application.isConnected()){
			    	long longtime = System.currentTimeMillis() / 1000 ;
			    	if   (longtime - startTime == 5){
                        handler.obtainMessage(MessageDefine.CANCEL_CAN).sendToTarget();
                        stop = true;
			    	}
			    }
			}
		}.start();
	    if (!isConnecting()){
	        client_status.setText(getResources().getString(R.string.sate_connecting)+"   ");
	    }
	    // A normal start uses the stored credentials if both are present, otherwise those typed
	    // into the dialog. A restart uses tempConnectionInfo and clears the flag.
	    if (!application   .isRestart ()) {
	    	ConnectionInfo conn   = getUserAndPass();
	        if (!conn.getUsername().equals("") && !conn.getPassword().equals("")) {
	        	myService.setConn (getUserAndPass());
	        } else {
	            myService.setConn (dialogConn);
	        }
	    }else if (application.isRestart()){
	    	   myService.setConn (tempConnectionInfo);
	    	   application. setRestart(false);
	    }
	    // The service gets its config name before startService starts it.
	    myService                 . setConfigName();
	    Intent intent             = new Intent(this, com.neusoft.neusoftclient.service.VpnService.class);
	    startService              (intent);
	    // Starts the 45-second watchdog; the connect button and the cancel touch stop it.
	    stopVpnThread             = new StopVpnThread();
	    stopVpnThread.            start();
	}
	private void stopOpenvpn(){
		// Locks the controls, then chooses the unlock delay: three seconds when isConnectionedStop
		// was set, which also clears it, otherwise four.
		mHandler.obtainMessage(MessageDefine.ALL_CAN_NOT_CLICK).sendToTarget();
		if (application.isConnectionedStop){
			application.setConnectionedStop(false);
			new Thread(){
					private long startTime;
					private boolean stop    = false;
					private Handler handler = mHandler;
				@Override
				public void run() {
 					  startTime = System.currentTimeMillis() / 1000;
  					  while (!stop){
						long longtime = System.currentTimeMillis() / 1000;
 						if      (longtime - startTime == 3){
 							handler.obtainMessage(MessageDefine.ALL_CAN_CLICK).sendToTarget();
 							stop  =  true;
						}
					  }
 				}
			}.start();
		}else {
			new Thread(){
				private long startTime;
				private boolean stop    = false;
				private Handler handler = mHandler;
				@Override
				public void run() {
		  		     startTime = System.currentTimeMillis() / 1000;
		 		     while (!stop){
		 			    long longtime = System.currentTimeMillis() / 1000;
				  	    if      (longtime - startTime == 4){
				  		    handler.obtainMessage(MessageDefine.ALL_CAN_CLICK).sendToTarget();
				  		    stop = true;
		 			    }
		 		      }
				  }
		      }.start();
		}
		  // Disconnects and detaches before stopping the service. Only when connected is the
		  // notification removed and the flag cleared. The certificate is deleted last.
		  stopVpnService                ();
		  Intent intent                 = new Intent(this, com.neusoft.neusoftclient.service.VpnService.class);
		  stopService                   (intent);
		  mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
		  if (application.isConnected()){
		      mHandler.obtainMessage(MessageDefine.CANCEL_NOTIFICATION).sendToTarget();
		    application.setConnected     (false);
		   }
		 IOUtil.deleteCA                (this);
	}

	private void        stopVpnService() {
		// Only an attached tunnel is disconnected. The attached flag is cleared and CLEAR_STATUS
		// broadcast so other screens reset.
		if (application.isAttached()) {
            myService  .disconnectVPN        		();
            application.setAttached                 (false);
            sendBroadcast                           (new Intent (BroadcastMessage.CLEAR_STATUS));
        }
	}
	@Override
	protected void onResume() {
    	super  .onResume();
    	// Refreshes the add prompt on every return, since connections may have changed in another
    	// screen.
    	isAddShow();
	}
     private void isAddShow(){
    	// Broadcasts SHOW_ADD when no connection is stored, otherwise HIDE_ADD.
    	if (application.getDbTool().getAllInfo()==0){
            Intent show = new Intent();
            show  .setAction(BroadcastMessage.SHOW_ADD);
            sendBroadcast(show);
        }else{
            Intent hide_add = new Intent();
            hide_add  .setAction(BroadcastMessage.HIDE_ADD);
            sendBroadcast(hide_add);
    	}
    }
	 // 退出确认
    @Override
	public boolean onKeyDown (int keyCode, KeyEvent event){
       // Handles only the first back event of a press and returns true, so the activity stays
       // until the user confirms. The negative button carries the yes label.
       if ((keyCode==KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
       	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
       	        builder .setMessage          (R.string.finish_msg);
       	        builder .setNegativeButton   (R.string.yes, new DialogInterface.OnClickListener() {
       	        	@Override
       	            public void onClick      (DialogInterface dialog, int which) {
       	        		manager.cancel       (1);
				        exit                 ( );
   		        	    dialog   .dismiss    ( );
   		   		        cancelCa              = false;
                        finish               ( );
                        // After exit() and finish(), killing the process ends the running timers
                        // and the bound service connection with it.
                        android.os.Process.killProcess(android.os.Process.myPid());
       	         }
       	        });
       	        builder .setPositiveButton   (R.string.no, new DialogInterface.OnClickListener() {
       	            @Override
       	            public void onClick      (DialogInterface dialog, int which) {
       	                dialog   .dismiss    ( );
   		   	            cancelCa             = false;
       	             }
       	        });
       	        builder . show();
       	        return true;
        }
       return super.onKeyDown(keyCode, event);
    }

    private void exit(){
    	// Marks the session logged out in the "is_login" preferences.
    	SharedPreferences prefLogin = getSharedPreferences("is_login", Activity.MODE_PRIVATE);
    	prefLogin.edit().            putBoolean("login", false).commit();
		// Stops the tunnel and the service only if attached, then stops any running download.
		if (application .            isAttached()){
			stopVpnService           ( );
		    Intent intent            = new Intent(this, com.neusoft.neusoftclient.service.VpnService.class);
	        stopService              (intent);                                         // 停止服务
	        mHandler.obtainMessage(MessageDefine.HIDE_STATE_BAR).sendToTarget();
		}
        if (httpThread  != null) {
        	if (httpThread.isAlive()){
	            httpThread  .setStop      (true);
	            httpThread  .interrupt    ();
        	}
            httpThread     = null;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so exit() must run only once per registReceiver.
        getApplicationContext().unbindService(connection);
        unregisterReceiver               (mReceiver);
        IOUtil. deleteSDCardLogFile        ();
	}

	private boolean isConnecting(){

		// True only on the three dotted frames. The bare "   " frame returns false, so callers may
		// overwrite it without breaking a running cycle.
		String status_1            = getResources().getString(R.string.sate_connecting)+".  ";
		String status_2            = getResources().getString(R.string.sate_connecting)+".. ";
		String status_3            = getResources().getString(R.string.sate_connecting)+"...";
		return                     status_1.equals(client_status.getText().toString()) ||
				                   status_2.equals(client_status.getText().toString()) ||
				                   status_3.equals(client_status.getText().toString());

	}
	@Override
	protected void onRestart() {
		// If the certificate prompt was still waiting and this is not a restart, it is dismissed
		// and shown again as a new dialog.
		if (null != caDialog){
			if (cancelCa){
				if (!application.isRestart()){
					caDialog.dismiss();
					cancelCa = false;
				    caDialog = null;
					wetherCheckCADialog();
				}
			}
		}
		super.onRestart();
	}
    /**
     * Checks the whole-second difference about twice a second, so it sees the value 4 and posts
     * ALL_CAN_CLICK once. Starting at second 100, it posts at second 104. setRunning(false) stops
     * it early.
     */
    private class ThreadCanClick extends Thread{

    	private Handler               handler      = null;
    	private long                 strarTime     = 0;
    	private boolean               running      = true;

    	public ThreadCanClick(Handler handler){
    		this.handler = handler;
    	}

    	public void setRunning(boolean running) {
			this.running = running;
		}

		@Override
    	public void run   ( ){
    		strarTime= System. currentTimeMillis( )    / 1000;
    		while   (running){
    			long nowTime = System.currentTimeMillis()/ 1000;
    			if (4 == nowTime - strarTime){
    				handler.obtainMessage(MessageDefine.ALL_CAN_CLICK).sendToTarget();
    				running   = false;
    			}
    			try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
    		}
    	}
    }
	/**
	 * Same four-second pattern as ThreadCanClick, but it posts UNLOCK_CONNECTION_BUTTON so the
	 * cancel button can be pressed.
	 */
	private class ThreadCanTime extends Thread {
		private long startTime;
		private boolean stop     = false;

		public void setStop(boolean stop) {
			this.stop = stop;
		}

		@Override
		public void run() {
			startTime = System.currentTimeMillis() / 1000;
			while (!stop) {
				long nowTime = System.currentTimeMillis() / 1000;
				if (4 == nowTime - startTime) {
					mHandler.obtainMessage(MessageDefine.UNLOCK_CONNECTION_BUTTON).sendToTarget();
					stop = true;
				}
				try {
					Thread.sleep(500);
				}catch(Exception e){
				}
			}
		}
	}

    /**
     * Posts ALL_CAN_CLICK three seconds after a cancel, which re-enables the controls and closes
     * the cancelling spinner.
     */
    private class ThreadCancelConnection extends Thread {
    	private long                startTime = 0;
    	private     boolean         stop      = false;
    	private  Handler           handler   = null;

    	public ThreadCancelConnection(Handler handler){
    		this.handler = handler;
    	}

    	@Override
    	public void run() {
    		startTime = System.currentTimeMillis()/1000;
    		while(!stop){
    			long nowTime  = System.currentTimeMillis()/1000;
    			if (3 == nowTime - startTime){
    				handler.obtainMessage(MessageDefine.ALL_CAN_CLICK).sendToTarget();
    				stop  = true;
    			}
    			try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
    		}
    	}
    }
	/**
	 * Every time one whole second passes, it resets startTime and posts the next frame code.
	 * Starting at second 100, it posts 0 at 101, 1 at 102, 2 at 103, 3 at 104, then 0 again at
	 * 105. It runs until connected or stopped.
	 */
	private class ThreadConnectionTime  extends Thread{
		private String         content        = null ;
		private long           startTime      = 0    ;
		private int            code           = 0    ;
		private boolean        stop           = false;
		public void setContent (String  content ) {
			this.content     = content;
		}
		public void setStop    (boolean stop    ) {
			this.stop        = stop;
		}
		@Override
		public void run        ( ){
			startTime          = System.currentTimeMillis()/1000;
			while (!application.isConnected() && !stop){
	            try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			long longTime        = System.currentTimeMillis   () / 1000;
			if(longTime -  startTime == 1){
				startTime        = System.currentTimeMillis()/1000;
				switch(code){
					case 0:
						mHandler.obtainMessage(MessageDefine.EFFECT_CONNECTTING_0,content).sendToTarget();
						code++;
						break;
					case 1:
						mHandler.obtainMessage(MessageDefine.EFFECT_CONNECTTING_1,content).sendToTarget();
						code++;
						break;
					case 2:
						mHandler.obtainMessage(MessageDefine.EFFECT_CONNECTTING_2,content).sendToTarget();
						code++;
						break;
					case 3:
						mHandler.obtainMessage(MessageDefine.EFFECT_CONNECTTING_3,content).sendToTarget();
						code = 0;
						break;
					}
				}
			}
			// Both ways out of the loop post SET_STATE, so the status ends as connected or
			// unconnected.
			if   (application  .isConnected() || stop){
				mHandler.obtainMessage(MessageDefine.SET_STATE).sendToTarget();
			}
		}
	}
	/**
	 * Watchdog started by startOpenvpn. After 45 seconds without a connection it posts
	 * RESTART_VPN_TIME_OUT, but not if connect_error is set. It clears connect_error either way
	 * and then ends.
	 */
	private class StopVpnThread extends Thread {
		private  long              startTime;
		private  Handler         handler          = mHandler;
		private  boolean             stop         = false;
		public   void setStop(boolean stop){
			this.    stop = stop;
		}
		@Override
		public void run() {
				startTime = System.currentTimeMillis() / 1000;
				while (!stop  && !application.isConnected()) {
					long longtime = System.currentTimeMillis() / 1000;
					if (longtime - startTime >= 45) {
						if (!application.isConnected() && !application .connect_error) {
							handler.obtainMessage(MessageDefine.RESTART_VPN_TIME_OUT).sendToTarget();
						}
						application.connect_error = false;
						stop      = true;
				    }
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}
			}
	}
}
