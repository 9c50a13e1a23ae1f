/*
 * Two shared statics. Work queued on BG runs one task at a time in the order it is submitted.
 * Results are posted through MAIN to the main looper, as UpdateCheck.run does.
 */
package app.currencies;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared threads: one background executor for blocking work, one handler for the UI thread. */
final class Lib {

    private Lib() {}

    /** Runs blocking work (file and network) off the main thread, one task at a time. */
    static final ExecutorService BG = Executors.newSingleThreadExecutor();

    /** Posts results back to the main thread. */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
}
