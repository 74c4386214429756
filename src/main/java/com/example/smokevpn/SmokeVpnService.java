/*
 * Runs a native VPN tunnel as a foreground service and keeps its shared state for the UI.
 * onStartCommand picks a config from the intent or saved prefs, posts the notification, registers
 * two network watchers and calls nativeStart. The native side reports back through onStatus, onLog
 * and applyAssignedIp; applyAssignedIp builds the TUN interface and hands its descriptor to native
 * code. With the kill switch on, a "blackhole" interface routes traffic nowhere while connecting
 * or after an unexpected drop, and is closed once the real interface exists. Status, counters and
 * listeners live in static fields read through Companion, and traffic counters are refreshed every
 * five seconds.
 */
package com.example.smokevpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class SmokeVpnService extends VpnService {

    static {
        // Loading in the static initializer makes the library available before any native method
        // below can run; if it is missing, the class fails to initialize.
        System.loadLibrary("smokejni");
    }

    public static final String ACTION_CONNECT = "com.example.smokevpn.CONNECT";

    public static final String ACTION_STOP = "com.example.smokevpn.STOP";

    public static final String CHANNEL_ID = "smoke_vpn_status";

    public static final int NOTIF_ID = 1;

    /**
     * With a /32 address and a default route, every non-bypassed packet enters this interface,
     * whose descriptor this class only holds and closes, never reads.
     */
    private static final String BLACKHOLE_ADDR = "169.254.113.1";

    /**
     * Period of statsTick, and also the first delay after a status report starts the tick.
     */
    private static final long STATS_EVERY_MS = 5000;

    public static final Companion Companion = new Companion();

    /**
     * Comma-separated DNS list saved by startTunnel and used only later, when applyAssignedIp
     * builds the interface; an empty string adds no DNS servers.
     */
    private String pendingDns = "";

    private boolean killSwitch = false;

    /**
     * Package names left out of both the real and the blackhole interface; startTunnel sets it
     * before raiseBlackhole so the kill switch never blocks these apps.
     */
    private List<String> bypassApps = Collections.emptyList();

    /**
     * stopSelf(lastStartId) stops the service only if no newer start command arrived after this
     * one.
     */
    private int lastStartId = 0;

    /**
     * Status, log and network callbacks are posted here, so the state they change is updated on
     * one thread, in order.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Re-posts itself every STATS_EVERY_MS while running; once running is false it clears
     * statsTicking and ends, so a later onStatus can start a new chain. Example: a report at t=0
     * gives ticks at 5000, 10000, ... ms.
     */
    private final Runnable statsTick = new Runnable() {
        @Override public void run() {
            if (!running) {
                statsTicking = false;
                return;
            }
            sampleStats();
            updateNotification();
            main.postDelayed(this, STATS_EVERY_MS);
        }
    };

    /**
     * Guards against two tick chains; read and written only on the main looper.
     */
    private boolean statsTicking = false;

    /**
     * Native code reports 0, 1 or 2, which notifText shows as disconnected, connecting and
     * connected.
     */
    public void onStatus(int status) {
        // Native callbacks may come from any thread. Every state change is posted to the main
        // looper.
        // establishedAt is read here, so a drop that a newer interface has already replaced by
        // the time it runs is known.
        final long reportedAt = establishedAt;
        main.post(new Runnable() { @Override public void run() {
            lastStatus = status;
            // Only the first connected report of a session takes the baseline, because startTunnel
            // resets sessionStartMs to 0. TrafficStats counters are cumulative per uid, so later
            // samples subtract this base: base 10000, later 15240 gives sessionRx 5240, shown as
            // "5 KB".
            if (status == 2 && sessionStartMs == 0) {
                sessionStartMs = System.currentTimeMillis();
                baseRx = TrafficStats.getUidRxBytes(Process.myUid());
                baseTx = TrafficStats.getUidTxBytes(Process.myUid());
                sessionRx = 0;
                sessionTx = 0;
            }

            // The listener is copied to a local so a concurrent setStatusListener(null) cannot
            // clear it between the check and the call.
            Function1<Integer, Unit> l = statusListener;
            if (l != null) {
                l.invoke(status);
            }

            // On an unexpected drop with the kill switch on, traffic is routed into the blackhole
            // instead of the open network. A drop during a user stop is ignored through
            // userStopped.
            // So is one after which applyAssignedIp has already established the new interface,
            // through establishedAt.
            if (status == 0 && killSwitch && !userStopped && establishedAt == reportedAt) {
                raiseBlackhole();
                killSwitchHolding = true;
                log("[killswitch] tunnel down, traffic blocked");
            }

            // Any connected report ends the hold, so the notification goes back from the
            // kill-switch text to traffic counters.
            if (status == 2) {
                killSwitchHolding = false;
            }

            updateNotification();
            // The first status report after start begins the tick chain; later ones find
            // statsTicking set.
            if (!statsTicking) {
                statsTicking = true;
                main.postDelayed(statsTick, STATS_EVERY_MS);
            }
        }});
    }

    /**
     * Delivers native log lines on the main looper; lines are dropped when no listener is set.
     */
    public void onLog(final String msg) {
        main.post(new Runnable() { @Override public void run() {
            Function1<String, Unit> l = logListener;
            if (l != null) {
                l.invoke(msg);
            }
        }});
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before any branch so the stop paths below release this start.
        lastStartId = startId;

        // A null intent is how the system restarts a sticky service after killing it.
        String action = intent != null ? intent.getAction() : null;
        // Sent by the notification's Disconnect action.
        if (ACTION_STOP.equals(action)) {
            stopEverything();
            return START_NOT_STICKY;
        }

        // Sent by the notification's Connect action; it reads only saved prefs and starts a tunnel
        // only while disconnected, so repeated taps while connecting or connected do nothing.
        if (ACTION_CONNECT.equals(action)) {
            ConfigBundle cfg = ConfigBundle.Companion.fromPrefs(this);
            if (cfg.getServerIps().isEmpty()) {
                stopEverything();
                return START_NOT_STICKY;
            }
            if (lastStatus == 0) {
                startTunnel(cfg);
            }
            return START_STICKY;
        }

        // Any other start, including one with no action, tries config from the intent first and
        // falls back to prefs; with no saved servers there is nothing to connect to.
        ConfigBundle cfg = intent != null ? ConfigBundle.Companion.fromIntent(intent) : null;
        if (cfg == null) {
            cfg = ConfigBundle.Companion.fromPrefs(this);
            if (cfg.getServerIps().isEmpty()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            log(intent == null
                    ? "[service] restarted by the system after a kill; reconnecting with the last config"
                    : "[service] started by the system (Always-on VPN); connecting with the last config");
        }

        // The channel must exist before startForeground posts on it; running is set first so later
        // updateNotification calls are not skipped.
        createNotificationChannel();
        running = true;
        serverLabel = cfg.getServerDisplay();
        startForeground(NOTIF_ID, buildNotification());
        // Both watchers return early when already registered, so repeated starts register each
        // callback once.
        startNetworkMonitor();
        startVpnWatch();
        startTunnel(cfg);
        return START_STICKY;
    }

    /**
     * Resets the session to "connecting" before asking native code to start; counters restart on
     * the next connected report.
     */
    private void startTunnel(ConfigBundle cfg) {
        pendingDns = cfg.getDns();
        killSwitch = cfg.getKillSwitch();
        bypassApps = cfg.getBypassApps();
        userStopped = false;
        killSwitchHolding = false;
        running = true;
        lastStatus = 1;
        sessionStartMs = 0;
        sessionRx = 0;
        sessionTx = 0;
        // Label fallback order: display name, then TLS server name, then the first server IP, then
        // empty; an empty label leaves the notification title as the app name alone.
        String label = cfg.getServerDisplay();
        if (label.length() == 0) {
            label = cfg.getTlsServername();
            if (label.length() == 0) {
                label = cfg.getServerIps().isEmpty() ? "" : cfg.getServerIps().get(0);
            }
        }
        serverLabel = label;

        // Raised before nativeStart so nothing leaves outside the tunnel while connecting;
        // applyAssignedIp closes it once the real interface is up.
        if (killSwitch) {
            raiseBlackhole();
            log("[killswitch] on: traffic blocked until the tunnel is up");
        }

        Function1<Integer, Unit> l = statusListener;
        if (l != null) {
            l.invoke(1);
        }

        updateNotification();
        // Booleans are passed as 0 or 1, and the app's files directory goes in as cacheDir.
        boolean started = nativeStart(this, cfg.getServerIps().toArray(new String[0]),
                cfg.getServerPort(),
                cfg.getUseTcp() ? 1 : 0,
                cfg.getMyKey(),
                cfg.getServerKey(),
                cfg.getProxyTrick() ? 1 : 0,
                cfg.getDns(),
                getFilesDir().getAbsolutePath(),
                cfg.getTlsServername(),
                cfg.getKeepaliveIdleSecs());
        // A refused start undoes the "connecting" state, tells the listener 0 and stops this start
        // of the service.
        if (!started) {
            log("[service] the previous tunnel was still stopping: this start was not accepted, try again");
            running = false;
            lastStatus = 0;
            Function1<Integer, Unit> sl = statusListener;
            if (sl != null) sl.invoke(0);
            stopForeground(true);
            stopSelf(lastStartId);
        }
    }

    public void applyAssignedIp(int ipv4Be, int prefix, int mtu) {
        String ip =
            String.format(Locale.US, "%d.%d.%d.%d",
                (ipv4Be >>> 24) & 0xFF,
                (ipv4Be >>> 16) & 0xFF,
                (ipv4Be >>> 8) & 0xFF,
                ipv4Be & 0xFF);

        Builder b = new Builder()
            .setSession(getString(R.string.vpn_session_name))
            .addAddress(ip, prefix)
            .addRoute("0.0.0.0", 0)
            .setMtu(mtu)
            .setConfigureIntent(openAppIntent());

        // Splitting "x, y," yields "x", " y" and ""; trimming fixes the space and empty pieces,
        // including the one from an empty list, are skipped.
        for (String d : pendingDns.split(",")) {
            String trimmed = StringsKt.trim((CharSequence) d).toString();
            if (trimmed.length() > 0) b.addDnsServer(trimmed);
        }
        applyBypass(b);

        // establish returns null when the app is not prepared as a VPN or consent was withdrawn;
        // then no descriptor reaches native code and any blackhole stays up.
        ParcelFileDescriptor pfd = b.establish();
        if (pfd == null) {
            Log.e("SmokeVPN", "VpnService.Builder.establish() failed — tunnel not created");
            return;
        }

        // establishedAt changes first so a drop report captured earlier in onStatus no longer
        // matches and does not re-raise the blackhole. Clearing ourVpn lets the VPN watcher adopt
        // the network of this new interface. The real interface exists before the blackhole
        // closes, so both are never down at once.
        establishedAt = android.os.SystemClock.elapsedRealtime();
        ourVpn = null;
        closeBlackhole();
        // detachFd hands ownership of the descriptor to native code; the ParcelFileDescriptor no
        // longer closes it.
        nativeProvideTunFd(pfd.detachFd());
    }

    /**
     * Used by the Disconnect action, an empty config, revocation and loss of the VPN network.
     * userStopped is set before nativeStop so drop reports caused by the stop do not trigger the
     * kill switch, and establishedAt=0 keeps the VPN watcher from adopting a network.
     */
    void stopEverything() {
        userStopped = true;
        killSwitchHolding = false;
        ourVpn = null;
        establishedAt = 0;
        nativeStop();
        closeBlackhole();
        running = false;
        lastStatus = 0;
        Function1<Integer, Unit> l = statusListener;
        if (l != null) {
            l.invoke(0);
        }
        stopForeground(true);
        stopSelf(lastStartId);
    }

    /**
     * The user is told why the tunnel ended before state is torn down.
     */
    @Override
    public void onRevoke() {
        tellTaken("another VPN app took over the connection, or the VPN was switched off in the system settings");
        stopEverything();
        super.onRevoke();
    }

    /**
     * Unregisters both watchers and the tick, then stops the tunnel; wasUp is read before the
     * reset so the listener hears 0 only if something was up.
     */
    @Override
    public void onDestroy() {
        stopNetworkMonitor();
        stopVpnWatch();
        main.removeCallbacks(statsTick);
        boolean wasUp = running || lastStatus != 0;
        nativeStop();
        closeBlackhole();
        running = false;
        lastStatus = 0;
        killSwitchHolding = false;
        if (wasUp) {
            log("[service] destroyed with the tunnel up: reporting disconnected");
            Function1<Integer, Unit> l = statusListener;
            if (l != null) {
                l.invoke(0);
            }
        }
        super.onDestroy();
    }

    /**
     * The VPN network adopted after our own establish; losing it is taken as the tunnel being
     * removed.
     */
    Network ourVpn = null;

    private ConnectivityManager.NetworkCallback vpnCallback = null;

    /**
     * elapsedRealtime of the last successful establish, 0 when none or after a stop; volatile
     * because onStatus reads it on native threads.
     */
    volatile long establishedAt = 0;

    /**
     * A network request includes NOT_VPN by default, which would hide every VPN, so it is removed
     * here alongside the VPN transport.
     */
    private void startVpnWatch() {
        if (vpnCallback != null) return;
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        vpnCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(final Network network) {
                main.post(new Runnable() { @Override public void run() {
                    // Only the first VPN network after an establish is adopted; later ones are
                    // ignored until ourVpn is cleared again.
                    if (establishedAt != 0 && ourVpn == null) {
                        ourVpn = network;
                    }
                }});
            }
            @Override public void onLost(final Network network) {
                main.post(new Runnable() { @Override public void run() {
                    // A loss counts only for the adopted network, while running and not during a
                    // user stop; lastStatus != 0 skips the notice when already disconnected.
                    if (ourVpn != null && ourVpn.equals(network)
                            && SmokeVpnService.running && !userStopped) {
                        ourVpn = null;
                        if (SmokeVpnService.lastStatus != 0) {
                            SmokeVpnService.this.tellTaken("another VPN app took over the connection, or the VPN was switched off in the system settings");
                            stopEverything();
                        }
                    }
                }});
            }
        };
        cm.registerNetworkCallback(req, vpnCallback);
    }

    /**
     * Unregistering a callback that is not registered throws IllegalArgumentException, which is
     * ignored so teardown continues.
     */
    private void stopVpnWatch() {
        if (vpnCallback == null) return;
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        try { cm.unregisterNetworkCallback(vpnCallback); } catch (IllegalArgumentException ignored) {}
        vpnCallback = null;
        ourVpn = null;
    }

    /**
     * Posts a separate, auto-cancelling notification (id 2) so it outlives the ongoing one; the
     * first letter is upper-cased, e.g. "another VPN..." becomes "Another VPN...". Any failure is
     * swallowed so the stop that follows still runs.
     */
    void tellTaken(String why) {
        log("[vpn] tunnel removed by the system: " + why);
        try {
            String text = why.length() > 0
                ? why.substring(0,1).toUpperCase(java.util.Locale.ROOT) + why.substring(1)
                : why;
            Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_app)
                .setContentTitle(getString(R.string.notif_disconnected_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setColor(accent())
                .setContentIntent(openAppIntent())
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .build();
            getSystemService(NotificationManager.class).notify(2, n);
        } catch (Throwable ignored) {}
    }

    private ConnectivityManager.NetworkCallback networkCallback = null;

    /**
     * Boxed so null can mean "no network seen yet".
     */
    private Long lastNetworkHandle = null;

    /**
     * Watches non-VPN internet networks only, so our own tunnel never counts as a network change.
     */
    private void startNetworkMonitor() {
        if (networkCallback != null) return;
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest req = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(final Network network) {
                final long handle = network.getNetworkHandle();
                // carrier viact wi-fi/lte ci iface je vzdy novy handle;
                // prvni rada jen inicializuje referencni stav, restartovat
                // se ma az pri realne zmene site.
                Long prev = lastNetworkHandle;
                lastNetworkHandle = handle;
                // prev is unboxed for the comparison. Example: Wi-Fi handle A then mobile handle B
                // kicks a reconnect; a repeat of A after A does not.
                if (prev != null && prev != handle) {
                    SmokeVpnService.nativeKickReconnect();
                }
            }
        };
        cm.registerNetworkCallback(req, networkCallback);
    }

    private void stopNetworkMonitor() {
        if (networkCallback == null) return;
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        try { cm.unregisterNetworkCallback(networkCallback); } catch (IllegalArgumentException ignored) {}
        networkCallback = null;
        lastNetworkHandle = null;
    }

    /**
     * Idempotent while a blackhole exists. On failure blackhole stays null, so the next call tries
     * again.
     */
    private void raiseBlackhole() {
        if (blackhole != null) return;
        Builder b = new Builder()
            .setSession(getString(R.string.vpn_session_killswitch))
            .addAddress(BLACKHOLE_ADDR, 32)
            .addRoute("0.0.0.0", 0)
            .setMtu(1280)
            .setConfigureIntent(openAppIntent());
        applyBypass(b);
        ParcelFileDescriptor pfd = null;
        try { pfd = b.establish(); } catch (Throwable t) {
            Log.e("SmokeVPN", "kill switch interface failed: " + t);
        }
        blackhole = pfd;
    }

    /**
     * Packages that are not installed are skipped, so one stale name does not block the rest.
     */
    private void applyBypass(Builder b) {
        for (String pkg : bypassApps) {
            try { b.addDisallowedApplication(pkg); }
            catch (android.content.pm.PackageManager.NameNotFoundException ignored) {}
        }
    }

    /**
     * blackhole is cleared even if close throws, so raiseBlackhole can create a new one.
     */
    private void closeBlackhole() {
        try { if (blackhole != null) blackhole.close(); } catch (Throwable ignored) {}
        blackhole = null;
    }

    private ParcelFileDescriptor blackhole = null;

    /**
     * Does nothing before the first connected report. A negative delta, after the counters fall
     * below the base, reads as 0, and an UNSUPPORTED counter keeps the previous value.
     */
    private void sampleStats() {
        if (sessionStartMs == 0) return;
        int uid = Process.myUid();
        long nowRx = TrafficStats.getUidRxBytes(uid);
        long nowTx = TrafficStats.getUidTxBytes(uid);
        if (nowRx != TrafficStats.UNSUPPORTED) {
            long d = nowRx - baseRx;
            sessionRx = d < 0 ? 0 : d;
        }
        if (nowTx != TrafficStats.UNSUPPORTED) {
            long d = nowTx - baseTx;
            sessionTx = d < 0 ? 0 : d;
        }
    }

    /**
     * Channels exist only from Android O on. The older "smoke_vpn" channel is deleted before this
     * low-importance, silent one is created.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        try { nm.deleteNotificationChannel("smoke_vpn"); } catch (Throwable ignored) {}
        String name = getString(R.string.notif_channel_name);
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, name,
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("The tunnel's state and session traffic; silent.");
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Skipped when not running, so a late status report cannot re-post the ongoing notification
     * after a stop.
     */
    private void updateNotification() {
        if (!running) return;
        getSystemService(NotificationManager.class).notify(NOTIF_ID, buildNotification());
    }

    /**
     * Connecting or connected shows only Disconnect; disconnected, or held by the kill switch,
     * shows Connect and Disconnect.
     */
    private Notification buildNotification() {
        boolean connected = lastStatus != 0
                && !killSwitchHolding;

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_app)
                .setLargeIcon(launcherBitmap())
                .setContentTitle(notifTitle())
                .setContentText(notifText())
                .setColor(accent())
                .setContentIntent(openAppIntent())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setShowWhen(false)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        if (connected) {
            b.addAction(0, getString(R.string.notif_action_disconnect),
                    servicePi(ACTION_STOP, 0));
        } else {
            b.addAction(0, getString(R.string.notif_action_connect),
                    servicePi(ACTION_CONNECT, 2));
            b.addAction(0, getString(R.string.notif_action_disconnect),
                    servicePi(ACTION_STOP, 0));
        }
        return b.build();
    }

    /**
     * Joins app name and server label with a middle dot; an empty label leaves just the app name.
     */
    private String notifTitle() {
        return serverLabel.length() > 0 ? brand() + " \u00B7 " + serverLabel : brand();
    }

    /**
     * The kill-switch hold outranks the status, since status can be 0 while traffic is still
     * blocked.
     */
    private String notifText() {
        if (killSwitchHolding) return getString(R.string.notif_text_killswitch);
        if (lastStatus == 2) {
            return getString(R.string.notif_text_connected)
                + " \u00B7 \u2193 " + human(sessionRx) + " \u2191 " + human(sessionTx);
        }
        if (lastStatus == 1) {
            return getString(killSwitch
                    ? R.string.notif_text_connecting_killswitch
                    : R.string.notif_text_connecting);
        }
        return getString(R.string.notif_text_disconnected);
    }

    private String brand() {
        return getString(R.string.app_name);
    }

    private int accent() {
        return getColor(R.color.notif_accent);
    }

    /**
     * The icon is drawn at 64 dp; at density 2.0 that is a 128 px square. Any failure returns
     * null, leaving the notification without a large icon.
     */
    private Bitmap launcherBitmap() {
        try {
            Drawable d = getDrawable(R.mipmap.ic_launcher);
            if (d == null) throw new IllegalStateException("no launcher icon");
            int px = (int) (64 * getResources().getDisplayMetrics().density);
            Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, px, px);
            d.draw(new Canvas(bmp));
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Binary units: 3000 gives "2 KB" because the shift truncates, and 1572864 gives "1.5 MB".
     */
    private static String human(long b) {
        if (b >= 1_073_741_824L) return String.format("%.2f GB", b / 1_073_741_824.0);
        if (b >= 1_048_576L)     return String.format("%.1f MB", b / 1_048_576.0);
        if (b >= 1024L)          return String.format("%d KB", b >> 10);
        return b + " B";
    }

    /**
     * Request code 1 keeps this apart from the service actions (0 and 2); FLAG_IMMUTABLE is
     * required on recent Android versions.
     */
    private PendingIntent openAppIntent() {
        Intent i = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 1, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent servicePi(String action, int requestCode) {
        Intent i = new Intent(this, SmokeVpnService.class)
            .setAction(action);
        return PendingIntent.getService(this, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Adds a wall-clock time prefix, then goes through onLog so the listener runs on the main
     * looper.
     */
    private void log(String line) {
        final String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        onLog(ts + " " + line);
    }

    // Set when the user asked to stop, so a tunnel drop is not treated as a failure.
    boolean userStopped = false;

    // -------- JNI --------

    public static native boolean nativeStart(SmokeVpnService self,
            String[] ips,
            int port,
            int useTcp,
            String myKey,
            String serverKey,
            int proxyTrick,
            String dns,
            String cacheDir,
            String tlsServername,
            int keepaliveIdleSecs);

    /**
     * Called on user stop and on destroy, each time before the blackhole is closed.
     */
    public static native void nativeStop();

    public static native String nativeKeygen();

    /**
     * Receives a descriptor that native code now owns.
     */
    public static native void nativeProvideTunFd(int fd);

    /**
     * Called by the network monitor when the underlying network changes.
     */
    public static native void nativeKickReconnect();

    // Process-lifetime state, shared with the UI through Companion.

    private static volatile boolean running = false;
    /**
     * Values 0, 1 and 2 as reported to onStatus; static, so the UI reads it through Companion even
     * when no service instance exists.
     */
    private static volatile int lastStatus = 0;
    // the service can report "disconnected" while still holding the kill-switch
    // blackhole, so this is tracked separately from lastStatus
    private static volatile boolean killSwitchHolding = false;
    /**
     * Neither listener is volatile; every caller copies it to a local before invoking it.
     */
    private static Function1<Integer, Unit> statusListener;
    private static Function1<String, Unit> logListener;

    /**
     * Wall-clock start of the connected session; 0 means no connected report yet.
     */
    private static volatile long sessionStartMs = 0;
    private static volatile long sessionRx = 0;
    private static volatile long sessionTx = 0;
    /**
     * Per-instance TrafficStats baseline taken at the first connected report.
     */
    private long baseRx = 0;
    private long baseTx = 0;
    private static volatile String serverLabel = "";

    /**
     * Static getters and setters over the shared state; the setters let the UI overwrite status
     * fields directly, without going through the service.
     */
    public static final class Companion {
        private Companion() {}

        public boolean getKillSwitchHolding() {
            return SmokeVpnService.killSwitchHolding;
        }

        public int getLastStatus() {
            return SmokeVpnService.lastStatus;
        }

        public Function1<String, Unit> getLogListener() {
            return SmokeVpnService.logListener;
        }

        public boolean getRunning() {
            return SmokeVpnService.running;
        }

        public String getServerLabel() {
            return SmokeVpnService.serverLabel;
        }

        public long getSessionRx() {
            return SmokeVpnService.sessionRx;
        }

        public long getSessionStartMs() {
            return SmokeVpnService.sessionStartMs;
        }

        public long getSessionTx() {
            return SmokeVpnService.sessionTx;
        }

        public Function1<Integer, Unit> getStatusListener() {
            return SmokeVpnService.statusListener;
        }

        public String nativeKeygen() {
            return SmokeVpnService.nativeKeygen();
        }

        public void nativeKickReconnect() {
            SmokeVpnService.nativeKickReconnect();
        }

        public void nativeProvideTunFd(int fd) {
            SmokeVpnService.nativeProvideTunFd(fd);
        }

        public boolean nativeStart(SmokeVpnService self, String[] ips, int port, int useTcp, String myKey,
                String serverKey, int proxyTrick, String dns, String cacheDir, String tlsServername,
                int keepaliveIdleSecs) {
            return SmokeVpnService.nativeStart(self, ips, port, useTcp, myKey, serverKey, proxyTrick, dns,
                    cacheDir, tlsServername, keepaliveIdleSecs);
        }

        public void nativeStop() {
            SmokeVpnService.nativeStop();
        }

        public void setKillSwitchHolding(boolean value) {
            SmokeVpnService.killSwitchHolding = value;
        }

        public void setLastStatus(int value) {
            SmokeVpnService.lastStatus = value;
        }

        public void setLogListener(Function1<String, Unit> listener) {
            SmokeVpnService.logListener = listener;
        }

        public void setRunning(boolean value) {
            SmokeVpnService.running = value;
        }

        public void setServerLabel(String value) {
            SmokeVpnService.serverLabel = value;
        }

        public void setSessionRx(long value) {
            SmokeVpnService.sessionRx = value;
        }

        public void setSessionStartMs(long value) {
            SmokeVpnService.sessionStartMs = value;
        }

        public void setSessionTx(long value) {
            SmokeVpnService.sessionTx = value;
        }

        public void setStatusListener(Function1<Integer, Unit> listener) {
            SmokeVpnService.statusListener = listener;
        }

        /**
         * LinkedHashMap keeps the key order fixed; each field is read separately, so values from
         * one call may span a concurrent update.
         */
        public Map<String, Object> stats() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("running", getRunning());
            m.put("status", getLastStatus());
            m.put("killSwitch", getKillSwitchHolding());
            m.put("sinceMs", getSessionStartMs());
            m.put("rx", getSessionRx());
            m.put("tx", getSessionTx());
            m.put("server", getServerLabel());
            return m;
        }
    }
}
