/*
 * Lists saved connections that a background task loads from the database, and lets the user pick,
 * add, edit or delete one. Picking a row stores it through IOUtil, broadcasts
 * CONNECT_INFO_LIST_ITEM with its name and ip, and returns to TabsActivity; add and edit both open
 * AddConnectInfoActivity and finish this screen. Deleting goes through a confirm dialog, a
 * DELETE_CONNECTION message to mHandler, and a spinner that stays up until a
 * DELETE_CONNECTION_OVER broadcast arrives. The static infoList holds the row data that the
 * adapter, the list callbacks and the static isInListView check all read.
 */
package com.neusoft.neusoftclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.neusoftclient.BroadcastMessage;
import com.neusoft.neusoftclient.ConnectionInfo;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.MessageDefine;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.adapter.ConnectionInfoAdapter;
import com.neusoft.neusoftclient.listview.RoundCornerListView;
import com.neusoft.neusoftclient.util.IOUtil;
import com.neusoft.neusoftclient.util.db.ConnectionInfoDAOImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConnectionInfoActivity extends Activity {
	private RoundCornerListView listView = null;

	private ConnectionInfoAdapter adapter = null;

	private ImageButton add_connect_info = null;

	/**
	 * Static so isInListView can read it without an instance; onCreate replaces it and
	 * LoadInfoTask fills it, so it holds the rows of the most recently created screen.
	 */
	private static List<HashMap<String, String>> infoList = null;

	private Handler mHandler = null;

	private GlobalApp application = null;

	/**
	 * Raw rows from the database; initAdapter copies each one into a name/ip map in infoList.
	 */
	private List<ConnectionInfo> conList = null;

	private SharedPreferences connNameAndIpPres = null;
	// 记录连接名称和IP的SharedPreferences

	private TextView connListInfo;

	/**
	 * The long-pressed row, which the DELETE_CONNECTION case reads after the confirm dialog has
	 * closed.
	 */
	private AdapterView.AdapterContextMenuInfo menuInfo = null;
	
	private ImageView sslvpn = null;

	private ProgressDialog progress = null;

	/**
	 * Closes the deletion spinner when a DELETE_CONNECTION_OVER broadcast arrives; any other
	 * action is ignored.
	 */
	private BroadcastReceiver connectionInfoActivityReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BroadcastMessage.DELETE_CONNECTION_OVER.equals(action)) {
				progress.dismiss();
			}
		}
	};
	
	private void registReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastMessage.DELETE_CONNECTION_OVER);
		// Registered in onCreate and unregistered in onDestroy, so the pair stays balanced across
		// the activity's life.
		registerReceiver(connectionInfoActivityReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(connectionInfoActivityReceiver);
		super.onDestroy();
	}
	
	private void showDialog() {
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getResources().getString(R.string.delete_connection));
		// Cancelable, so back hides the spinner even if the DELETE_CONNECTION_OVER broadcast never
		// arrives.
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; setFeatureInt then installs the
		// title layout that holds the sslvpn icon hidden below.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conninfo);
		
		registReceiver();

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		
		sslvpn = (ImageView) findViewById(R.id.sslvpn);
		sslvpn.setVisibility(View.GONE);

		progress = new ProgressDialog(this);

		connNameAndIpPres = getSharedPreferences("connNameAndIpPres",
				Context.MODE_PRIVATE);

		add_connect_info = (ImageButton) findViewById(R.id.add_connect_info);
		add_connect_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Caps the list at 32 connections: with 32 or more rows only a toast is shown, and
				// with 31 the add screen opens.
				if (adapter.getCount() >= 32) {
					Toast.makeText(
							getApplicationContext(),
							R.string.connection_num, Toast.LENGTH_SHORT)
							.show();
				} else {

					Intent i = new Intent(ConnectionInfoActivity.this,
							AddConnectInfoActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.zoom_in,
							R.anim.zoom_out);// 动画
					// This screen is finished instead of being kept on the back stack.
					finish();
				}
			}
		});

		connListInfo = (TextView) findViewById(R.id.connListInfo);
		
		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				// DELETE_CONNECTION is sent by the Yes button of the delete dialog; menuInfo must
				// already hold the long-pressed row, which onContextItemSelected stores before the
				// dialog is shown.
				case MessageDefine.DELETE_CONNECTION:
					
					showDialog();

					// The adapter's item id for the saved position is used as the index into
					// infoList, the same lookup used for edit and the context menu title.
					int pos = (int) adapter
							.getItemId(menuInfo.position);

					String name = infoList.get(pos).get("name");

					// The database row is deleted first; the file deletion is posted, so it runs
					// on this thread after this message has been handled.
					application.getDbTool().deleteConn(name);
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							IOUtil.deleteFile(name,
									ConnectionInfoActivity.this);
						}
					});

					// The row is removed from infoList before the adapter is notified, so the
					// refresh reflects the deletion.
					infoList.remove(pos);

					// 刷新ListView
					adapter.notifyDataSetChanged();

					// Shows the empty-list text if this deletion removed the last row.
					checkInfoItem();

					// After a deletion the first remaining row becomes the default connection;
					// when none remain, the broadcast carries no name or ip extras.
					if (infoList.size() != 0) {
						String defaultClientName = infoList
								.get((int) adapter.getItemId(0))
								.get("name");
						ConnectionInfoDAOImpl dao = application
								.getDbTool();
						ConnectionInfo connectionInfo = dao
								.getExactConn(defaultClientName);
						String ip = connectionInfo.getIp();

						Intent defaultIntent = new Intent();
						defaultIntent
								.setAction(BroadcastMessage.CONNECT_INFO_LIST_ITEM);
						defaultIntent.putExtra("name", defaultClientName);
						defaultIntent.putExtra("ip", ip);
						sendBroadcast(defaultIntent);

					} else {

						Intent defaultIntent = new Intent();
						defaultIntent
								.setAction(BroadcastMessage.CONNECT_INFO_LIST_ITEM);
						sendBroadcast(defaultIntent);

					}

					break;

				default:
					break;
				}

			};
		};
		
		application = (GlobalApp) getApplication();
		
		// A fresh list on each onCreate, so rows from an earlier instance don't carry over into
		// this one.
		infoList = new ArrayList<HashMap<String, String>>();
		
		listView = (RoundCornerListView) findViewById(R.id.listview);
		
		// initAdapter runs on the worker thread and assigns the adapter field; the list gets it in
		// onPostExecute.
		new LoadInfoTask().execute((Void) null);

		clickListView();

		// A long press opens info_list_menu through onCreateContextMenu.
		registerForContextMenu(listView);

		handleIntent();
	}

	/**
	 * 处理ConnectionInfoActivity页面的入场动画
	 */
	private void handleIntent() {
		// A true "home" extra selects the slide-in animation; without it the default transition
		// stays.
		if (null == getIntent()) {
			// 什么也不做
		} else {
			boolean isFromHome = getIntent().getBooleanExtra(
					"home", false);
			if (isFromHome) {
				overridePendingTransition(R.anim.right_to_left,
						R.anim.from_left_to_left_out);
			} else {
				// do nothing
			}

		}

	}

	private void checkInfoItem() {
		// Only the empty case is handled here; when rows exist, the text view is left as it is.
		if (listView.getCount() == 0) {
			connListInfo.setText(R.string.without_conn_info);
		}

	}

	/**
	 * 该方法用于给listView控件添加监听器
	 */
	private void clickListView() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row is looked up again in the database by name, so the ip sent is the stored
				// one.
				ConnectionInfo conn = application.getDbTool()
						.getExactConn(
								infoList.get(position).get(
										"name"));
				String connectionName = conn.getName();
				String ip = conn.getIp();

				// The chosen connection is stored through IOUtil with connNameAndIpPres before the
				// selection is broadcast.
				IOUtil.setIpToNeusoftclient(ConnectionInfoActivity.this,
						connNameAndIpPres, connectionName);

				Intent i = new Intent();
				i.setAction(BroadcastMessage.CONNECT_INFO_LIST_ITEM);
				i.putExtra("name", connectionName);
				i.putExtra("ip", ip);
				sendBroadcast(i);

				Intent jump = new Intent(ConnectionInfoActivity.this,
						TabsActivity.class);
				startActivity(jump);
				overridePendingTransition(R.anim.left_to_right,
						R.anim.from_right_to_right);
				finish();
				
			}
			
		});
		
	}

	/**
	 * 该方法用于初始化适配器
	 */
	private ConnectionInfoAdapter initAdapter() {

		// Runs on the AsyncTask worker thread; each database row adds one map to infoList before
		// the adapter is created over it.
		conList = application.getDbTool().getConn();
		for (final ConnectionInfo connection : conList) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", connection.getName());
			map.put("ip", connection.getIp());
			infoList.add(map);
		}

		adapter = new ConnectionInfoAdapter(infoList,
				ConnectionInfoActivity.this);

		return adapter;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu header shows the name of the long-pressed row.
		String name = infoList.get(
				(int) adapter.getItemId(mInfo.position)).get("name");
		menu.setHeaderTitle(name);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.info_list_menu, menu);

		super.onCreateContextMenu(menu, v, menuInfo);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled = false;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Kept in a field because the delete case runs only later, after the confirm dialog.
		this.menuInfo = menuInfo;

		switch (item.getItemId()) {
		case R.id.editConn:

			// Edit passes name, ip and flag "update" to AddConnectInfoActivity, then finishes this
			// screen.
			int position = (int) adapter.getItemId(menuInfo.position);

			String clientname = infoList.get(position)
					.get("name");
			String ip = infoList.get(position).get("ip");

			Intent i = new Intent(ConnectionInfoActivity.this,
					AddConnectInfoActivity.class);
			i.putExtra("name", clientname);
			i.putExtra("ip", ip);
			i.putExtra("flag", "update");
			startActivity(i);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			finish();

			isHandled = true;
			break;

		case R.id.deleteConn:

			whetherDeleteConnection();

			isHandled = true;
			break;

		default:
			isHandled = super.onContextItemSelected(item);
			break;
		}

		return isHandled;
	}

	/**
	 * 该方法用于询问是否删除连接
	 */
	private void whetherDeleteConnection() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ConnectionInfoActivity.this);
		builder.setMessage(getResources().getString(
				R.string.whether_delete_connection));
		// The no choice sits in the positive slot and does nothing; yes, in the negative slot,
		// sends DELETE_CONNECTION to mHandler.
		builder.setPositiveButton(
				getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						mHandler.obtainMessage(MessageDefine.DELETE_CONNECTION)
								.sendToTarget();

					}
				});
		builder.show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

			// When getAllInfo returns 0, NO_CONNECTION_INFO is broadcast before the screen
			// switches to TabsActivity.
			if (application.getDbTool().getAllInfo() == 0) {
				// 如果连接信息为0，则发送广播并回到TabsActivity
				Intent i = new Intent();
				i.setAction(BroadcastMessage.NO_CONNECTION_INFO);
				sendBroadcast(i);
				startActivity(new Intent(ConnectionInfoActivity.this,
						TabsActivity.class));
				overridePendingTransition(R.anim.left_to_right,
						R.anim.from_right_to_right);
				finish();
			} else {

				// Otherwise the first row is broadcast as the default connection, as after a
				// deletion; if infoList is empty the key press is swallowed and the screen stays
				// open.
				if (infoList.size() != 0) {

					String defaultClientName = infoList
							.get((int) adapter.getItemId(0)).get(
									"name");

					ConnectionInfoDAOImpl dao = application.getDbTool();
					ConnectionInfo connectionInfo = dao
							.getExactConn(defaultClientName);
					String ip = connectionInfo.getIp();

					Intent defaultIntent = new Intent();
					defaultIntent.setAction(BroadcastMessage.CONNECT_INFO_LIST_ITEM);
					defaultIntent.putExtra("name", defaultClientName);
					defaultIntent.putExtra("ip", ip);
					sendBroadcast(defaultIntent);

					Intent jump = new Intent(ConnectionInfoActivity.this,
							TabsActivity.class);
					startActivity(jump);
					overridePendingTransition(R.anim.left_to_right,
							R.anim.from_right_to_right);
					finish();

				} else {
					// 什么也不做
				}

			}

			// Every first back press is consumed, whichever branch ran.
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * containsValue checks every value in a row, so a name equal to some row's ip also returns
	 * true; onCreate must have run so infoList is set.
	 */
	public static boolean isInListView(String name) {
		boolean flag = false;
		for (HashMap<String, String> map : infoList) {
			if (map.containsValue(name)) {
				return flag = true;
			}
		}
		return flag;
	}

	private class LoadInfoTask extends
			AsyncTask<Void, Void, ConnectionInfoAdapter> {

		/**
		 * Modal spinner shown for the whole load and cancelled in onPostExecute.
		 */
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(ConnectionInfoActivity.this, "",
					getString(R.string.connection_progress_dialog), true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ConnectionInfoAdapter result) {

			super.onPostExecute(result);
			mProgressDialog.cancel();
			// Attached on the UI thread, after which checkInfoItem sees the real row count.
			listView.setAdapter(result);
			checkInfoItem();

		}

		@Override
		protected ConnectionInfoAdapter
				doInBackground(Void... params) {
			return initAdapter();
		}

	}

}
