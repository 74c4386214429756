/* Stand-in for Play's task: b adds a success listener, a a failure listener, run on the executor. */
package unnamed;

public class tc2 {
    private final n80 result;
    private final Exception error;

    tc2(n80 result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public tc2 b(h50 executor, cn0 listener) {
        if (error == null) executor.execute(() -> listener.accept(result));
        return this;
    }

    public tc2 a(h50 executor, cn0 listener) {
        if (error != null) executor.execute(() -> listener.accept(error));
        return this;
    }
}
