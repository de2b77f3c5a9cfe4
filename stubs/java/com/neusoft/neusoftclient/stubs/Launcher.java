package com.neusoft.neusoftclient.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.neusoft.neusoftclient.activity.TabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Stand-in for the phone's home screen: opens TabsActivity as the launcher icon does, lets the
 * app's threads run and prints what the screen shows. A user's steps may be given, comma
 * separated, in -Dsteps: "id=text" types into a field, "tap:id" taps a view, "tab:n" picks a tab,
 * "wait:s" lets s seconds pass. The phone's VPN consent dialog is accepted as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private TabsActivity tabs;

	@Test
	public void start() throws Exception {
		Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		tabs = Robolectric.buildActivity(TabsActivity.class, icon).setup().get();
		run(2);
		String steps = System.getProperty("steps", "");
		for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
			System.out.println("> " + step);
			if (step.startsWith("tap:")) {
				view(step.substring(4)).performClick();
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

	private View view(String name) {
		int id = tabs.getResources().getIdentifier(name, "id", tabs.getPackageName());
		return tabs.getTabHost().getCurrentView().findViewById(id);
	}

	private void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ShadowActivity.IntentForResult consent = shadowOf((Activity) tabs)
					.getNextStartedActivityForResult();
			if (consent != null) {
				Activity requester = tabs.getLocalActivityManager().getActivity(tabs.getTabHost()
						.getCurrentTabTag());
				shadowOf(requester).receiveResult(consent.intent, Activity.RESULT_OK, null);
			}
			Thread.sleep(100);
		}
	}

	private void print() {
		System.out.println("=== tab: " + tabs.getTabHost().getCurrentTabTag() + " ("
				+ tabs.getTabHost().getTabWidget().getTabCount() + " tabs)");
		print(tabs.getTabHost().getCurrentView(), "");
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
