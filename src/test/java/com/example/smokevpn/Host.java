package com.example.smokevpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import unnamed.Result;
import unnamed.iz;

/**
 * Runs the app as Android and the Dart UI would around it: creates MainActivity, listens on both
 * event channels, sends method calls, and hands each service start or stop that Robolectric
 * records to SmokeVpnService, as Android would.
 */
final class Host {
    final ActivityController<MainActivity> activityController = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = activityController.get();
    final iz engine = activity.getFlutterEngine();
    final List<Object> statuses = new ArrayList<>();
    final List<Object> logs = new ArrayList<>();
    ServiceController<SmokeVpnService> service;
    private int startId;

    Host() {
        engine.listen(VpnChannels.STATUS_EVENTS, null, statuses::add);
        engine.listen(VpnChannels.LOG_EVENTS, null, logs::add);
    }

    Result call(String method, Object arguments) {
        return call(VpnChannels.METHOD, method, arguments);
    }

    /** Sends a call and runs what it set off on the main thread. */
    Result call(String channel, String method, Object arguments) {
        Result answer = engine.send(channel, method, arguments);
        idle();
        return answer;
    }

    /** Waits for an answer that work on another thread gives (listApps). */
    Result await(Result answer) {
        for (int i = 0; i < 500 && !answer.done; i++) {
            sleep();
            idle();
        }
        return answer;
    }

    /** Runs the main looper and Android's part of starting and stopping the service. */
    void idle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = app.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(SmokeVpnService.class, next).create();
            service.withIntent(next).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            destroyIfStopped(app);
        }
        destroyIfStopped(app);
    }

    private void destroyIfStopped(ShadowApplication app) {
        if (service != null && (shadowOf(service.get()).isStoppedBySelf() || app.getNextStoppedService() != null)) {
            destroyService();
        }
    }

    void destroyService() {
        if (service == null) return;
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
