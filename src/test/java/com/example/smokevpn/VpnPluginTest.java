/*
 * Tests the method and event channels the app registers, calling them through Host as the Dart UI
 * would. It covers connect with and without VPN consent, status and stats, disconnect, reconnect,
 * key generation, app listing, the notification permission, battery and settings screens, and
 * event delivery. config() builds the map connect expects, and connect() drives it with consent
 * already held; SmokeVpnServiceTest reuses both. Robolectric shadows supply packages, permissions,
 * the clock, device brand and started activities, and tearDown destroys any service a test left
 * running.
 */
package com.example.smokevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.Result;

@RunWith(RobolectricTestRunner.class)
public class VpnPluginTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.destroyService();
    }

    /**
     * Builds a new mutable map on each call, so a test can change entries without affecting other
     * tests. dns is one comma-separated string, and both keys are Base64 text.
     */
    static Map<String, Object> config() {
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("serverIps", Arrays.asList("127.0.0.1"));
        cfg.put("serverPort", 51820);
        cfg.put("myKey", "bXlLZXk=");
        cfg.put("serverKey", "c2VydmVyS2V5");
        cfg.put("dns", "1.1.1.1, 9.9.9.9");
        cfg.put("serverDisplay", "Home");
        return cfg;
    }

    /** Connects with the VPN consent already held. */
    static void connect(Host host, Map<String, Object> cfg) {
        // A null prepare result makes VpnService.prepare report consent as already held. connect
        // then starts the service without a consent activity, and its answer is done once Host has
        // idled.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(host.call("connect", cfg).done);
    }

    @Test
    public void startRegistersBothPluginsOnTheirChannels() {
        // Before any connect the status is 0; the integrity channel answers available as true, and
        // an unknown method answers notImplemented.
        assertEquals("Smoke VPN", host.activity.getString(R.string.app_name));
        assertEquals(0, host.call("status", null).value);
        assertEquals(Boolean.TRUE, host.call("wasel/play_integrity", "available", null).value);
        assertTrue(host.call("nope", null).notImplemented);
    }

    @Test
    public void keygenGivesAFreshKeyEachCall() {
        String first = (String) host.call("keygen", null).value;
        String second = (String) host.call("keygen", null).value;
        // Each key decodes from standard Base64 to 32 bytes, and two calls give different keys.
        assertEquals(32, Base64.getDecoder().decode(first).length);
        assertNotEquals(first, second);
    }

    @Test
    public void connectAfterConsentStartsTheTunnel() {
        Result answer = host.call("connect", config());
        // With no consent held, the answer stays pending until the consent activity returns.
        // RESULT_OK then starts the service, the statuses run 1, 1, 2, and the server display is
        // saved to prefs.
        assertFalse(answer.done);
        Intent consent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(consent, Activity.RESULT_OK, null);
        host.idle();
        assertTrue(answer.done);
        assertNull(answer.code);
        assertEquals(Arrays.asList(1, 1, 2), host.statuses);
        Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("Smoke VPN \u00B7 Home", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Home", ConfigBundle.Companion.fromPrefs(host.activity).getServerDisplay());
    }

    @Test
    public void connectIsRefusedWithoutConsentAndStartsAtOnceWithIt() {
        // A cancelled consent answers VPN_PERMISSION_DENIED and starts no service; the next
        // connect, with consent held, opens no consent activity.
        Result refused = host.call("connect", config());
        Intent consent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        host.idle();
        assertEquals("VPN_PERMISSION_DENIED", refused.code);
        assertNull(host.service);

        connect(host, config());
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        assertEquals(2, host.call("status", null).value);
    }

    @Test
    public void statusAndStatsReportTheTunnel() {
        connect(host, config());
        assertEquals(2, host.call("status", null).value);
        Map<?, ?> stats = (Map<?, ?>) host.call("stats", null).value;
        assertEquals(Boolean.TRUE, stats.get("running"));
        assertEquals(2, stats.get("status"));
        assertEquals(Boolean.FALSE, stats.get("killSwitch"));
        // sinceMs is positive once connected, and rx and tx are only checked to be present.
        assertTrue((Long) stats.get("sinceMs") > 0);
        assertEquals("Home", stats.get("server"));
        assertTrue(stats.containsKey("rx") && stats.containsKey("tx"));
    }

    @Test
    public void statusStopsAStaleServiceOnlyAfterTheGracePeriod() {
        // connect is sent without consent, so no service runs, and notification 1 is posted by
        // hand as a leftover. At 10 seconds status leaves both alone. At 16 it answers 0, issues a
        // stop and cancels notification 1, so the grace period ends between those two times.
        host.call("connect", config());
        NotificationManager nm = host.activity.getSystemService(NotificationManager.class);
        nm.notify(1, new Notification());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // engine.send is used instead of host.call because Host.idle would take the recorded stop
        // off the queue before the check below could see it.
        host.engine.send(VpnChannels.METHOD, "status", null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertNotNull(shadowOf(nm).getNotification(1));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertEquals(0, host.engine.send(VpnChannels.METHOD, "status", null).value);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void disconnectStopsTheTunnelAndTheService() {
        connect(host, config());
        // The service object is kept before disconnecting, because Host drops its controller once
        // the stop destroys the service.
        SmokeVpnService service = host.service.get();
        host.call("disconnect", null);
        assertEquals(0, host.statuses.get(host.statuses.size() - 1));
        assertNull(host.service);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, host.call("status", null).value);
    }

    @Test
    public void kickReconnectOnlyWhileRunningAndForgetConfigDropsTheSavedOne() {
        // kickReconnect answers false with no tunnel; while connected it answers true and the
        // statuses run 1 then 2.
        assertEquals(Boolean.FALSE, host.call("kickReconnect", null).value);
        connect(host, config());
        host.statuses.clear();
        assertEquals(Boolean.TRUE, host.call("kickReconnect", null).value);
        assertEquals(Arrays.asList(1, 2), host.statuses);

        // forgetConfig clears the saved config, which reads back with an empty serverIps list.
        host.call("forgetConfig", null);
        assertTrue(ConfigBundle.Companion.fromPrefs(host.activity).getServerIps().isEmpty());
    }

    /**
     * Installs a package with the given flags and the label "Label of <pkg>". launchable adds a
     * resolve entry for the MAIN/LAUNCHER intent; the test below shows that listApps leaves out an
     * app without one.
     */
    private static void install(String pkg, int flags, boolean launchable) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = "Label of " + pkg;
        shadowOf(pm).installPackage(info);
        if (launchable) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new android.content.pm.ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            shadowOf(pm).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
    }

    @Test
    public void listAppsAnswersEveryWaitingCallerWithTheLaunchableApps() {
        install("com.other.app", 0, true);
        install("com.sys.app", ApplicationInfo.FLAG_SYSTEM, true);
        install("com.sys.updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, true);
        install("com.hidden.app", 0, false);
        // The two sends don't idle, so three callers are waiting at once; all of them get the same
        // list.
        Result first = host.engine.send(VpnChannels.METHOD, "listApps", null);
        Result second = host.engine.send(VpnChannels.METHOD, "listApps", null);
        Result third = host.await(host.call("listApps", null));
        host.await(first);
        host.await(second);

        // Only the three launchable apps come back. system is true for the plain system app only,
        // and false for the updated system app and the user app.
        List<?> apps = (List<?>) third.value;
        assertEquals(apps, first.value);
        assertEquals(apps, second.value);
        Map<String, Object> other = new HashMap<>();
        other.put("package", "com.other.app");
        other.put("label", "Label of com.other.app");
        other.put("system", false);
        assertTrue(apps.contains(other));
        assertEquals(3, apps.size());
        for (Object app : apps) {
            Map<?, ?> m = (Map<?, ?>) app;
            assertEquals(m.get("package").equals("com.sys.app"), m.get("system"));
        }
    }

    @Test
    public void notificationPermissionIsAskedAndAnswered() {
        // Notifications start disallowed. requestNotifications asks for POST_NOTIFICATIONS and
        // answers with whatever grant comes back through onRequestPermissionsResult.
        assertEquals(Boolean.FALSE, host.call("notificationsAllowed", null).value);
        Result granted = host.call("requestNotifications", null);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, granted.value);

        Result dismissed = host.call("requestNotifications", null);
        // Empty permission and result arrays, as when the dialog is dismissed, answer false.
        host.activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(Boolean.FALSE, dismissed.value);
    }

    @Test
    public void batteryStatusAndSettingsScreens() {
        PowerManager pm = host.activity.getSystemService(PowerManager.class);
        // ignoring comes from PowerManager. miui stays false when only the brand is set and turns
        // true once the manufacturer is Xiaomi.
        shadowOf(pm).setIgnoringBatteryOptimizations(host.activity.getPackageName(), true);
        Map<?, ?> battery = (Map<?, ?>) host.call("batteryStatus", null).value;
        assertEquals(Boolean.TRUE, battery.get("ignoring"));
        assertEquals(Boolean.FALSE, battery.get("miui"));
        ShadowBuild.setBrand("Redmi");
        assertEquals(Boolean.FALSE, ((Map<?, ?>) host.call("batteryStatus", null).value).get("miui"));
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals(Boolean.TRUE, ((Map<?, ?>) host.call("batteryStatus", null).value).get("miui"));

        // The three settings calls start, in turn, the battery-exemption request for this
        // package's URI, the VPN settings screen and a component in com.miui.securitycenter for
        // autostart.
        host.call("requestIgnoreBattery", null);
        Intent battery1 = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery1.getAction());
        assertEquals("package:com.example.smokevpn", battery1.getDataString());
        host.call("openVpnSettings", null);
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(host.activity).getNextStartedActivity().getAction());
        host.call("openAutostart", null);
        assertEquals(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                shadowOf(host.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void settingsScreensFallBackWhenNothingHandlesTheIntent() {
        // With activity checks on, an intent that nothing resolves can't be started. Only the
        // fallback intents get resolve entries, so each call must switch to its fallback: general
        // settings, the battery optimization list and the app details screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PackageManager pm = host.activity.getPackageManager();
        for (Intent fallback : new Intent[]{new Intent(Settings.ACTION_SETTINGS),
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.example.smokevpn"))}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new android.content.pm.ActivityInfo();
            ri.activityInfo.packageName = "com.android.settings";
            ri.activityInfo.name = fallback.getAction();
            shadowOf(pm).addResolveInfoForIntent(fallback, ri);
        }
        host.call("openVpnSettings", null);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        host.call("requestIgnoreBattery", null);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(host.activity).getNextStartedActivity().getAction());
        // openAutostart answers null even when it falls back to the app details screen.
        assertNull(host.call("openAutostart", null).value);
        Intent details = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.smokevpn", details.getDataString());
    }

    @Test
    public void androidIdIsAnswered() {
        // The value goes into Settings.Secure so that androidId has something to return.
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", host.call("androidId", null).value);
    }

    @Test
    public void eventsReachTheListenersUntilTheyCancel() {
        connect(host, config());
        assertEquals(Arrays.asList(1, 1, 2), host.statuses);
        // The first log names the server as ip:port. After both listeners cancel, a reconnect adds
        // no events, so the counts stay at 3 and 1.
        assertTrue(host.logs.get(0).toString().contains("127.0.0.1:51820"));
        host.engine.cancel(VpnChannels.STATUS_EVENTS, null);
        host.engine.cancel(VpnChannels.LOG_EVENTS, null);
        host.call("kickReconnect", null);
        // host.call has already idled; this extra idle runs anything still queued before the
        // counts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, host.statuses.size());
        assertEquals(1, host.logs.size());
    }
}
