package com.app.fivetrashmetalband;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the tests: runs each service that the app starts, one instance a
 * service class, and records the local broadcasts of the given actions.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Set<Class<?>> held = new HashSet<>();
	private final Set<Class<?>> bound = new HashSet<>();
	private final List<Intent> heldIntents = new ArrayList<>();
	private int startId;

	Host(String... actions) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The service of that class, created the first time. */
	@SuppressWarnings("unchecked")
	<T extends Service> ServiceController<T> controller(Class<T> type) {
		return (ServiceController<T>) services.computeIfAbsent(type, c -> Robolectric.buildService(type).create());
	}

	/** Hands the service's binder to those that bind it. Robolectric records a binding as a start: Android would not start it. */
	<T extends Service> T bind(Class<T> type) {
		T service = controller(type).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent()));
		bound.add(type);
		return service;
	}

	/** Leaves the intents started for that service class waiting until release. */
	void hold(Class<?> type) {
		held.add(type);
	}

	void release(Class<?> type) {
		held.remove(type);
		List<Intent> waiting = new ArrayList<>(heldIntents);
		heldIntents.clear();
		waiting.forEach(this::start);
	}

	void start(Intent intent) {
		Class<? extends Service> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (bound.contains(type) && intent.getAction() == null) {
			return;
		}
		if (held.contains(type)) {
			heldIntents.add(intent);
		} else {
			controller(type).withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Idles the main looper and runs the started services until the condition holds, for ten seconds at most. */
	void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The last recorded broadcast of that action, or null. */
	Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (action.equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	void destroy() {
		services.values().forEach(ServiceController::destroy);
		services.clear();
	}
}
