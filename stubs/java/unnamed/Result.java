/*
 * Stand-in for a Flutter method call's answer: it keeps the one reply the handler gives
 * (success, error or not implemented) for the Dart UI's side to read.
 */
package unnamed;

public class Result {
    public boolean done;
    public boolean notImplemented;
    public Object value;
    public String code;
    public String message;

    public void success(Object result) {
        reply();
        value = result;
    }

    public void error(String errorCode, String errorMessage, Object details) {
        reply();
        code = errorCode;
        message = errorMessage;
    }

    public void notImplemented() {
        reply();
        notImplemented = true;
    }

    private void reply() {
        if (done) throw new IllegalStateException("Reply already submitted");
        done = true;
    }

    @Override
    public String toString() {
        if (!done) return "(no answer yet)";
        if (notImplemented) return "not implemented";
        return code != null ? "error " + code + ": " + message : String.valueOf(value);
    }
}
