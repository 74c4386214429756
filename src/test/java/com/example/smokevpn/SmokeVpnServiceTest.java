/*
 * Drives SmokeVpnService through Host and checks what the user and the system see. It looks at the
 * foreground notification's title, text and actions, the tunnels recorded by
 * ShadowVpnServiceBuilder, the status and log events, and the state the companion shares. Most
 * tests connect through VpnPluginTest.connect and then act on the service: they press notification
 * actions, call its callbacks, fire network callbacks or start it with an intent, and let
 * Host.idle carry out the starts and stops. The builder's record of established tunnels is static,
 * so the constructor empties it for each test, and tearDown destroys any service still running.
 */
package com.example.smokevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import com.android.internal.net.VpnConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import tun.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class SmokeVpnServiceTest {
    private final Host host = new Host();

    public SmokeVpnServiceTest() {
        // The established list outlives a test instance; clearing it lets session order and tunnel
        // indexes start from zero in each test.
        ShadowVpnServiceBuilder.established.clear();
    }

    @After
    public void tearDown() {
        // Destroying here ends the service even when a test fails before disconnecting.
        host.destroyService();
    }

    private Notification notification(int id) {
        return shadowOf(host.activity.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String text() {
        return notification(SmokeVpnService.NOTIF_ID).extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Sends the pending intent of each action whose title equals the label, then idles so Host
     * carries out the service start or stop it caused.
     */
    private void press(Notification n, String label) throws PendingIntent.CanceledException {
        for (Notification.Action action : n.actions) {
            if (action.title.toString().equals(label)) action.actionIntent.send();
        }
        host.idle();
    }

    /**
     * Lists session names in the order the tunnels were established, so one list shows the
     * kill-switch and real tunnels in sequence.
     */
    private static List<String> sessions() {
        List<String> out = new ArrayList<>();
        for (VpnConfig c : ShadowVpnServiceBuilder.established) out.add(c.session);
        return out;
    }

    @Test
    public void notificationActionsDisconnectAndConnect() throws Exception {
        // A plain connect offers one action; pressing Disconnect destroys the service and takes it
        // out of the foreground.
        VpnPluginTest.connect(host, VpnPluginTest.config());
        SmokeVpnService service = host.service.get();
        Notification connected = notification(SmokeVpnService.NOTIF_ID);
        assertEquals(1, connected.actions.length);
        press(connected, "Disconnect");
        assertNull(host.service);
        assertTrue(shadowOf(service).isForegroundStopped());

        Map<String, Object> cfg = VpnPluginTest.config();
        cfg.put("killSwitch", true);
        VpnPluginTest.connect(host, cfg);
        // Status 0 with the kill switch on keeps the service up, and its notification then carries
        // two actions; pressing Connect brings the status back to 2 and shows zeroed traffic.
        host.service.get().onStatus(0);
        host.idle();
        Notification holding = notification(SmokeVpnService.NOTIF_ID);
        assertEquals(2, holding.actions.length);
        press(holding, "Connect");
        assertEquals(2, SmokeVpnService.Companion.getLastStatus());
        assertEquals("Connected \u00B7 \u2193 0 B \u2191 0 B", text());
    }

    @Test
    public void systemStartUsesTheSavedConfigOrStops() {
        // A null intent to onStartCommand is the shape of a restart by the system. With no saved
        // config the service stops itself and running turns false.
        host.service = Robolectric.buildService(SmokeVpnService.class).create();
        host.service.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertFalse(SmokeVpnService.Companion.getRunning());
        host.destroyService();

        // Once a config is saved to prefs, the same null-intent start reconnects with it, logs the
        // restart first and names the server in the foreground title.
        ConfigBundle.Companion.fromMap(VpnPluginTest.config()).saveToPrefs(host.activity);
        host.service = Robolectric.buildService(SmokeVpnService.class).create();
        host.service.get().onStartCommand(null, 0, 1);
        host.idle();
        assertEquals(2, SmokeVpnService.Companion.getLastStatus());
        assertTrue(host.logs.get(0).toString().endsWith("restarted by the system after a kill; reconnecting with the last config"));
        assertEquals("Smoke VPN \u00B7 Home", shadowOf(host.service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void killSwitchBlocksTrafficWhileConnectingAndAfterADropButNotAfterAStop() throws Exception {
        Map<String, Object> cfg = VpnPluginTest.config();
        cfg.put("killSwitch", true);
        VpnPluginTest.connect(host, cfg);
        assertEquals(Arrays.asList("Smoke VPN kill switch", "Smoke VPN"), sessions());
        assertEquals("10.8.0.2/24", ShadowVpnServiceBuilder.established.get(1).addresses.get(0).toString());
        assertEquals(Arrays.asList("1.1.1.1", "9.9.9.9"), ShadowVpnServiceBuilder.established.get(1).dnsServers);

        host.service.get().onStatus(0);
        host.idle();
        assertEquals("Smoke VPN kill switch", sessions().get(2));
        assertEquals("169.254.113.1/32", ShadowVpnServiceBuilder.established.get(2).addresses.get(0).toString());
        assertEquals("Tunnel down: the kill switch is blocking traffic", text());
        assertEquals(Boolean.TRUE, SmokeVpnService.Companion.stats().get("killSwitch"));

        // The Connect press and the user's disconnect add only one tunnel between them, so a stop
        // by the user doesn't raise another kill-switch tunnel.
        press(notification(SmokeVpnService.NOTIF_ID), "Connect");
        host.call("disconnect", null);
        assertEquals(4, sessions().size());
    }

    @Test
    public void revokeOrALostInterfaceTellsTheUserAndStops() {
        VpnPluginTest.connect(host, VpnPluginTest.config());
        // After onRevoke the service reports status 0, is destroyed, and posts a separate notice
        // under id 2.
        host.service.get().onRevoke();
        host.idle();
        assertNull(host.service);
        assertEquals(0, host.statuses.get(host.statuses.size() - 1));
        Notification notice = notification(2);
        assertEquals("VPN disconnected", notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notice.extras.getString(Notification.EXTRA_TEXT).startsWith("Another VPN app took over"));

        // Cancelling notice 2 first means the later title check can only pass if a new notice was
        // posted for the lost network.
        host.activity.getSystemService(NotificationManager.class).cancel(2);
        VpnPluginTest.connect(host, VpnPluginTest.config());
        Network tun = ShadowNetwork.newInstance(7);
        ConnectivityManager cm = host.activity.getSystemService(ConnectivityManager.class);
        // Each registered callback sees network 7 become available and then lost; after the loss
        // the service is gone and notice 2 is posted again.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(tun);
        host.idle();
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(tun);
        host.idle();
        assertNull(host.service);
        assertEquals("VPN disconnected", notification(2).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bypassedAppsAreLeftOutOfTheTunnel() {
        Map<String, Object> cfg = VpnPluginTest.config();
        // Only installed packages reach the disallowed list: the app's own package stays and
        // not.installed is dropped.
        cfg.put("bypassApps", Arrays.asList("com.example.smokevpn", "not.installed"));
        VpnPluginTest.connect(host, cfg);
        assertEquals(Arrays.asList("com.example.smokevpn"), ShadowVpnServiceBuilder.established.get(0).disallowedApplications);
    }

    @Test
    public void notificationShowsTheSessionTrafficInReadableUnits() {
        VpnPluginTest.connect(host, VpnPluginTest.config());
        // 1_572_864 bytes is 1.5 × 1,048,576 and shows as "1.5 MB", while 1536 bytes is 1.5 × 1024
        // but shows as "1 KB". The text refreshes as the main looper advances 5 seconds.
        SmokeVpnService.Companion.setSessionRx(1_572_864L);
        SmokeVpnService.Companion.setSessionTx(1536L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Connected \u00B7 \u2193 1.5 MB \u2191 1 KB", text());
        // 3L << 30 is 3 × 1,073,741,824 bytes and shows with two decimals as "3.00 GB"; 100 stays
        // in bytes.
        SmokeVpnService.Companion.setSessionRx(3L << 30);
        SmokeVpnService.Companion.setSessionTx(100L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Connected \u00B7 \u2193 3.00 GB \u2191 100 B", text());
    }

    @Test
    public void serverLabelFallsBackFromDisplayToTlsNameToFirstIp() {
        Map<String, Object> cfg = VpnPluginTest.config();
        // With serverDisplay empty, the stats server falls to tlsServername; with both empty, the
        // title shows the first entry of serverIps.
        cfg.put("serverDisplay", "");
        cfg.put("tlsServername", "vpn.example.org");
        VpnPluginTest.connect(host, cfg);
        assertEquals("vpn.example.org", SmokeVpnService.Companion.stats().get("server"));
        host.call("disconnect", null);
        cfg.put("tlsServername", "");
        VpnPluginTest.connect(host, cfg);
        assertEquals("Smoke VPN \u00B7 127.0.0.1", notification(SmokeVpnService.NOTIF_ID).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void connectActionIsIgnoredWhileUpAndStopsWithoutASavedServer() throws Exception {
        VpnPluginTest.connect(host, VpnPluginTest.config());
        // A connect intent while the tunnel is up adds no log line and leaves the status at 2.
        int logs = host.logs.size();
        host.activity.startService(new android.content.Intent(host.activity, SmokeVpnService.class)
                .setAction(SmokeVpnService.ACTION_CONNECT));
        host.idle();
        assertEquals(logs, host.logs.size());
        assertEquals(2, SmokeVpnService.Companion.getLastStatus());

        // After forgetConfig the same intent finds no saved server, so the service stops and
        // running is false.
        host.call("forgetConfig", null);
        host.activity.startService(new android.content.Intent(host.activity, SmokeVpnService.class)
                .setAction(SmokeVpnService.ACTION_CONNECT));
        host.idle();
        assertNull(host.service);
        assertFalse(SmokeVpnService.Companion.getRunning());
    }

    @Test
    public void aNetworkChangeKicksAReconnect() {
        VpnPluginTest.connect(host, VpnPluginTest.config());
        host.statuses.clear();
        ConnectivityManager cm = host.activity.getSystemService(ConnectivityManager.class);
        // The callbacks are copied once, so the loop drives those registered at connect time even
        // if the service changes its registrations.
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        // Network 100 is offered twice and then 101; across the three, exactly one reconnect
        // happens, seen as statuses 1 then 2 with a "network changed" log.
        for (int net : new int[]{100, 100, 101}) {
            for (ConnectivityManager.NetworkCallback cb : callbacks) cb.onAvailable(ShadowNetwork.newInstance(net));
            host.idle();
        }
        assertEquals(Arrays.asList(1, 2), host.statuses);
        assertTrue(host.logs.get(host.logs.size() - 1).toString().contains("network changed"));
    }
}
