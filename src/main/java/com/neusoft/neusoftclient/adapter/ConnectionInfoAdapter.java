/*
 * Adapter that shows a list of string maps as conninfo_item rows, putting each map's "name" and
 * "ip" values into two text views and reusing recycled rows through a ViewHolder kept in the
 * view's tag.
 */
package com.neusoft.neusoftclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.neusoftclient.R;

import java.util.HashMap;
import java.util.List;

public class ConnectionInfoAdapter extends BaseAdapter {
	private List<HashMap<String, String>> infoList = null;

	private LayoutInflater inflater = null;

	public ConnectionInfoAdapter(List<HashMap<String, String>> infoList,
			Context context) {
		this.infoList = infoList;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list view never calls getView for it.
		return infoList != null ? infoList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return infoList == null ? null : infoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a newly inflated row looks up its text views; a recycled row gets them back from
		// the tag, which saves the findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.conninfo_item, null);
			holder = new ViewHolder();
			holder.connName = (TextView) convertView
					.findViewById(R.id.connName);
			holder.connIP = (TextView) convertView.findViewById(R.id.connIP);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each map must hold both "name" and "ip"; their values overwrite whatever a recycled row
		// showed before.
		holder.connName.setText(infoList.get(position).get("name").toString());
		holder.connIP.setText(infoList.get(position).get("ip").toString());
		return convertView;
	}

	static class ViewHolder {
		public TextView connName;
		public TextView connIP;
	}
}
