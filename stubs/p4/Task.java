// Stand-in for Play services' Task (the code never names it, only chains its calls): a task that is already
// complete, with a result or an exception. e and d are the code's minified names for addOnSuccessListener
// and addOnFailureListener; as in Play services, the listeners run on the main thread.
package p4;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> e(g_2<? super T> listener) {
        if (exception == null) new Handler(Looper.getMainLooper()).post(() -> listener.a(result));
        return this;
    }

    public Task<T> d(f_2 listener) {
        if (exception != null) new Handler(Looper.getMainLooper()).post(() -> listener.a(exception));
        return this;
    }
}
