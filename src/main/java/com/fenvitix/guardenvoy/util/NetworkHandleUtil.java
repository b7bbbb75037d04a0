/*
 * Runs a Callable on a shared cached thread pool and delivers the outcome to a NetworkCallback on
 * the main thread: onComplete with the returned value, or, when call throws an Exception, a logged
 * error followed by onError. Callers may invoke executeAsync from any thread, because the handler
 * is bound to the main looper rather than to the caller's looper.
 */
package com.fenvitix.guardenvoy.util;

import android.os.Handler;
import android.os.Looper;

import com.fenvitix.guardenvoy.HealthDayLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs network work off the main thread and hands the result back on it.
 */
public class NetworkHandleUtil {

    /**
     * A cached pool reuses idle threads and creates new ones as needed, so concurrent calls do not
     * queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface NetworkCallback<T> {
        void onComplete(T result);

        void onError();
    }

    public static <T> void executeAsync(final Callable<T> task, final NetworkCallback<T> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = task.call();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(result);
                        }
                    });
                } catch (Exception e) {
                    HealthDayLog.e("NetworkHandleUtil", "executeAsync", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                }
            }
        });
    }
}
