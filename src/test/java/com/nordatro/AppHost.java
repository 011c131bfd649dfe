package com.nordatro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: Android creates each started service and
 * hands it the intents; Robolectric only records them.
 */
final class AppHost {

    /**
     * One instance per service class, because Android runs at most one instance of a service.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /** The running instance of the service class, created when there is none. */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // Only onCreate runs here. The instance stays until finish removes an IntentService.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** Hands the intent to its service's onStartCommand, without waiting for the service's work. */
    Service start(Intent intent) throws ClassNotFoundException {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        // Each start gets a new id.
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** Waits until an IntentService has handled its intents, then destroys it, as it stops itself. */
    void finish(Service service) {
        if (service instanceof IntentService) {
            // IntentService handles its intents on its own looper, kept in this platform field.
            // Idling that looper runs them.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
            // Removed before onDestroy, so the next start creates a fresh instance, as Android
            // does after stopSelf.
            services.remove(service.getClass());
            service.onDestroy();
        }
        // Delivers main-thread work the service posted, such as local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services that the app started, and the ones they start, until none is left. */
    void runStartedServices() throws ClassNotFoundException {
        // Idles first so that work already posted can start its services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started while one finishes are queued and taken in turn.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            finish(start(intent));
        }
    }

    /** Runs main-thread work until the condition holds, for work on threads of its own. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 20 s limit. Checks every 10 ms and runs main-thread work between checks, because
        // broadcasts arrive there.
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records the local broadcasts with the given actions. */
    static List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter lists all of its categories. Adding DEFAULT also
        // lets intents carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Filled on the main thread, so read it only after that looper has idled.
        return received;
    }
}
