package com.cyvinex.skrillexmusichot;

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
 * Plays Android's part for the services that the app starts: one instance of each, handed the
 * intents it was started with, in order. It also collects the local broadcasts named.
 */
final class TestHost {
    final Application context = RuntimeEnvironment.getApplication();
    /** The broadcasts not yet taken by await. */
    final List<Intent> received = new ArrayList<>();
    /** Every broadcast received, in order. */
    final List<Intent> history = new ArrayList<>();
    /** Every intent handed to a service, in order. */
    final List<Intent> started = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> hosted = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
            history.add(intent);
        }
    };

    TestHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private ServiceController<? extends Service> hosted(String name, Intent intent) throws Exception {
        ServiceController<? extends Service> service = hosted.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            hosted.put(name, service);
        }
        return service;
    }

    /** The hosted instance of a service, created if it is not running yet. */
    <T extends Service> T service(Class<T> type) throws Exception {
        return type.cast(hosted(type.getName(), null).get());
    }

    /** Lets activities bind the hosted instance of the service. */
    void bindable(Class<? extends Service> type) throws Exception {
        bindable.add(type.getName());
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, type),
                service(type).onBind(new Intent(context, type)));
    }

    void runStartedServices() throws Exception {
        for (Intent intent = shadowOf(context).getNextStartedService(); intent != null;
                intent = shadowOf(context).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (bindable.contains(name) && intent.getAction() == null) {
                continue; // Robolectric records a bind among the starts
            }
            started.add(intent);
            hosted(name, intent).get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the started services and the main thread until the condition holds. */
    void until(String what, BooleanSupplier condition) throws Exception {
        for (int wait = 0; wait < 1000; wait++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what + "; received " + received);
    }

    /** Waits for a broadcast whose action ends as given, and takes it. */
    Intent await(String action) throws Exception {
        Intent[] found = new Intent[1];
        until(action, () -> {
            for (Intent intent : received) {
                if (intent.getAction().endsWith(action)) {
                    found[0] = intent;
                    return received.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }

    void close() {
        for (ServiceController<? extends Service> service : hosted.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
