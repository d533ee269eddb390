package com.miletia.usnavy.militarysounds;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part for services, which Robolectric only records: creates each started service once,
 * calls its onStartCommand, waits for IntentService workers, hands the binders of the given bound
 * services to their bindings and idles the main looper, until nothing is left.
 */
public final class AndroidHost {
	private final Application application = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private final Set<Intent.FilterComparison> bindings = new HashSet<>();
	private int startId;

	/**
	 * A new host is a new process: the app's statics start empty.
	 */
	@SafeVarargs
	public AndroidHost(Class<? extends Service>... boundServices) {
		// Clearing the singleton makes getInstance build a new manager, so receivers registered by
		// earlier tests get nothing.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
		PlaylistManager.setCurrentPlaylist(null);
		for (Class<? extends Service> serviceClass : boundServices) {
			Intent intent = new Intent(application, serviceClass);
			bindings.add(new Intent.FilterComparison(intent));
			// The bound service is created here, before any start. bindService calls for this
			// intent get the binder from its onBind.
			shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
					service(serviceClass.getName()).onBind(intent));
		}
	}

	/** The service of that class, created on first use. */
	public Service service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return service;
	}

	public <T extends Activity> T launch(Class<T> activityClass) {
		T activity = Robolectric.buildActivity(activityClass).setup().get();
		run();
		return activity;
	}

	public void run() {
		// Repeats until one full pass finds the main looper idle and no service started. Work on
		// each side can post more work to the other.
		for (boolean busy = true; busy; ) {
			busy = false;
			for (Service service : services.values()) {
				if (service instanceof IntentService) {
					// mServiceLooper is the IntentService worker's looper. Idling it runs the
					// queued onHandleIntent calls on this thread.
					shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
				}
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; busy = true) {
				// Robolectric records a bindService call among the started services too.
				if (!bindings.contains(new Intent.FilterComparison(intent))) {
					// startId counts up across all services, not per service.
					service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
				}
			}
		}
	}

	/** Runs until the condition holds, for work on threads of its own; five seconds at most. */
	public void runUntil(BooleanSupplier condition) throws InterruptedException {
		// 500 passes of 10 ms give the five seconds. It returns without failing when the condition
		// never holds, so callers check the condition again.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			run();
		}
	}
}
