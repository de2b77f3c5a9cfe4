/*
 * Shows a form for adding a new server connection or editing a saved one, made of name, server IP,
 * username and password fields. onCreate binds views and services in init, attaches the save and
 * cancel handlers in saveAndCancel, then calls changeConnInfo, which reads the Intent extras to
 * choose add or update mode and, for an update, prefills the fields from the database tool. On
 * save the input is validated, the IP's octets lose their leading zeros, and the record is written
 * to the database. The name-to-IP pair also goes into the "connNameAndIpPres" preferences, a
 * broadcast announces the entry, and control returns to TabsActivity.
 */
package com.neusoft.neusoftclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.neusoft.neusoftclient.BroadcastMessage;
import com.neusoft.neusoftclient.ConnectionInfo;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.util.IOUtil;

public class AddConnectInfoActivity extends Activity implements
		OnEditorActionListener {
	private GlobalApp application = null;
	private EditText connect_name;
	private EditText connect_server;
	private EditText connect_username;
	private EditText connect_password;
	/**
	 * Mode switch: changeConnInfo sets it to "update" from the Intent, save() branches on it and
	 * resets it to "noupdate" after a successful update.
	 */
	private String flag = "noupdate";
	private ImageButton add_connect_info;
	/**
	 * Name of the record being edited; save() uses it as the key for updateConn and compares it
	 * with the new name to detect a rename.
	 */
	private String old = "";
	private InputMethodManager mKeyBorad;
	private RelativeLayout connect_name_layout;
	private RelativeLayout connect_server_layout;
	private RelativeLayout connect_username_layout;
	private RelativeLayout connect_password_layout;
	private TextView connPageTitle;
	private ImageButton connect_info_cancel;
	private ImageButton connect_info_save;
	// 用于区别是从那边过来的标志
	private String which = "";
	private String oldIP = "";
	/**
	 * Preferences map each connection name to its IP string; save() keeps this map in step with
	 * the database.
	 */
	private SharedPreferences connNameAndIpPres = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.addconnect);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		add_connect_info = (ImageButton) findViewById(R.id.add_connect_info);
		add_connect_info.setVisibility(View.INVISIBLE);
		// init assigns every view field and the application, so it must run before the listeners
		// below and before changeConnInfo dereference them.
		init();
		saveAndCancel();
		// Tapping anywhere on a row's layout focuses that row's EditText and opens the soft
		// keyboard for it.
		connect_name_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				connect_name.requestFocus();
				mKeyBorad.showSoftInput(connect_name, 0);
			}
		});
		connect_server_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				connect_server.requestFocus();
				mKeyBorad.showSoftInput(connect_server, 0);
			}
		});
		connect_username_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				connect_username.requestFocus();
				mKeyBorad.showSoftInput(connect_username, 0);
			}
		});
		connect_password_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				connect_password.requestFocus();
				mKeyBorad.showSoftInput(connect_password, 0);
			}
		});
		changeConnInfo();
	}

	/**
	 * With no "flag" extra the title shows the add text; with flag "update" and a "name" extra the
	 * record is loaded by name and prefilled. Any other flag value leaves the title from the
	 * layout and the fields empty.
	 */
	private void changeConnInfo() {
		Intent i = getIntent();
		if (i != null) {
			if (i.hasExtra("flag")) {
				flag = i.getStringExtra("flag");
				if (flag.equals("update")) {
					if (i.hasExtra("name")) {
						String name = i.getStringExtra("name");
						String ip = i.getStringExtra("ip");
						old = name;
						oldIP = ip;
						// The record is looked up only by the "name" extra; the "ip" extra is
						// stored but not used for the lookup.
						ConnectionInfo conn = application.getDbTool()
								.getExactConn(name);
						connect_name.setText(conn.getName());
						connect_server.setText(conn.getIp());
						connect_username.setText(conn.getUsername());
						connect_password.setText(conn.getPassword());
						connPageTitle.setText(R.string.conn_modify);
					}
				}
			} else {
				connPageTitle.setText(R.string.add_connect);
			}
		}
	}

	/**
	 * 过滤用户名中输入的非法字符
	 */
	private TextWatcher usernameTextWatcher = new TextWatcher() {

		// Length and insertion start captured in beforeTextChanged so afterTextChanged can find
		// the newly typed character.
		int tempLength = 0;
		int num = 0;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			tempLength = s.length();
			num = start;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only growth is examined, and only the character at the insertion start; e.g. "ab"
			// plus '*' gives tempLength 2, num 2, charAt(2) '*', which is deleted with a toast.
			if (s.length() > tempLength) {
				if (s.charAt(num) == '\'' || s.charAt(num) == ','
						|| s.charAt(num) == '"' || s.charAt(num) == '?'
						|| s.charAt(num) == '<' || s.charAt(num) == ' '
						|| s.charAt(num) == '>' || s.charAt(num) == '&'
						|| s.charAt(num) == '#' || s.charAt(num) == '\\'
						|| s.charAt(num) == '*') {
					s.delete(num, num + 1);
					Toast.makeText(getApplicationContext(),
							R.string.invalid_character, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	};

	private void init() {
		// May be null when the extra is absent; the cancel handler's "TabsActivity".equals(which)
		// then sends the user to ConnectionInfoActivity.
		which = getIntent().getStringExtra("which");
		connNameAndIpPres = getSharedPreferences("connNameAndIpPres",
				MODE_PRIVATE);
		connect_info_cancel = (ImageButton) findViewById(R.id.connect_info_cancel);
		connect_info_save = (ImageButton) findViewById(R.id.connect_info_save);
		connect_name = (EditText) findViewById(R.id.connect_name);
		connect_server = (EditText) findViewById(R.id.connect_server);
		connect_username = (EditText) findViewById(R.id.connect_username);
		connect_password = (EditText) findViewById(R.id.connect_password);
		connect_name_layout = (RelativeLayout) findViewById(R.id.connect_name_layout);
		connect_server_layout = (RelativeLayout) findViewById(R.id.connect_server_layout);
		connect_username_layout = (RelativeLayout) findViewById(R.id.connect_username_layout);
		connect_password_layout = (RelativeLayout) findViewById(R.id.connect_password_layout);
		connPageTitle = (TextView) findViewById(R.id.connPageTitle);
		connect_username.addTextChangedListener(usernameTextWatcher);
		connect_name.setOnEditorActionListener(this);
		connect_server.setOnEditorActionListener(this);
		connect_username.setOnEditorActionListener(this);
		connect_password.setOnEditorActionListener(this);
		mKeyBorad = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		application = (GlobalApp) getApplication();
	}

	/** 格式化特殊IP地址 */
	private String ipAddressFiltering(String ipAddress) {
		String ip_tmp = null;
		String[] ipArray = ipAddress.split("[.]");
		StringBuffer ip = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			String oldIp = ipArray[i];
			if (3 == oldIp.length()) {
				if ('0' == oldIp.charAt(0)) {
					if ('0' == oldIp.charAt(1)) {
						ip_tmp = String.valueOf(oldIp.charAt(2));
					} else {
						ip_tmp = String.valueOf(oldIp.charAt(1))
								+ String.valueOf(oldIp.charAt(2));
					}
				} else {
					ip_tmp = oldIp;
				}
			} else if (2 == oldIp.length()) {
				if ('0' == oldIp.charAt(0)) {
					ip_tmp = String.valueOf(oldIp.charAt(1));
				} else {
					ip_tmp = oldIp;
				}
			} else {
				ip_tmp = oldIp;
			}
			ip.append(ip_tmp);
			if (i != 3) {
				ip.append(".");
			}
		}
		return ip.toString();
	}

	private void save() {
		ConnectionInfo conn = new ConnectionInfo();
		conn.setName(connect_name.getText().toString());
		String ipAddress = connect_server.getText().toString();
		String ip = ipAddressFiltering(ipAddress);
		conn.setIp(ip);
		conn.setUsername(connect_username.getText().toString());
		conn.setPassword(connect_password.getText().toString());
		if (flag.equals("update")) {
			// The duplicate-name check runs only on a rename while more than one record exists,
			// and it checks ConnectionInfoActivity's list rather than the database.
			if (application.getDbTool().getAllInfo() != 1
					&& !old.equals(conn.getName())) {
				if (ConnectionInfoActivity.isInListView(conn.getName())) {
					Toast.makeText(getApplicationContext(), R.string.name_exist,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// Updated in place under the old name, so a rename keeps the same record.
			application.getDbTool().updateConn(old, conn);
			// The preference key is the new name; when renaming, the old name's entry is removed
			// below.
			connNameAndIpPres.edit().putString(conn.getName(), conn.getIp())
					.commit();
			// 修改只有一条记录的链接，要修改neusoftclient
			if (application.getDbTool().getAllInfo() == 1) {
				IOUtil.setIpToNeusoftclient(this, connNameAndIpPres,
						conn.getName());
			}
			// On a rename the name-keyed file is renamed and the old preference entry removed; the
			// new entry was already written above, so the IP survives.
			if (!old.equals(conn.getName())) {
				IOUtil.modifyFileName(old, conn.getName(), this);
				connNameAndIpPres.edit().remove(old).commit();
			}
			flag = "noupdate";
		} else {
			// isNameExist returns 0 when no record has this name; only then is the new record
			// added.
			if (application.getDbTool().isNameExist(
					connect_name.getText().toString()) == 0) {
				application.getDbTool().addConn(conn);
				connNameAndIpPres.edit().putString(conn.getName(), conn.getIp())
						.commit();
				if (application.getDbTool().getAllInfo() == 1) {
					IOUtil.setIpToNeusoftclient(this, connNameAndIpPres,
							conn.getName());
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.name_exist,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Reached after both the add and update paths, so the current connection's IP is written
		// through IOUtil every time.
		IOUtil.setIpToNeusoftclient(this, connNameAndIpPres, conn.getName());
		// 发送广播给通配界面
		Intent intent = new Intent();
		// The broadcast carries the name and the normalized IP, not the raw field text.
		intent.setAction(BroadcastMessage.CONNECT_INFO_LIST_ITEM);
		intent.putExtra("name", conn.getName());
		intent.putExtra("ip", ip);
		sendBroadcast(intent);
		Intent i = new Intent(this, TabsActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		finish();

	}

	private void saveAndCancel() {
		// Checks run in order: name non-empty, server non-empty, IPv4 format, then a username only
		// if a password was typed; save() runs only when all pass.
		connect_info_save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (connect_name.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(),
							R.string.get_connect_name, Toast.LENGTH_SHORT)
							.show();
				} else if (connect_server.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(),
							R.string.get_server_ip, Toast.LENGTH_SHORT).show();
				} else if (connect_name.getText().toString().length() == 0
						|| connect_server.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(),
							R.string.getfullinfo, Toast.LENGTH_SHORT)
							.show();
				} else if (!(IOUtil.checkIPV4(connect_server.getText()
						.toString()))) {
					Toast.makeText(getApplicationContext(), R.string.ip_format,
							Toast.LENGTH_SHORT).show();
				} else if (connect_password.getText().toString().length() != 0) {
					if (connect_username.getText().toString().length() == 0) {
						Toast.makeText(getApplicationContext(),
								R.string.get_username, Toast.LENGTH_SHORT)
								.show();
					} else {
						save();
					}
				} else {
					save();
				}
			}
		});
		// Cancel returns to whichever screen the "which" extra names: TabsActivity, or
		// ConnectionInfoActivity otherwise.
		connect_info_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if ("TabsActivity".equals(which)) {
					Intent i = new Intent(AddConnectInfoActivity.this,
							TabsActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					finish();
				} else {
					Intent i = new Intent(AddConnectInfoActivity.this,
							ConnectionInfoActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					finish();
				}
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first back press (repeat count 0) and consumes it: with saved records
		// it goes to ConnectionInfoActivity, with none to TabsActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (application.getDbTool().getAllInfo() != 0) {
				Intent i = new Intent(AddConnectInfoActivity.this,
						ConnectionInfoActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				finish();
			} else {
				Intent i = new Intent(AddConnectInfoActivity.this,
						TabsActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The IME "Next" action moves focus along name, server, username, password; returning
		// false lets the default editor handling still run.
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			if (connect_name.hasFocusable()) {
				connect_server.requestFocus();
			} else if (connect_server.hasFocusable()) {
				connect_username.requestFocus();
			} else if (connect_username.hasFocusable()) {
				connect_password.requestFocus();
			}
		}
		return false;
	}
}
