package androidx.core.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the support library's JobIntentService, whose job scheduler this host does not run:
 * a started Service that runs each intent it is given off the main thread, one at a time, in the
 * order they came.
 */
public abstract class JobIntentService extends Service {
    private ExecutorService worker;

    /** Queues the work: the service is started with it, as the real one does on older systems. */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        context.startService(work.setClass(context, cls));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                onHandleWork(intent);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs on the worker thread for each queued intent. */
    protected abstract void onHandleWork(Intent intent);
}
