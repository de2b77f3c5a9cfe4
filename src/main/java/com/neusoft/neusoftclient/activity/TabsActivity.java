/*
 * Runs the main screen: a bottom tab bar whose first slot is either the login page or the resource
 * page, followed by state, configuration and about tabs. onCreate builds the tabs through initTab
 * and registers a receiver for three broadcasts. Two of them swap the title's add button with the
 * sslvpn image; the third sends the user back to the first tab. Both the options menu and the
 * long-press menu on the sslvpn image offer a disconnect item only while connected, and it sends
 * sticky STOP and STOP_VPN broadcasts. onDestroy stops the VPN service if connected and handles
 * the log files.
 */
package com.neusoft.neusoftclient.activity;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.neusoft.neusoftclient.BroadcastMessage;
import com.neusoft.neusoftclient.Directory;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.service.VpnService;
import com.neusoft.neusoftclient.util.IOUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TabsActivity extends TabActivity {
	// 主页、状态、配置、关于
	private TabHost.TabSpec tsLogin = null;
	/**
	 * Built in initTab but never added there; changeTab2login adds it in the first slot in place
	 * of tsLogin.
	 */
	private TabHost.TabSpec tsRes = null;
	private TabHost.TabSpec tsState = null;
	private TabHost.TabSpec tsConfig = null;
	private TabHost.TabSpec tsAbout = null;
	private TabHost tabHost = null;
	private GlobalApp application = null;
	private NotificationManager manager = null;
	private ImageButton add_connect_info;
	private ImageView sslvpn;

	/**
	 * True while the first tab is the login page, which matches the tab set initTab builds;
	 * changeTab2login compares against it so that a request for the current layout does nothing.
	 */
	private boolean bToLogin = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置界面显示布局
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// The sslvpn image and the add button share the title bar: the receiver shows exactly one
		// of them, and the image alone carries the disconnect context menu.
		sslvpn = ((ImageView) findViewById(R.id.sslvpn));
		// 为本ImageView注册上下文菜单
		registerForContextMenu(sslvpn);

		add_connect_info = (ImageButton) findViewById(R.id.add_connect_info);
		// 隐藏增加按钮
		add_connect_info.setVisibility(View.GONE);
		// 删掉SD卡日志文件
		Thread deleteSDCardLogThread = new Thread(new Runnable() {
			@Override
			public void run() {
				IOUtil.deleteSDCardLogFile();
			}
		});
		// The SD-card log is deleted on its own thread so that file work does not hold up
		// onCreate.
		deleteSDCardLogThread.start();
		// 增加增加按钮的响应

		add_connect_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(TabsActivity.this, ResActivity.class);
				// The "which" extra tells ResActivity that it was opened from this screen's add
				// button.
				i.putExtra("which", "TabsActivity");
				startActivity(i);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
		});
		// 获取NotificationManager实例
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 初始化底部导航栏
		initTab();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastMessage.HIDE_ADD);
		filter.addAction(BroadcastMessage.SHOW_ADD);
		filter.addAction(BroadcastMessage.STOP);
		// Registered once here and unregistered in onDestroy; STOP comes from this activity's
		// disconnect items and from VpnManageThread on a fatal error.
		registerReceiver(mReceiver, filter);
		// TabHost ignores a request for the index that is already current, so selecting tab 1 and
		// then tab 0 forces a real switch to the first tab; the STOP branch of the receiver uses
		// the same pair.
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);
	}

	/**
	 * 接收广播: com.neusoft.hide.add 隐藏加号 com.neusoft.show.add 显示加号
	 * com.neusoft.stop 返回到登入界面;
	 */

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BroadcastMessage.HIDE_ADD.equals(action)) {

				add_connect_info.setVisibility(View.GONE);
				sslvpn.setVisibility(View.VISIBLE);

			} else if (BroadcastMessage.SHOW_ADD.equals(action)) {
				add_connect_info.setVisibility(View.VISIBLE);
				sslvpn.setVisibility(View.GONE);

			} else if (BroadcastMessage.STOP.equals(action)) {
				tabHost.setCurrentTab(1);
				tabHost.setCurrentTab(0);

			}

		}
	};

	@Override
	protected void onDestroy() {
		// Only a live connection needs teardown: the status notification with id 1 is cancelled
		// and the listener and the service are stopped before the receiver is removed.
		if (application.isConnected()) {
			// 取消通知栏信息
			manager.cancel(1);
			VpnService.stopListen();
			Intent intent = new Intent(this, VpnService.class);
			stopService(intent);
		}
		unregisterReceiver(mReceiver);

		IOUtil.saveLogFile(this, 1000);

		IOUtil.deleteSDCardLogFile();

		super.onDestroy();
	}

	/**
	 * 切换标签
	 */
	public void changeTab2login(boolean bToLogin) {
		// Rebuilds the tabs only when the layout actually changes, e.g. switching from login to
		// resource while the configuration tab (index 2) is open.
		if (bToLogin != this.bToLogin) {
			this.bToLogin = bToLogin;
			int selectedIndex = tabHost.getCurrentTab();
			// clearAllTabs drops every tab, so all four specs are re-added in the same order and
			// only the first differs; restoring selectedIndex keeps index 2 on the configuration
			// tab after the rebuild.
			tabHost.clearAllTabs();
			if (bToLogin) {
				tabHost.addTab(tsLogin);
				tabHost.addTab(tsState);
				tabHost.addTab(tsConfig);
				tabHost.addTab(tsAbout);
			} else {
				tabHost.addTab(tsRes);
				tabHost.addTab(tsState);
				tabHost.addTab(tsConfig);
				tabHost.addTab(tsAbout);
			}
			tabHost.setCurrentTab(selectedIndex);
		}
	}

	/**
	 * 加载底部导航栏
	 */
	private void initTab() {
		// Builds all five specs but adds only four, so the initial layout is login, state, config,
		// about, matching bToLogin being true.
		tabHost = this.getTabHost();

		tsLogin = tabHost
				.newTabSpec(getString(R.string.login))
				.setIndicator(prepareTabView(this, R.drawable.home_btn_bg))
				.setContent(new Intent(this, LoginActivity.class));
		tabHost.addTab(tsLogin);

		tsRes = tabHost.newTabSpec(getString(R.string.home))
				.setIndicator(prepareTabView(this, R.drawable.home_btn_bg))
				.setContent(new Intent(this, ResActivity.class));

		tsState = tabHost.newTabSpec(getString(R.string.state))
				.setIndicator(prepareTabView(this, R.drawable.state_btn_bg))
				.setContent(new Intent(this, StateActivity.class));
		tabHost.addTab(tsState);

		tsConfig = tabHost
				.newTabSpec(getString(R.string.config))
				.setIndicator(prepareTabView(this, R.drawable.setting_btn_bg))
				.setContent(new Intent(this, ConfigurationActivity.class));
		tabHost.addTab(tsConfig);

		tsAbout = tabHost
				.newTabSpec(getString(R.string.about))
				.setIndicator(prepareTabView(this, R.drawable.about_btn_bg))
				.setContent(new Intent(this, AboutActivity.class));
		tabHost.addTab(tsAbout);
		// application is first set here, so onDestroy and the menu callbacks depend on initTab
		// having run during onCreate.
		application = ((GlobalApp) getApplication());
	}

	// 底部导航栏背景
	private View prepareTabView(Context context, int image) {
		// Inflated without a parent; each tab gets its own indicator view, with only the icon
		// differing.
		View tabView = LayoutInflater.from(context).inflate(
				R.layout.tab_content, null);
		((ImageView) tabView.findViewById(R.id.tab_image))
				.setImageResource(image);
		return tabView;
	}

	// 初始化配置文件
	private void initFileSystem() {
		boolean hasFile = IOUtil.isFileExist(Directory.getVpnConfigFilePath(
				this, "neusoftclient"));
		// 判断是否存在该文件
		if (!hasFile) {
			StringBuffer sb = new StringBuffer();
			// 在指定路径下创建此文件
			File neusoftclient = new File(Directory.getVpnConfigFilePath(this,
					"neusoftclient"));
			// 读取assets下的client.ovpn文件，并将其中的#开头的注释过滤掉
			try {
				InputStream inStream = getAssets().open("client.ovpn");
				BufferedReader br = new BufferedReader(new InputStreamReader(
						inStream));
				String line = "";
				while ((line = br.readLine()) != null) {
					if (!line.startsWith("#")) {
						sb.append(line).append("\n");
					}
				}
				// 将读取的内容写入neusoftclient 文件中
				FileWriter fw = new FileWriter(neusoftclient);
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(sb.toString());
				bw.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 重载菜单事件,通知栏菜单
	 */

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Returning false keeps the options menu from showing while no VPN connection is up.
		if (!this.application.isConnected()) {
			return false;
		} else {
			getMenuInflater().inflate(R.menu.disconnect_menu, menu);
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.disconnect:
			Toast.makeText(this,
					getString(R.string.list_placeholder_disconnecting),
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			// STOP is caught by this activity's own receiver, which sends the user back to the
			// first tab, while STOP_VPN goes out as a separate action; because both are sticky,
			// receivers registered later still get them.
			sendStickyBroadcast(new Intent(BroadcastMessage.STOP));
			intent.setAction(BroadcastMessage.STOP_VPN);
			sendStickyBroadcast(intent);
			break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The sslvpn image is the only view registered for a context menu, so this offers
		// disconnect there only while connected.
		if (application.isConnected()) {
			getMenuInflater().inflate(R.menu.disconnect_menu, menu);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		switch (item.getItemId()) {
		// Same disconnect steps as the options menu: a toast, then sticky STOP and STOP_VPN
		// broadcasts.
		case R.id.disconnect:
			Toast.makeText(this,
					getString(R.string.list_placeholder_disconnecting),
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			sendStickyBroadcast(new Intent(BroadcastMessage.STOP));
			intent.setAction(BroadcastMessage.STOP_VPN);
			sendStickyBroadcast(intent);
			break;
		}
		return true;
	}

}
