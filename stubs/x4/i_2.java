package x4;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the push SDK's task, under its shrunk name, already complete: c(listener) tells
 * the listener on the main thread, p() = successful, k() = exception, l() = result.
 */
public class i_2<T> {
    private final T result;
    private final Exception exception;

    public i_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public i_2<T> c(final d_2<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(i_2.this);
            }
        });
        return this;
    }

    public boolean p() {
        return exception == null;
    }

    public Exception k() {
        return exception;
    }

    public T l() {
        return result;
    }
}
