/*
 * Shows the web resources the gateway granted as a list of names, and opens the tapped one in
 * whatever app handles its URL. onResume rebuilds the list from the cached resource file through
 * VPNServerOperate each time the screen returns. The click listener set up in onCreate indexes the
 * same resources field, so row positions and entries stay matched. Back asks before exiting, and
 * on "yes" cancels notification 1, sends EXIT to the app's handler and kills the process.
 */
package com.neusoft.neusoftclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.neusoft.neusoftclient.Directory;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.MessageDefine;
import com.neusoft.neusoftclient.MyRemoteResource;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.util.download.VPNServerOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * First tab once connected: the web resources the gateway granted the user (res.json); a tap
 * opens one.
 */
public class ResActivity extends Activity {
	private ListView lvRes = null;
	/**
	 * Replaced as a whole in each onResume; its order is the order of the rows the adapter shows,
	 * which onItemClick relies on.
	 */
	private List<MyRemoteResource> resources = new ArrayList<MyRemoteResource>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.res);
		lvRes = (ListView) findViewById(R.id.lvRes);
		lvRes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes resources directly, which holds because the adapter rows were
				// built one per resource in the same order.
				Uri url = Uri.parse(resources.get(position).getUrl());
				startActivity(new Intent(Intent.ACTION_VIEW, url));
			}
		});
	}

	// res.json is written anew at every connect, so the list is read each time the tab shows.
	@Override
	protected void onResume() {
		super.onResume();
		VPNServerOperate serverOperate = new VPNServerOperate();
		serverOperate.setRemoteResourcePath(Directory.getRemoteResourceFilePath(this));
		try {
			resources = serverOperate.loadRemoteResourcesFromCache();
		} catch (Exception e) {
			Log.e("ResActivity", "loadRemoteResourcesFromCache", e);
			// A missing or unreadable cache falls back to an empty list, so the tab shows no rows
			// instead of failing.
			resources = new ArrayList<MyRemoteResource>();
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (MyRemoteResource resource : resources) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", resource.getName());
			rows.add(row);
		}
		// Only the name key is bound, to tvName in each res_lv_item row; type and url are not
		// shown.
		lvRes.setAdapter(new SimpleAdapter(this, rows, R.layout.res_lv_item,
				new String[] { "name" }, new int[] { R.id.tvName }));
	}

	// As on the other tabs: the Back key asks whether to exit the app.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.finish_msg);
			// The negative button carries "yes" here, so the exit steps run from BUTTON_NEGATIVE,
			// while the positive "no" only closes the dialog.
			builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
					((GlobalApp) getApplication()).getAllHandler()
							.obtainMessage(MessageDefine.EXIT).sendToTarget();
					dialog.dismiss();
					finish();
					// Killing the process after finish ends the whole app, not only this activity.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			builder.setPositiveButton(R.string.no, null);
			builder.show();
			// Returning true consumes the Back press, so the default handling does not finish the
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
