package com.bugfender.sdk;

import android.content.Context;
import android.util.Log;

import com.bugfender.sdk.internal.core.model.LogEntry;
import com.bugfender.sdk.internal.core.network.RemoteLogStore;
import com.bugfender.sdk.internal.core.storage.CacheManager;
import com.bugfender.sdk.internal.core.tasks.jobs.helpers.KeyValueSender;
import com.bugfender.sdk.internal.tasks.oldsession.LogSaveTask;
import com.bugfender.sdk.internal.tasks.oldsession.LogSendTask;
import com.bugfender.sdk.internal.tasks.oldsession.OldSessionsTask;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry point. init() starts a session in the app's cache folder and sends what earlier
 * runs left; d() stores a debug log and sends the stored logs to the log server. All of that runs
 * on the SDK's one background thread.
 */
public final class Bugfender {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Bugfender");
        thread.setDaemon(true);
        return thread;
    });
    private static CacheManager cache;
    private static RemoteLogStore logStore;

    private Bugfender() {
    }

    /**
     * @param logServerUrl the log server's address, ending in "/"
     */
    public static synchronized void init(Context context, String logServerUrl) {
        cache = new CacheManager(new File(context.getCacheDir(), "bugfender"));
        logStore = new RemoteLogStore(logServerUrl);
        executor.submit(new OldSessionsTask(logStore, cache, context.getPackageName(), new KeyValueSender(logStore)));
    }

    /**
     * Logs text under tag at debug level; before init the log is dropped.
     */
    public static synchronized void d(String tag, String text) {
        if (cache == null) {
            return;
        }
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        LogEntry.Builder builder = new LogEntry.Builder();
        builder.text = text;
        builder.tag = tag;
        builder.level = Log.DEBUG;
        builder.fileName = caller.getFileName();
        builder.lineNumber = caller.getLineNumber();
        builder.className = caller.getClassName();
        builder.methodName = caller.getMethodName();
        builder.threadName = Thread.currentThread().getName();
        builder.date = new Date();
        builder.absoluteTime = builder.date.getTime();
        executor.submit(new LogSendTask(cache, builder.build()));
        executor.submit(new LogSaveTask(cache, logStore));
    }
}
