/*
 * Subclasses supply doInBackground, and executeOnExecutor hands it the arguments and returns at
 * once. One static cached pool runs the work for every task.
 */
package com.zendaza.argo.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a shared pool of daemon threads.
 */
public abstract class RxAsyncTask<Params, Result> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "RxAsyncTask");
        // Daemon threads never keep the process from exiting; idle threads are reused.
        t.setDaemon(true);
        return t;
    });

    protected abstract Result doInBackground(Params... params);

    @SafeVarargs
    public final void executeOnExecutor(Params... params) {
        EXECUTOR.execute(() -> doInBackground(params));
    }
}
