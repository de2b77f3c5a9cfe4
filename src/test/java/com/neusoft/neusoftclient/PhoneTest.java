package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.neusoftclient.activity.AddConnectInfoActivity;
import com.neusoft.neusoftclient.activity.LoginActivity;
import com.neusoft.neusoftclient.activity.TabsActivity;
import com.neusoft.neusoftclient.stubs.Launcher;
import com.neusoft.neusoftclient.util.db.ConnectionInfoDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Each test is one run of the app on the Robolectric phone, with the gateway stand-in when it
 * asks for it; OpenVPN stand-ins the app left running are stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
	/**
	 * The gateway process, or null while none runs.
	 */
	private Process gateway;

	@Before
	public void newAppProcess() {
		// A new app process starts with no database helper.
		ReflectionHelpers.setStaticField(ConnectionInfoDBHelper.class, "myDB", null);
	}

	@After
	public void stopStandIns() throws InterruptedException {
		stopGateway();
		// OpenVPN processes started under this JVM are found by their command line, so no test
		// inherits one still running.
		for (ProcessHandle openVpn : openVpnProcesses()) {
			openVpn.destroy();
		}
	}

	protected void startGateway() throws IOException {
		// Error output is merged into standard output, so the single reader below drains both.
		gateway = new ProcessBuilder("python3", "stubs/gateway.py").redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		String first = out.readLine();
		// The first line must announce that the gateway is listening, so connects made after this
		// point are not refused for being early.
		assertTrue(String.valueOf(first), first != null && first.startsWith("gateway listening"));
		// The rest of the output is drained on its own thread, so the gateway never blocks on a
		// full pipe.
		new Thread() {
			public void run() {
				try {
					while (out.readLine() != null) {
					}
				} catch (IOException e) {
				}
			}
		}.start();
	}

	protected void stopGateway() throws InterruptedException {
		if (gateway != null) {
			gateway.destroy();
			// Waits for the process to end, so its port is free before the next start.
			gateway.waitFor();
			gateway = null;
		}
	}

	protected static List<ProcessHandle> openVpnProcesses() {
		// descendants() includes children of children, not only direct children.
		return ProcessHandle.current().descendants()
				.filter(p -> p.info().commandLine().orElse("").contains("miniopenvpn"))
				.collect(Collectors.toList());
	}

	protected static GlobalApp app() {
		return (GlobalApp) RuntimeEnvironment.getApplication();
	}

	protected static File cacheFile(String name) {
		return new File(app().getCacheDir(), name);
	}

	protected static String read(String cacheFile) throws IOException {
		return new String(Files.readAllBytes(cacheFile(cacheFile).toPath()), "UTF-8");
	}

	/** The newest broadcast the app sent with this action, or null. */
	protected static Intent sentBroadcast(String action) {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// Searched from the end, so the newest match wins.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	protected static Intent lastBroadcast(String action) {
		Intent intent = sentBroadcast(action);
		assertNotNull("no broadcast " + action, intent);
		return intent;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the app's main thread and its other threads run until done holds; the main thread's
	 * clock goes on with the real one, so delayed tasks come due.
	 */
	protected static void runUntil(String what, Callable<Boolean> done, int seconds) throws Exception {
		// 1000L keeps the product in long arithmetic.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Runs the work already posted before the first check.
		idle();
		while (!done.call()) {
			// Fails with the given description once the real clock passes the deadline.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			step();
		}
	}

	protected static void runFor(int millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/**
	 * The real sleep lets the app's other threads work. The main looper's clock then moves by the
	 * same 50 ms, so delayed posts come due.
	 */
	private static void step() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	protected static boolean toastShown(int text) {
		// Only the latest toast is compared.
		return app().getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	/** The user answers the phone's VPN consent dialog, if the app asked for it. */
	protected static boolean answerVpnConsent(Activity asker, int result) {
		ShadowActivity.IntentForResult consent = shadowOf(asker).getNextStartedActivityForResult();
		// Returns false while nothing has been asked, so runUntil can poll on it.
		if (consent == null) {
			return false;
		}
		shadowOf(asker).receiveResult(consent.intent, result, null);
		return true;
	}

	/**
	 * Connects from the login tab, with the gateway gone once the configuration is downloaded:
	 * OpenVPN runs, attached to the app, and keeps trying to reach the tunnel.
	 */
	protected void connectWithTheTunnelDown(final LoginActivity login) throws Exception {
		startGateway();
		connect(login, "127.0.0.1", "alice", "secret");
		runUntil("the VPN consent request",
				() -> shadowOf(login).peekNextStartedActivityForResult() != null, 20);
		// The gateway is stopped after the download but before consent, so OpenVPN then cannot
		// reach the tunnel.
		stopGateway();
		answerVpnConsent(login, Activity.RESULT_OK);
		runUntil("OpenVPN attached", () -> app().isAttached() && !openVpnProcesses().isEmpty(), 20);
	}

	/** Connects from the login tab with the gateway up, until OpenVPN ends at the tunnel's refusal. */
	protected void connectUntilTheTunnelIsRefused(final LoginActivity login) throws Exception {
		startGateway();
		connect(login, "127.0.0.1", "alice", "secret");
		// Answers the consent as soon as the app asks for it.
		runUntil("the VPN consent request", () -> answerVpnConsent(login, Activity.RESULT_OK), 20);
		runUntil("the app's answer to OpenVPN's Cannot open TUN",
				() -> toastShown(R.string.no_ip_addresss), 30);
		// Waits for OpenVPN to exit on its own.
		runUntil("OpenVPN to end", () -> openVpnProcesses().isEmpty(), 10);
	}

	/** The activity that the given one started, created and shown. */
	protected static <T extends Activity> T follow(Activity from, Class<T> started) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails if the activity started was a different one.
		assertEquals(started.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(started, intent).setup().get();
		idle();
		return activity;
	}

	/** The activity that the phone's home screen opens for this launcher entry of the manifest. */
	protected static <T extends Activity> T openFromLauncher(Class<T> entry) throws Exception {
		T activity = entry.cast(Launcher.open(entry.getSimpleName()));
		idle();
		return activity;
	}

	protected TabsActivity startApp() {
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		idle();
		return tabs;
	}

	/** Back pressed on a tab: the app's question whether to exit. */
	protected static AlertDialog pressBack(Activity tab) {
		// Both key down and key up are sent, as a real back press does.
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tab.getString(R.string.finish_msg), shadowOf(ask).getMessage());
		return ask;
	}

	/** Picks a tab, as a tap on it does, and gives its activity. */
	protected static Activity showTab(TabsActivity tabs, int index) {
		tabs.getTabHost().setCurrentTab(index);
		idle();
		// The tab's activity is found under the current tab's tag.
		return tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
	}

	protected static LoginActivity loginTab(TabsActivity tabs) {
		// The login tab's activity is stored under the login string.
		return (LoginActivity) tabs.getLocalActivityManager().getActivity(tabs.getString(R.string.login));
	}

	protected static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	protected static String text(Activity activity, int view) {
		return ((TextView) activity.findViewById(view)).getText().toString();
	}

	protected static boolean shown(Activity activity, int view) {
		return activity.findViewById(view).getVisibility() == View.VISIBLE;
	}

	/** The form for a new saved connection. */
	protected static AddConnectInfoActivity newForm() {
		AddConnectInfoActivity form = Robolectric.buildActivity(AddConnectInfoActivity.class)
				.setup().get();
		idle();
		return form;
	}

	protected static void save(AddConnectInfoActivity form, String name, String server, String user,
			String password) {
		type(form, R.id.connect_name, name);
		type(form, R.id.connect_server, server);
		type(form, R.id.connect_username, user);
		type(form, R.id.connect_password, password);
		form.findViewById(R.id.connect_info_save).performClick();
		idle();
	}

	/** Login tab: server, user and password typed, Connect tapped. */
	protected static void connect(LoginActivity login, String server, String user, String password) {
		type(login, R.id.connect_server, server);
		type(login, R.id.connect_username, user);
		type(login, R.id.connect_password, password);
		// No idle here; the caller decides how long the app runs.
		login.findViewById(R.id.connect).performClick();
	}
}
