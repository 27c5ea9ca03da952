package kr.co.sysavan.sspatcher;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask-like base of the patcher tasks: doInBackground runs on an executor, onPreExecute,
 * onProgressUpdate and onPostExecute run on the main thread. A task runs once.
 * onPostExecute(Result) calls onPostExecute(), so subclasses may override either form.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> {
    private static Handler mainHandler;

    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private Params[] params;
    private final FutureTask<Result> future;

    public AsyncTaskBase() {
        future = new FutureTask<Result>(new Callable<Result>() {
            public Result call() {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                Result result = null;
                try {
                    result = get();
                } catch (CancellationException e) {
                    // reported as cancelled below
                } catch (Exception e) {
                    Logger.exception("sspatcher", "task failed", e);
                }
                final Result r = result;
                post(new Runnable() {
                    public void run() {
                        if (isCancelled()) {
                            onCancelled();
                        } else {
                            onPostExecute(r);
                        }
                    }
                });
            }
        };
    }

    private static synchronized Handler handler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static void post(Runnable r) {
        handler().post(r);
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
        onPostExecute();
    }

    protected void onPostExecute() {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            post(new Runnable() {
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    protected void execute(Params... params) {
        executeOnExecutor(TaskExecutors.getExecutor(), params);
    }

    /**
     * Runs onPreExecute on the calling thread, then doInBackground on the executor. A second call
     * throws IllegalStateException.
     */
    public void executeOnExecutor(Executor executor, Params... params) {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        onPreExecute();
        this.params = params;
        executor.execute(future);
    }

    protected void cancel() {
        cancel(true);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public Result get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
