/*
 * Stand-in for the outside task runner (Tasks of the Play services tasks library) that
 * DriveServiceHelper calls as b.b.b.a.f.i.a(executor, callable).
 */
package b.b.b.a.f;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class i {

	/** Runs callable on executor; its result or exception completes the returned task. */
	public static <T> f<T> a(Executor executor, final Callable<T> callable) {
		final f<T> task = new f<>();
		executor.execute(() -> {
			T value;
			try {
				value = callable.call();
			} catch (Exception e) {
				task.e(null, e);
				return;
			}
			task.e(value, null);
		});
		return task;
	}
}
