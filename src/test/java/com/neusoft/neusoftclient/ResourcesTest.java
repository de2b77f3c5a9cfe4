package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.neusoftclient.activity.ResActivity;
import com.neusoft.neusoftclient.activity.TabsActivity;
import com.neusoft.neusoftclient.util.download.VPNServerOperate;

import org.junit.Test;

/** J10: once connected the first tab lists the user's web resources. */
public class ResourcesTest extends PhoneTest {

	@Test
	public void firstTabListsTheWebResourcesAndOpensOne() throws Exception {
		startGateway();
		TabsActivity tabs = startApp();
		ConnectionInfo alice = new ConnectionInfo();
		alice.setIp("127.0.0.1");
		alice.setUsername("alice");
		alice.setPassword("secret");
		// Downloads the resources to res.json, so the tab has them to list.
		new VPNServerOperate(alice, cacheFile("neusoftclient.ovpn").getPath(),
				cacheFile("ca.crt").getPath(), cacheFile("res.json").getPath()).downloadClientInfo();

		// As the login tab does once OpenVPN reports the tunnel up.
		tabs.changeTab2login(false);
		idle();
		// changeTab2login(false) leads to the home tab.
		assertEquals(tabs.getString(R.string.home), tabs.getTabHost().getCurrentTabTag());
		ResActivity res = (ResActivity) tabs.getLocalActivityManager()
				.getActivity(tabs.getString(R.string.home));
		ListView list = (ListView) res.findViewById(R.id.lvRes);
		// The remote desktop entry is not a web resource.
		assertEquals(2, list.getCount());
		// Rows keep the file's order, so Mail is second.
		assertEquals("Mail", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.tvName)).getText().toString());

		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(res).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// A tap opens the row's url in a view intent.
		assertEquals("http://10.10.0.5/", open.getDataString());
		// Back asks before the app ends, as on the other tabs.
		pressBack(res);
	}
}
