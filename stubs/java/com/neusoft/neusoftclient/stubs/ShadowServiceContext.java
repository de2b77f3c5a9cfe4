package com.neusoft.neusoftclient.stubs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's service manager: the app's own services are created once per app run;
 * bindService hands the connection the service's real binder and startService reaches
 * onStartCommand, both on the main thread. Services are never destroyed here, as a bound service
 * keeps running on stopService and stopSelf.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceContext extends ShadowContextImpl {
	private static final Map<String, Service> services = new HashMap<String, Service>();
	private static Object application;
	private static int startId;

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		// onBind runs at once on the caller's thread, on every bind. Android calls it once per
		// intent, on the main thread.
		final IBinder binder = service(intent).onBind(intent);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connection.onServiceConnected(intent.getComponent(), binder);
			}
		});
		return true;
	}

	@Implementation
	@Override
	protected ComponentName startService(final Intent intent) {
		final Service service = service(intent);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				service.onStartCommand(intent, 0, ++startId);
			}
		});
		return intent.getComponent();
	}

	private static synchronized Service service(Intent intent) {
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			services.clear();
		}
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
						.create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(name, e);
			}
			services.put(name, service);
		}
		return service;
	}
}
