/*
 * Keeps one activity per tab id, parented to the manager's parent and resumed once.
 */
package com.neusoft.neusoftclient.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's LocalActivityManager: starts a tab's activity once, as a child of the
 * tab host's activity, and hands its window to the TabHost.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject
	private LocalActivityManager realObject;
	private final Map<String, Activity> activities = new HashMap<String, Activity>();

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		Activity activity = activities.get(id);
		// Later intents for a known id are ignored; the platform's manager may relaunch on a
		// different intent.
		if (activity == null) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					activityClass(intent), intent);
			activity = controller.get();
			Activity parent = ReflectionHelpers.getField(realObject, "mParent");
			shadowOf(activity).setParent(parent);
			activities.put(id, activity);
			controller.create().start().postCreate(null).resume();
		}
		return activity.getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.get(id);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(intent.toString(), e);
		}
	}
}
