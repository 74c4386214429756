/*
 * Serves Play Integrity token requests to Dart over the "wasel/play_integrity" method channel.
 * onAttachedToEngine must run first: it stores the application context and installs this object as
 * the handler. For "requestToken", the handler creates one shared z51 factory under a lock and
 * gets a manager from it. It then starts a task for the nonce, and success or failure listeners on
 * that task reply to Dart. The public static methods only forward to private lambdas, so they are
 * reachable from outside this class.
 */
package com.example.smokevpn;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import unnamed.FlutterPlugin;
import unnamed.FlutterPluginBinding;
import unnamed.MethodCall;
import unnamed.MethodCallHandler;
import unnamed.MethodChannel;
import unnamed.Result;
import unnamed.cn0;
import unnamed.gh1;
import unnamed.h50;
import unnamed.hg1;
import unnamed.i6;
import unnamed.l;
import unnamed.m80;
import unnamed.n61;
import unnamed.n80;
import unnamed.rg1;
import unnamed.sg1;
import unnamed.tc2;
import unnamed.tg1;
import unnamed.z51;

public final class PlayIntegrityPlugin implements FlutterPlugin, MethodCallHandler {
    /**
     * Set in onAttachedToEngine. Detaching while it is still null throws.
     */
    private MethodChannel channel;
    /**
     * Application context saved at attach. requestToken reads it to build the shared factory the
     * first time.
     */
    private Context context;

    public static void handleFailure(Result result, Exception exception) {
        onMethodCall$lambda$2(result, exception);
    }

    public static void forwardSuccess(l callback, Object value) {
        onMethodCall$lambda$1(callback, value);
    }

    public static Unit deliverToken(Result result, n80 response) {
        return onMethodCall$lambda$0(result, response);
    }

    // Passes the integrity token back to Dart.
    private static final Unit onMethodCall$lambda$0(Result result, n80 response) {
        // The response must be an sg1. Any other n80 subtype throws ClassCastException here.
        result.success(((sg1) response).a);
        return Unit.INSTANCE;
    }

    /**
     * Passes the task's value to the wrapped callback unchanged.
     */
    private static final void onMethodCall$lambda$1(Function1<Object, ?> callback, Object value) {
        callback.invoke(value);
    }

    // Maps the failure to an error code, using the integrity status code when available.
    private static final void onMethodCall$lambda$2(Result result, Exception exception) {
        exception.getClass();
        i6 integrityException;
        // Only m80 failures carry a code. Any other exception goes to the generic code below.
        if (exception instanceof m80) {
            integrityException = (m80) exception;
        } else {
            integrityException = null;
        }
        Integer errorCode;
        if (integrityException != null) {
            errorCode = integrityException.t.t;
        } else {
            errorCode = null;
        }
        // For example, a code of 7 gives "INTEGRITY_7". A null code or a non-m80 exception gives
        // "INTEGRITY_FAILED".
        String code = errorCode != null ? "INTEGRITY_" + errorCode : "INTEGRITY_FAILED";
        String message = exception.getMessage();
        // Falls back to toString when getMessage is null, so Dart always gets a message.
        result.error(code, message == null ? exception.toString() : message, null);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        binding.getClass();
        Context appContext = binding.applicationContext;
        appContext.getClass();
        context = appContext;
        // Dart must use this exact channel name for calls to reach this handler.
        channel = new MethodChannel(binding.binaryMessenger, "wasel/play_integrity");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        binding.getClass();
        if (channel != null) {
            // Only the handler is cleared. The channel and context fields keep their values.
            channel.setMethodCallHandler(null);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        call.getClass();
        result.getClass();
        String method = call.method;
        // Answers true without checking anything. Any other method is answered as not implemented.
        if (method.equals("available")) {
            result.success(Boolean.TRUE);
            return;
        }
        if (!method.equals("requestToken")) {
            result.notImplemented();
            return;
        }
        // The cast runs before the try, so a non-String nonce throws out of onMethodCall instead
        // of becoming an error result.
        String nonce = (String) call.argument("nonce");
        // A missing or empty nonce is rejected as BAD_ARGS before any integrity work starts.
        if (nonce == null || nonce.length() == 0) {
            result.error("BAD_ARGS", "nonce missing", null);
            return;
        }
        try {
            Context context = this.context;
            // Without a prior attach this throws, and the catch below reports it as
            // INTEGRITY_FAILED.
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
            }
            z51 factory;
            // Locking on gh1.class lets concurrent requests create only one z51. Later calls reuse
            // gh1.a.
            synchronized (gh1.class) {
                if (gh1.a == null) {
                    Context applicationContext = context.getApplicationContext();
                    // Uses the application context, or the given context if that is null.
                    Context baseContext = applicationContext != null ? applicationContext : context;
                    gh1.a = new z51(baseContext);
                }
                factory = gh1.a;
            }
            hg1 manager = (hg1) ((tg1) factory.t).c();
            manager.getClass();
            tc2 task = manager.a(new rg1(nonce));
            l successCallback = new l(3, result);
            h50 executor = n61.a;
            // Both listeners run on executor n61.a. The success path goes through l, which wraps
            // the result.
            task.b(executor, new cn0(22, successCallback));
            task.a(executor, new cn0(23, result));
        } catch (Throwable exception) {
            String message = exception.getMessage();
            result.error("INTEGRITY_FAILED", message == null ? exception.toString() : message, null);
        }
    }
}
