/*
 * Stand-in for the outside task class (a background task, Task<T> of the Play services tasks
 * library) that DriveServiceHelper returns under the name b.b.b.a.f.f. Its result or failure reaches
 * the listeners on the main thread, also for listeners added after it has finished.
 */
package b.b.b.a.f;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class f<T> {

	/** Success listener: gets the result. */
	public interface c<T> {
		void a(T result);
	}

	/** Failure listener: gets what the work threw. */
	public interface d {
		void a(Exception e);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<c<T>> successListeners = new ArrayList<>();
	private final ArrayList<d> failureListeners = new ArrayList<>();
	private boolean done;
	private T result;
	private Exception error;

	/** Adds a success listener. Call on the main thread. */
	public f<T> a(final c<T> listener) {
		if (!done) {
			successListeners.add(listener);
		} else if (error == null) {
			handler.post(() -> listener.a(result));
		}
		return this;
	}

	/** Adds a failure listener. Call on the main thread. */
	public f<T> b(final d listener) {
		if (!done) {
			failureListeners.add(listener);
		} else if (error != null) {
			handler.post(() -> listener.a(error));
		}
		return this;
	}

	/** Called by the runner from its thread: the outcome is handed over on the main thread. */
	void e(final T value, final Exception failure) {
		handler.post(() -> {
			result = value;
			error = failure;
			done = true;
			if (error == null) {
				for (c<T> listener : successListeners) {
					listener.a(result);
				}
			} else {
				for (d listener : failureListeners) {
					listener.a(error);
				}
			}
			successListeners.clear();
			failureListeners.clear();
		});
	}
}
