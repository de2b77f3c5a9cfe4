/*
 * Settings screen that restores three checkboxes from the "config" preferences, saves each change
 * back there, and also copies row taps into the "check_box" preferences. Tapping the log row first
 * checks for an SD card through IOUtil. It then builds a mail body on a worker thread and passes
 * it to the handler, which opens a mail chooser on the UI thread. The clickTimes field is shared
 * by the click listener, the handler and onResume, and it blocks another mail request once the
 * chooser has opened. Back is intercepted with an exit dialog that clears a notification, signals
 * the app-wide handler and kills the process.
 */
package com.neusoft.neusoftclient.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.neusoft.neusoftclient.Directory;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.MessageDefine;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ConfigurationActivity extends Activity {

	/**
	 * Each checkbox mirrors one boolean in the "config" preferences: islaunch, isreconnect and
	 * islog.
	 */
	private CheckBox auto_launch,
	// 开机自运行
	auto_reconnection,
	// 断网重连
	is_log;// 是否记录日志

	private GlobalApp application = null;

	/**
	 * The "check_box" store, written by the three row click listeners in this class.
	 */
	private SharedPreferences pref = null;

	/**
	 * The "config" store, which checkPreferences reads on start and the checkbox listeners write
	 * on every change.
	 */
	private SharedPreferences prefs = null;

	private RelativeLayout email_log;
	// 发送日志，邮件

	// 点击按钮的次数，防止多次弹出ProgressDialog
	private int clickTimes = 0;// 0-未发邮件时的状态 1-发邮件的状态

	/**
	 * Created once in init and reused for every log-mail request; the click listener shows it and
	 * the handler dismisses it.
	 */
	private ProgressDialog progress = null;

	private NotificationManager manager;

	private RelativeLayout launchCheckBox, reconnecCheckBox, logCheckBox;

	/**
	 * App-wide handler taken from GlobalApp in init; exit() sends MessageDefine.EXIT through it.
	 */
	private Handler allHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		// init must run first, because every view, preference and dialog field stays null until it
		// assigns them.
		init();
		// Saved states are restored before any listener is attached, so these setChecked calls
		// don't write the same values back.
		checkPreferences();

		auto_launch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both branches store isChecked itself under "islaunch", and commit writes before
				// the listener returns.
				if (true == isChecked) {
					// 设置“开机自启动”状态为true
					prefs.edit().putBoolean("islaunch", true).commit();

				} else {
					// 设置“开机自启动”状态为false
					prefs.edit().putBoolean("islaunch", false).commit();

				}
			}
		});

		auto_reconnection
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (true == isChecked) {
							prefs.edit().putBoolean("isreconnect", true)
									.commit();
						} else {
							// 设置“断开连接重连”状态为false
							prefs.edit().putBoolean("isreconnect", false)
									.commit();
						}
					}
				});

		is_log.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (true == isChecked) {
					prefs.edit().putBoolean("islog", true).commit();
				} else {
					// 设置“记录日志”状态为false
					prefs.edit().putBoolean("islog", false).commit();

				}
			}
		});

		email_log.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// A return of -1 means no SD card was found; only a toast follows, and no dialog
				// or thread is started.
				int code = IOUtil.dirLogWriteToSDCard(ConfigurationActivity.this);
				if (-1 == code) {
					// 说明无SD卡
					handler.obtainMessage(2).sendToTarget();
				} else {
					// 有SD卡
					if (1 != clickTimes) {
						// 弹出发送日志，邮件的框
						progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// The dialog object is reused, so its style, text and flags are applied
						// again on each tap that passes the clickTimes guard.
						progress.setMessage(
								getString(R.string.log_progress_dialog));
						// Back hides the spinner, but the worker thread still finishes and the
						// handler still opens the chooser.
						progress.setCancelable(true);
						progress.setCanceledOnTouchOutside(false);
						progress.show();

						// Reading the log file runs off the main thread; the result comes back
						// through SET_LOG_CONTENT so the dialog and startActivity run on the UI
						// thread.
						Thread t = new Thread(new Runnable() {

							@Override
							public void run() {
								// 生成邮件内容，发送邮件
								String log_content = getMobile();
								handler.obtainMessage(MessageDefine.SET_LOG_CONTENT, log_content).sendToTarget();
							}
						});
						t.start();

					}
				}
			}
		});

		launchCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The row click toggles the checkbox and keeps the "check_box" copy; setChecked
				// fires the checkbox listener, which writes the "config" key as well.
				if (auto_launch.isChecked()) {
					auto_launch.setChecked(false);
					pref.edit().putBoolean("auto_launch", false).commit();
				} else {
					auto_launch.setChecked(true);
					pref.edit().putBoolean("auto_launch", true).commit();
				}
			}
		});

		// Works like the launch row, but the copy goes under "auto_reconnection" and the checkbox
		// listener writes "isreconnect".
		reconnecCheckBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (auto_reconnection.isChecked()) {
					auto_reconnection.setChecked(false);
					pref.edit()
							.putBoolean("auto_reconnection", false).commit();
				} else {
					auto_reconnection.setChecked(true);
					pref.edit()
							.putBoolean("auto_reconnection", true).commit();
				}
			}
		});

		logCheckBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (is_log.isChecked()) {
					is_log.setChecked(false);
					pref.edit()
							.putBoolean("is_log", false).commit();
				} else {
					is_log.setChecked(true);
					pref.edit()
							.putBoolean("is_log", true).commit();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from the mail chooser passes through here, so the log row works again; the
		// first resume after onCreate also sets 0.
		clickTimes = 0;
	}

	private void init() {

		application = (GlobalApp) getApplication();

		auto_launch = (CheckBox) findViewById(R.id.auto_launch);
		auto_reconnection = (CheckBox) findViewById(R.id.auto_reconnection);
		is_log = (CheckBox) findViewById(R.id.is_log);

		email_log = (RelativeLayout) findViewById(R.id.email_log);

		launchCheckBox = (RelativeLayout) findViewById(R.id.launchCheckBox);
		reconnecCheckBox = (RelativeLayout) findViewById(R.id.reconnecCheckBox);
		logCheckBox = (RelativeLayout) findViewById(R.id.logCheckBox);

		progress = new ProgressDialog(this);

		pref = getSharedPreferences("check_box", Context.MODE_PRIVATE);
		prefs = getSharedPreferences("config", Context.MODE_PRIVATE);

		allHandler = application.getAllHandler();

		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	}

	/**
	 * SET_LOG_CONTENT carries the mail body in obj; message 2 reports a missing SD card; other codes
	 * are ignored.
	 */
	@SuppressLint({ "HandlerLeak", "HandlerLeak" })
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (MessageDefine.SET_LOG_CONTENT == msg.what) {
				progress.dismiss();
				// Set before the chooser opens, so the guard in the click listener skips taps
				// until onResume resets it.
				clickTimes = 1;
				// The email_client string becomes the single recipient, msg.obj (the text from
				// getMobile) becomes the body, and email_subject becomes the subject.
				sendEmail(getString(R.string.append_email),
						getString(R.string.email_client), (String) msg.obj,
						getString(R.string.email_subject));

			} else if (2 == msg.what) {
				Toast.makeText(ConfigurationActivity.this, R.string.no_sdcard,
						Toast.LENGTH_LONG).show();

			} else {
				// do nothing
			}
		};
	};

	/**
	 * 该方法用于发送邮件
	 * 
	 * @param url
	 * @param email
	 * @param emailBody
	 * @param emailSubject
	 */
	public void sendEmail(String url, String email, String emailBody,
			String emailSubject) {
		// Builds an ACTION_SEND intent with body, subject and recipient, then lets the user pick
		// an app through a chooser titled with email_title.
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_TEXT, emailBody);
		it.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		// EXTRA_EMAIL expects a String array, so the one address is wrapped in a one-element
		// array.
		it.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		it.setType("application/octet-stream");
		startActivity(Intent.createChooser(it,
				getString(R.string.email_title)));

	}

	private void checkPreferences() {

		// Each key defaults to false when it has never been saved.
		auto_launch.setChecked(prefs.getBoolean("islaunch", false));
		auto_reconnection.setChecked(prefs
				.getBoolean("isreconnect", false));
		is_log.setChecked(prefs.getBoolean("islog", false));

	}

	/**
	 * 该方法输出邮件的内容，包括本机的软硬件信息、日志信息
	 * 
	 * @return
	 */
	private String getMobile() {
		int versionCode = 0;
		String versionName = "";
		StringBuilder builder = null;

		try {
			// The builder exists before getPackageInfo can throw, so a NameNotFoundException makes
			// the method return an empty string rather than null.
			builder = new StringBuilder();

			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;

			// email_body is a format string filled in order with version name, version code,
			// manufacturer, model, OS release and SDK level.
			builder.append(getString(R.string.email_body, versionName,
					versionCode, Build.MANUFACTURER, Build.MODEL,
					Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
			builder.append("\n");
			builder.append("--------------------begin--------------------------\n");
			// The log path comes from Directory; if no file is there, the body holds only the
			// begin and end markers with nothing between them.
			File f = new File(Directory.getSDCardLogFilePath());
			String line = null;
			BufferedReader br = null;
			if (f.exists()) {

				try {
					br = new BufferedReader(new FileReader(f));
					// readLine strips line endings, so each line gets a newline again as it is
					// appended.
					while ((line = br.readLine()) != null) {
						builder.append(line).append("\n");
					}
					br.close();

				} catch (Exception e) {
					// A read error keeps the lines already appended and adds two blank lines
					// before the end marker.
					builder.append("\n\n");
				}

			}

			builder.append("------------------- end--------------------------\n");

		} catch (PackageManager.NameNotFoundException e) {

		}
		return builder.toString();

	}

	@Override
	public void onBackPressed() {

		// Sends the app to the background by starting the home screen as a new task, instead of
		// finishing this activity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event opens the dialog; held-key repeats fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.finish_msg);
			// The yes choice sits in the negative button slot and the no choice in the positive
			// slot.
			builder.setNegativeButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Exit order: remove notification 1, send EXIT to the app-wide
							// handler, then finish and kill the process; the handler message is
							// only queued, so any work it triggers may never run once the process
							// is killed.
							manager.cancel(1);
							exit();
							dialog.dismiss();
							ConfigurationActivity.this.finish();
							android.os.Process.killProcess(android.os.Process
									.myPid());
						}
					});

			builder.setPositiveButton(R.string.no,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
			// Returning true consumes the back press, so the dialog is its only effect.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void exit() {
		// The message is only queued; the dialog handler kills the process right after this call.
		allHandler.obtainMessage(MessageDefine.EXIT).sendToTarget();

	}

}
