/*
 * Stand-in for the Flutter engine (it cannot run here). It holds the plugin registry d and is the
 * messenger between the app's channels and the Dart UI, whose part the host plays through send,
 * listen and cancel.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class iz {
    public final tq d;
    final Map<String, MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, StreamHandler> streamHandlers = new HashMap<>();

    public iz(Context context) {
        d = new tq(context.getApplicationContext(), this);
    }

    /** A method call from the Dart UI; the handler's answer is kept in the returned Result. */
    public Result send(String channel, String method, Object arguments) {
        Result answer = new Result();
        MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            answer.notImplemented();
            return answer;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), answer);
        } catch (RuntimeException e) {
            answer.error("error", e.getMessage(), null);
        }
        return answer;
    }

    /** The Dart UI listens on an event channel: each event reaches the given listener. */
    public void listen(String channel, Object arguments, Consumer<Object> events) {
        streamHandlers.get(channel).onListen(arguments, events::accept);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
