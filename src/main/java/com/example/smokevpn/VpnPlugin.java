/*
 * Connects a method channel named smoke_vpn and two event streams, smoke_vpn/status and
 * smoke_vpn/logs, to SmokeVpnService and to a set of Android settings screens. onAttachedToEngine
 * stores the context, registers the channels and hooks the service's status and log listeners, so
 * their values reach whichever sinks are listening at that moment. onAttachedToActivity supplies
 * the Activity that the VPN consent dialog and the notification permission prompt need. A connect
 * call saves its config and asks VpnService.prepare for consent, then either starts the foreground
 * service at once or parks the caller until onActivityResult. The fields pendingResult,
 * pendingNotifResult and appsWaiting hold callers whose answers arrive later.
 */
package com.example.smokevpn;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import unnamed.ActivityAware;
import unnamed.ActivityPluginBinding;
import unnamed.ActivityResultListener;
import unnamed.EventChannel;
import unnamed.EventSink;
import unnamed.FlutterPlugin;
import unnamed.FlutterPluginBinding;
import unnamed.MethodCall;
import unnamed.MethodCallHandler;
import unnamed.MethodChannel;
import unnamed.RequestPermissionsResultListener;
import unnamed.Result;
import unnamed.StreamHandler;

public final class VpnPlugin implements FlutterPlugin, MethodCallHandler, StreamHandler,
        ActivityAware, ActivityResultListener, RequestPermissionsResultListener {

    /**
     * Request codes tag the two asynchronous prompts. onActivityResult and
     * onRequestPermissionsResult act only on results that carry their own code, and return false
     * for any other code so other handlers can take it.
     */
    private static final int VPN_PREPARE_CODE   = 0x1337;
    private static final int NOTIF_PERMISSION_CODE = 0x1338;

    public static final class Companion{
        private Companion() {}
        /**
         * The marker argument is ignored; this constructor only delegates to the private one.
         */
        public Companion(DefaultConstructorMarker marker){
            this();
        }
    }

    public static final Companion Companion=new Companion(null);

    /**
     * One worker thread runs app listings, so listings never overlap and run in the order they
     * were queued. Because core timeout is allowed, the thread exits after 30 idle seconds and
     * costs nothing while unused.
     */
    private final ThreadPoolExecutor appsWorker=new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    {
        appsWorker.allowCoreThreadTimeOut(true);
    }
    /**
     * Posts results back to the main looper, wherever the work that produced them ran.
     */
    private  final Handler mainHandler=new Handler(Looper.getMainLooper());
    private Activity activity;
    private Context context;
    private MethodChannel methodChannel;
    private EventChannel eventChannel, logEventChannel;
    private EventSink eventSink, logEventSink;
    private Result pendingResult, pendingNotifResult;
    /**
     * Holds elapsedRealtime from the most recent connect call. Its start value of 0 means the
     * status grace check normally passes on a fresh instance.
     */
    private long lastConnectAt = 0L;
    /**
     * Non-null only while a listing is in flight. It holds every caller waiting for that listing.
     */
    private ArrayList<Result> appsWaiting;
    /**
     * The plugin attached to an engine last, whose listeners the service holds.
     */
    private static VpnPlugin attached;

    /**
     * Reports true when this package is exempt from battery optimizations.
     */
    private boolean isIgnoringBattery() {
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(this.context.getPackageName());
    }

    /**
     * Returns false unless the manufacturer or brand matches. A matching manufacturer always
     * yields true; a brand-only match yields true only when the version property is non-empty. The
     * property is read through reflection on SystemProperties, and any failure there yields true.
     * Example: brand matches, manufacturer does not, property is "" → false.
     */
    private boolean isMiui() {
        boolean manu = Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
        boolean brand = Build.BRAND.equalsIgnoreCase("Redmi") || Build.BRAND.equalsIgnoreCase("POCO");
        if (!manu && !brand) return false;
        try {
            Class<?> sysprop = Class.forName("android.os.SystemProperties");
            Method m = sysprop.getMethod("get", String.class);
            Object v = m.invoke(null, "ro.miui.ui.version.name");
            String ver = v instanceof String ? (String) v : "";
            return ver.length() > 0 || manu;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Scans running services for one whose class name matches SmokeVpnService, comparing the names
     * through Intrinsics.areEqual.
     */
    private boolean isServiceRunning() {
        ActivityManager am = (ActivityManager)
                this.context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        if (list.isEmpty()) return false;
        for (ActivityManager.RunningServiceInfo info : list) {
            if (Intrinsics.areEqual(info.service.getClassName(), SmokeVpnService.class.getName())) return true;
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when starting from the application context, which is used
     * when no Activity is attached. Returns false when no activity handles the intent or the start
     * is refused, so callers can try a fallback.
     */
    private boolean launch(Intent i) {
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Context ctx = this.activity != null ? this.activity : this.context;
            ctx.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Collects every package that has a launcher activity into a set. It then keeps the installed
     * apps that are in that set, excluding this app itself.
     */
    private List<Map<String, Object>> listApps() {
        PackageManager pm = this.context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Iterable<ResolveInfo> activities = pm.queryIntentActivities(launcher, 0);
        ArrayList<String> acc = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(activities, 10));
        for (ResolveInfo ri : activities) acc.add(ri.activityInfo.packageName);
        Set<String> launchers = CollectionsKt.toSet(acc);

        ArrayList<Map<String, Object>> out = new ArrayList<java.util.Map<String, Object>>();
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if (Intrinsics.areEqual(ai.packageName, this.context.getPackageName())) continue;
            if (!launchers.contains(ai.packageName)) continue;
            // Only a preinstalled app that has never been updated counts as system. A system app
            // that received an update reports system=false.
            boolean sys = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;

            out.add(MapsKt.mapOf(new Pair[]{
                    new Pair("package", ai.packageName),
                    new Pair("label", pm.getApplicationLabel(ai).toString()),
                    new Pair("system", sys)
            }));
        }
        return out;
    }
    // Callers arriving while a listing is in progress join the current batch and share its answer.
    private void listAppsInBackground(Result result) {
        // A listing is already running, so this caller joins its batch and is answered with the
        // same result.
        if (this.appsWaiting!=null){
            this.appsWaiting.add(result);
            return;
        }
        this.appsWaiting=new ArrayList<Result>(java.util.Collections.singletonList(result));
        ArrayList<Result> batch = this.appsWaiting;

        // May run on the worker thread or the calling thread, so it always posts to the main
        // handler. appsWaiting is cleared only while it still points at this batch, so a newer
        // batch is never dropped. The batch is copied and then cleared before callers are
        // answered. A throwing caller is swallowed so the remaining callers still get their
        // answer. When getMessage is null, the error text falls back to toString.
        final java.util.function.BiConsumer<List<Map<java.lang.String,java.lang.Object>>, Throwable> answer = (List<Map<String, Object>> result2, Throwable error) ->{
            mainHandler.post(() ->{
                if (this.appsWaiting==batch) this.appsWaiting=null;
                ArrayList<Result> callers=new ArrayList<>(batch);
                batch.clear();
                for (Result caller : callers){
                    try{
                        if (result2!=null) caller.success(result2);
                        else caller.error("LIST_APPS_FAILED", error.getMessage()!=null?error.getMessage() : error.toString(), null);
                    }catch(Throwable ignore){}
                }
            });
        };
        // execute can throw RejectedExecutionException. In that case the batch is answered with
        // the error straight away, so its callers are not left waiting.
        try{
            this.appsWorker.execute(() ->{
                try{
                    List<Map<String, Object>> result1 = this.listApps();
                    answer.accept(result1, null);
                } catch (Throwable error) {
                    answer.accept(null, error);
                }
            });
        } catch (Throwable error) {
            answer.accept(null, error);
        }
    }
    private boolean notificationsAllowed() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that,
        // notifications are always reported as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this.context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private void requestNotifications(Result result) {
        Activity act = this.activity;
        // Answers at once when permission is already granted, or when no Activity can show the
        // prompt; in the second case the answer is false on API 33 and above. Otherwise the caller
        // is stored and answered from onRequestPermissionsResult.
        // A caller that comes while the prompt is showing for an earlier caller is answered at
        // once too, as in the second case; the earlier caller keeps its answer.
        if (this.notificationsAllowed() || act == null || this.pendingNotifResult != null) {
            result.success(this.notificationsAllowed());
        } else {
            this.pendingNotifResult = result;
            ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIF_PERMISSION_CODE);
        }
    }

    private void openVpnSettings() {
        // Opens the VPN settings screen, falling back to the general Settings screen when nothing
        // handles that action.
        if (!this.launch(new Intent("android.settings.VPN_SETTINGS"))) {
            this.launch(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    private void requestIgnoreBattery() {
        // First tries the per-package exemption dialog, then the general battery optimization
        // list.
        Uri pkg = Uri.parse("package:" + this.context.getPackageName());
        Intent direct = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg);
        if (!this.launch(direct)) this.launch(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    private void openAutostart() {

        // Candidates are tried in order and the first one that starts ends the search. If none
        // starts, the app details page for this package is opened instead.
        Intent[] candidates = new Intent[]{
                new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity")),
                new Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT),
                new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartDetailManagementActivity")),
        };
        for (Intent it : candidates ) {
            if (this.launch(it)) return;
        }
        Uri pkg = Uri.parse("package:" + this.context.getPackageName());
        this.launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg));
    }

    private void startService(ConfigBundle cfg) {
        // Listeners are installed again here because disconnect clears them, and they read the
        // sink fields at call time.
        SmokeVpnService.Companion.setStatusListener((it)->{
            if (eventSink!=null) eventSink.success(it);
            return Unit.INSTANCE;
        });
        SmokeVpnService.Companion.setLogListener((line)->{
            if (logEventSink!=null) logEventSink.success(line);
            return Unit.INSTANCE;
        });

        Intent svc = new Intent(this.context, SmokeVpnService.class);
        cfg.putInto(svc);
        // The config travels to the service in the intent through putInto. Status value 1 is
        // emitted at once, before the service reports anything itself.
        this.context.startForegroundService(svc);
        if (this.eventSink!=null) eventSink.success(1);
    }

    @Override
    public boolean onActivityResult(int code, int res, Intent data) {
        if (code == VPN_PREPARE_CODE) {
            if (res == Activity.RESULT_OK) {
                // The config is reloaded from prefs because connect saved it before showing the
                // consent dialog. pendingResult is answered and cleared whether consent was given
                // or not.
                ConfigBundle cfg = ConfigBundle.Companion.fromPrefs(this.context);
                this.startService(cfg);
                if (this.pendingResult != null) this.pendingResult.success(null);
            } else {
                if (this.pendingResult != null)
                    this.pendingResult.error("VPN_PERMISSION_DENIED", "User denied VPN permission", null);
            }
            this.pendingResult = null;
            return true;
        }
        return false;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Keeps the binding's Activity for prompts and registers this plugin with the binding.
        // onReattachedToActivityForConfigChanges reuses this method.
        this.activity = binding.activity;
        binding.addActivityResultListener(this);
        binding.requestPermissionsResultListeners.add(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding bind) {
        attached = this;
        this.context = bind.applicationContext;
        this.methodChannel = new MethodChannel(bind.binaryMessenger, VpnChannels.METHOD);
        methodChannel.setMethodCallHandler(this);
        eventChannel=new EventChannel(bind.binaryMessenger, VpnChannels.STATUS_EVENTS);
        // The status stream is handled by this plugin's own onListen and onCancel. The log stream
        // uses a separate anonymous handler, so each stream keeps its own sink.
        eventChannel.setStreamHandler(this);
        logEventChannel=new EventChannel(bind.binaryMessenger, VpnChannels.LOG_EVENTS);
        logEventChannel.setStreamHandler(new StreamHandler(){
            @Override
            public void onCancel(Object arguments) {
                logEventSink=null;
            }

            @Override
            public void onListen(Object arguments, EventSink events) {
                logEventSink=events;
            }
        });
        // Hooking the listeners at attach time lets status and log values reach any sink, even
        // before connect runs. When a sink is null, values are dropped.
        SmokeVpnService.Companion.setStatusListener((it)->{
            if (eventSink!=null) eventSink.success(it);
            return Unit.INSTANCE;
        });
        SmokeVpnService.Companion.setLogListener((line)->{
            if (logEventSink!=null) logEventSink.success(line);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onCancel(Object arguments) {
        // Once the sink is null, the status listener discards values until the next onListen.
        this.eventSink=null;
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity=null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Unregisters all three channel handlers, and the service listeners unless a newer plugin
        // has installed its own, so the service no longer holds this plugin.
        this.methodChannel.setMethodCallHandler(null);
        this.eventChannel.setStreamHandler(null);
        this.logEventChannel.setStreamHandler(null);
        if (attached == this) {
            attached = null;
            SmokeVpnService.Companion.setStatusListener(null);
            SmokeVpnService.Companion.setLogListener(null);
        }
    }

    @Override
    public void onListen(Object arguments, EventSink events) {
        this.eventSink=events;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Each method name answers the caller through success or error; an unknown name is answered
        // as not implemented.
        String method=call.method;
        switch(method){
            case "keygen" -> result.success(SmokeVpnService.Companion.nativeKeygen());
            case "connect" ->{
                // Recorded before the consent prompt, so the status grace period also covers the
                // time the dialog is open.
                this.lastConnectAt = SystemClock.elapsedRealtime();
                ConfigBundle cfg = ConfigBundle.Companion.fromMap((Map) call.arguments);
                // Saved before prepare because onActivityResult rebuilds the config from prefs.
                cfg.saveToPrefs(this.context);
                Intent prep = VpnService.prepare(this.context);
                // A non-null prepare intent means consent is still needed, so the caller is
                // answered from onActivityResult.
                // Without an Activity no dialog can be shown, and while one is open for an
                // earlier caller only that caller waits for it.
                if (prep!=null){
                    if (this.activity==null)
                        result.error("NO_ACTIVITY", "No Activity to show the VPN consent dialog", null);
                    else if (this.pendingResult!=null)
                        result.error("CONSENT_PENDING", "The VPN consent dialog is already open", null);
                    else {
                        this.pendingResult = result;
                        ((Activity)this.activity).startActivityForResult(prep, VPN_PREPARE_CODE);
                    }
                }else{
                    this.startService(cfg);
                    result.success(null);
                }
            }
            case "status" ->{
                // Clean up a stale service and its notification once the connect grace period is over.
                if (!SmokeVpnService.Companion.getRunning()
                        && SystemClock.elapsedRealtime()-this.lastConnectAt>15000){
                    // Example: with lastConnectAt at 100000 and now at 116000, the gap of 16000
                    // exceeds 15000 and cleanup runs; at 110000 nothing is stopped. Each step has
                    // its own try, so notification 1 is cancelled even if stopping the service
                    // fails.
                    try {
                        this.context.stopService(new Intent(this.context, SmokeVpnService.class));
                    } catch(Throwable ignore) {}
                    try {
                        NotificationManager mr = this.context.getSystemService(NotificationManager.class);
                        mr.cancel(SmokeVpnService.NOTIF_ID);
                    } catch(Throwable ignore) {}
                }
                // Reports the service's last status only while it is running; otherwise reports 0.
                result.success(SmokeVpnService.Companion.getRunning() ?
                        SmokeVpnService.Companion.getLastStatus() :
                        0);
            }
            case "stats" -> result.success(SmokeVpnService.Companion.stats());
            case "disconnect" ->{
                // Listeners are cleared first, so values from the service while it shuts down
                // reach no sink. The STOP action is delivered through startService, and 0 is
                // pushed to the status stream.
                SmokeVpnService.Companion.setStatusListener(null);
                SmokeVpnService.Companion.setLogListener(null);
                Intent i = new Intent(this.context, SmokeVpnService.class);
                i.setAction("com.example.smokevpn.STOP");
                this.context.startService(i);
                if (this.eventSink != null) this.eventSink.success(0);
                result.success(null);
            }
            case "batteryStatus" -> {
                // Answers with a map of the exemption state and the vendor check.
                result.success(MapsKt.mapOf(new Pair[]{
                        new Pair("ignoring", this.isIgnoringBattery()),
                        new Pair("miui", this.isMiui())
                }));
            }
            case "notificationsAllowed" -> result.success(this.notificationsAllowed());
            case "requestNotifications" -> this.requestNotifications(result);
            case "openVpnSettings" ->{
                this.openVpnSettings();
                result.success(null);
            }
            case "requestIgnoreBattery" ->{
                this.requestIgnoreBattery();
                result.success(null);
            }
            case "openAutostart" ->{
                this.openAutostart();
                result.success(null);
            }
            case "listApps" -> {
                this.listAppsInBackground(result);
            }
            case "androidId" -> {
                String id=null;
                try{
                    // Answers null when the lookup throws.
                    id=Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }catch(Throwable ignore){}
                result.success(id);
            }
            case "kickReconnect"->{
                // true only when the service is running and the native kick returned without
                // throwing.
                boolean ok=false;
                if (SmokeVpnService.Companion.getRunning()){
                    try{
                        SmokeVpnService.Companion.nativeKickReconnect();
                        ok=true;
                    } catch (Throwable ignore) {}
                }
                result.success(ok);
            }
            case "forgetConfig" -> {
                // Removes the saved config; later connect calls save a new one.
                ConfigBundle.Companion.clearPrefs(this.context);
                result.success(null);
            }
            default -> result.notImplemented();
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.onAttachedToActivity(binding);
    }

    @Override
    public boolean onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (code == NOTIF_PERMISSION_CODE ) {
            if (this.pendingNotifResult != null) {
                // An empty results array, as when the prompt is dismissed, counts as denied.
                // pendingNotifResult is cleared either way.
                boolean granted = results.length != 0 && results[0] == PackageManager.PERMISSION_GRANTED;
                this.pendingNotifResult.success(granted);
            }
            this.pendingNotifResult = null;
            return true;
        }
        return false;
    }
}
