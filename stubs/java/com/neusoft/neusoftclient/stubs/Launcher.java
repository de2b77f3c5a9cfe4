/*
 * Runs as one Robolectric test. start opens the entry, then follows each step with a second of
 * run, where the main looper advances in tenths of a second while the JVM's other threads get real
 * time. Finally print walks the visible view tree, the latest dialog and the last toast.
 */
package com.neusoft.neusoftclient.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Stand-in for the phone's home screen: opens the app's launcher entry named in -Dentry
 * (TabsActivity unless told) as its icon does, lets the app's threads run and prints what the
 * screen shows. A user's steps may be given, comma separated, in -Dsteps: "id=text" types into a
 * field, "tap:id" touches a view with a finger, "tab:n" picks a tab, "wait:s" lets s seconds pass.
 * The phone's VPN consent dialog is accepted as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private Activity screen;
	private TabActivity tabs;

	@Test
	public void start() throws Exception {
		screen = open(System.getProperty("entry", "TabsActivity"));
		tabs = screen instanceof TabActivity ? (TabActivity) screen : null;
		run(2);
		String steps = System.getProperty("steps", "");
		for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
			System.out.println("> " + step);
			if (step.startsWith("tap:")) {
				touch(view(step.substring(4)));
			} else if (step.startsWith("tab:")) {
				tabs.getTabHost().setCurrentTab(Integer.parseInt(step.substring(4)));
			} else if (step.startsWith("wait:")) {
				run(Integer.parseInt(step.substring(5)));
			} else {
				String[] field = step.split("=", 2);
				((EditText) view(field[0])).setText(field[1]);
			}
			run(1);
		}
		print();
	}

	/** Opens the launcher entry of the manifest whose activity has this name, as its icon does. */
	public static Activity open(String entry) throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		for (ResolveInfo found : app.getPackageManager().queryIntentActivities(icon, 0)) {
			if (found.activityInfo.name.endsWith("." + entry)) {
				icon.setClassName(app, found.activityInfo.name);
			}
		}
		if (icon.getComponent() == null) {
			throw new IllegalArgumentException("no launcher entry " + entry);
		}
		return Robolectric.buildActivity(Class.forName(icon.getComponent().getClassName())
				.asSubclass(Activity.class), icon).setup().get();
	}

	private View view(String name) {
		int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
		return content().findViewById(id);
	}

	private View content() {
		return tabs != null ? tabs.getTabHost().getCurrentView() : screen.getWindow().getDecorView();
	}

	/** A finger's touch, down and up, as the phone delivers it: touch listeners and clicks get it. */
	public static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Any activity started for result is answered RESULT_OK with no data, not only the VPN
			// consent; on a phone the started activity chooses its own result.
			ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
			if (consent != null) {
				Activity requester = tabs == null ? screen : tabs.getLocalActivityManager()
						.getActivity(tabs.getTabHost().getCurrentTabTag());
				shadowOf(requester).receiveResult(consent.intent, Activity.RESULT_OK, null);
			}
			Thread.sleep(100);
		}
	}

	private void print() {
		System.out.println(tabs == null ? "=== screen: " + screen.getLocalClassName()
				: "=== tab: " + tabs.getTabHost().getCurrentTabTag() + " ("
						+ tabs.getTabHost().getTabWidget().getTabCount() + " tabs)");
		print(content(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("=== dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("=== last toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof ImageButton) {
			System.out.println(indent + "[" + view.getContentDescription() + "] " + name
					+ (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof CheckBox) {
			CheckBox box = (CheckBox) view;
			System.out.println(indent + (box.isChecked() ? "[x] " : "[ ] ") + name);
		} else if (view instanceof EditText) {
			EditText field = (EditText) view;
			CharSequence shown = field.getTransformationMethod() == null ? field.getText()
					: field.getTransformationMethod().getTransformation(field.getText(), field);
			System.out.println(indent + name + ": [" + shown + "]");
		} else if (view instanceof Button) {
			System.out.println(indent + "[" + ((Button) view).getText() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
