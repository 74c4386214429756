/*
 * Plays the Dart UI's calls in order and prints each answer followed by the events it set off, so
 * the console shows the whole flow; it asserts nothing. The calls are key, app list, battery,
 * connect with consent, status, stats, reconnect, disconnect and token.
 */
package com.example.smokevpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Result;

/**
 * The app's start (README): runs MainActivity in Robolectric and plays the Dart UI's part over
 * the channels, printing each answer and every status and log event.
 */
@RunWith(RobolectricTestRunner.class)
public class SmokeVpnExample {
    private final Host host = new Host();

    /**
     * Events are cleared after printing, so each answer lists only the events that came since the
     * previous show.
     */
    private void show(String call, Result answer) {
        System.out.println(call + " -> " + answer);
        for (Object status : host.statuses) System.out.println("    status event: " + status);
        for (Object line : host.logs) System.out.println("    log event: " + line);
        host.statuses.clear();
        host.logs.clear();
    }

    @Test
    public void run() {
        // The generated key is reused below as myKey in the connect config.
        Result key = host.call("keygen", null);
        show("keygen", key);
        // listApps answers from another thread, so await polls until the result is done.
        show("listApps", host.await(host.call("listApps", null)));
        show("batteryStatus", host.call("batteryStatus", null));

        Map<String, Object> config = VpnPluginTest.config();
        config.put("myKey", key.value);
        config.put("killSwitch", false);
        Result connect = host.call("connect", config);
        // With no consent held, connect starts the consent activity and leaves its answer pending;
        // returning RESULT_OK to the activity grants it.
        Intent consent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        System.out.println("connect asks for the VPN consent; the user grants it");
        shadowOf(host.activity).receiveResult(consent, Activity.RESULT_OK, null);
        // idle runs the service start that the granted consent queued, which is what completes the
        // connect answer shown next.
        host.idle();
        show("connect " + config, connect);
        show("status", host.call("status", null));
        show("stats", host.call("stats", null));
        show("kickReconnect", host.call("kickReconnect", null));
        show("disconnect", host.call("disconnect", null));
        show("status", host.call("status", null));
        show("requestToken", host.call("wasel/play_integrity", "requestToken",
                Collections.singletonMap("nonce", "c21va2UtdnBuLWV4YW1wbGU")));
    }
}
