package hk.gov.solvalia.fileutils.cachedfile.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import hk.gov.solvalia.fileutils.cachedfile.interfaces.IFileUtilsParentActivity;
import hk.gov.solvalia.fileutils.cachedfile.model.QueuedDownload;
import hk.gov.solvalia.httputils.Logger;
import hk.gov.solvalia.httputils.Response;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class CacheManager {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes on disk.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private static final String DISK_CACHE_SUBDIR = "image_cache";

    // on/off state for diskCache
    private final Object mDiskCacheLock = new Object();
    /**
     * Readers block until InitDiskCacheTask clears this. Writers do not wait, so puts made before
     * init are dropped.
     */
    private boolean mDiskCacheStarting = true;

    protected DiskBasedCache mDiskLruCache = null;
    protected Set<AsyncTask<Void, Void, Boolean>> mTasksPool = null;
    protected IFileUtilsParentActivity parent = null;
    protected Logger logger = null;
    protected int maxRetry = 0;
    protected int maxQueueSize = 0;
    protected int maxBackOff = 0;
    protected long overqueueSleep = 0;
    protected long maxAge = 0;
    protected boolean writeToCache = false;

    protected volatile Object mutex = new Object();
    protected volatile int count = 0;

    public CacheManager(IFileUtilsParentActivity parent, Logger logger, int maxQueueSize, int maxBackOff, int maxRetry, long overqueueSleep, long maxAge,
            boolean writeToCache) {

        // Tasks remove themselves on completion or cancellation while others may iterate, so the
        // set is synchronized.
        mTasksPool = Collections.synchronizedSet(new HashSet<>());
        this.parent = parent;
        this.logger = logger;
        this.maxQueueSize = maxQueueSize;
        this.maxRetry = maxRetry;
        this.maxBackOff = maxBackOff;
        this.maxAge = maxAge;
        this.overqueueSleep = overqueueSleep;
        this.writeToCache = writeToCache;

        // Initialize cache on a background thread.
        File cacheDir = getDiskCacheDir((Activity) parent, DISK_CACHE_SUBDIR);
        new InitDiskCacheTask().execute(cacheDir);
    }

    /*
     * Cancel all tasks in the pool
     */
    protected void stopTasksInPool() {
        logger.debug(CacheManager.class, "tasksPool size = " + ((mTasksPool != null) ? mTasksPool.size() : "0"));
        while (mTasksPool != null && !mTasksPool.isEmpty()) {
            // Takes one task per pass and re-reads the set each time, because cancelled tasks also
            // remove themselves.
            DownloadTask[] t = mTasksPool.toArray(new DownloadTask[0]);
            t[0].cancel(true);
            mTasksPool.remove(t[0]);
        }
    }

    public void release() {
        stopTasksInPool();
        // After release, onCancelled sees a null pool and downloadFile sees a null parent, so late
        // tasks do nothing.
        mTasksPool = null;
        parent = null;
    }

    @SuppressLint("NewApi")
    protected void executeParallelTask(AsyncTask<Void, Void, Boolean> task) {
        // From HONEYCOMB on, plain execute() runs tasks one at a time, so the thread pool is used
        // to download in parallel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    protected void addEntryToDiskCache(String url, Cache.Entry entry) {
        // Add to disk cache
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                logger.debug(DownloadTask.class, "addEntryToDiskCache: " + url + ": " + entry);
                mDiskLruCache.put(url, entry);
            }
        }
    }

    protected Cache.Entry getEntryFromDiskCache(String url) {
        Cache.Entry diskCacheEntry = null;
        // Wait for disk cache to initialize
        synchronized (mDiskCacheLock) {
            // Loop guards against spurious wakeups. Interrupts are swallowed, so this keeps
            // waiting until init finishes.
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
            if (mDiskLruCache != null) {
                diskCacheEntry = mDiskLruCache.get(url);
                logger.debug(DownloadTask.class, "getEntryFromDiskCache: " + url + ": " + diskCacheEntry);
            }
        }
        return diskCacheEntry;
    }

    public abstract void queueDownload(String url, QueuedDownload qd);

    /**
     * A custom AsyncTask used to download files asynchronously.
     */
    abstract protected class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        protected String url = null;
        protected QueuedDownload qd = null;
        protected Cache.Entry diskCacheEntry = null;

        public DownloadTask(String url, QueuedDownload qd, Cache.Entry diskCacheEntry) {
            logger.debug(DownloadTask.class, "DownloadTask -- constructor: " + this);
            this.url = url;
            this.qd = qd;
            // A placeholder keeps qd non-null, so qd.getRetries() needs no null check.
            if (qd == null) {
                this.qd = new QueuedDownload(null);
            }
            this.diskCacheEntry = diskCacheEntry;
        }

        private String getLastModified(Cache.Entry entry) {
            return (entry != null && entry.responseHeaders != null) ? entry.responseHeaders.get("Last-Modified") : null;
        }

        protected boolean downloadFile() {
            Boolean success = false;
            if (TextUtils.isEmpty(url) || isCancelled()) {
                logger.debug(DownloadTask.class, "download " + url + ": " + success);
                return success;
            }

            logger.debug(DownloadTask.class, "[" + this + "] download file " + url + " retry = " + qd.getRetries());

            if (parent != null && parent.isActive()) {
                // Back-off only once retries exceed maxRetry. For example, 4 retries with
                // overqueueSleep 500 sleeps 2000 ms.
                if (qd.getRetries() > maxRetry) {
                    try {
                        Thread.sleep(qd.getRetries() * overqueueSleep);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                // Checked again because the task may have been cancelled during the sleep.
                if (!isCancelled()) {
                    logger.debug(DownloadTask.class, "getExternalContent: " + url + ", " + diskCacheEntry);
                    Response response = parent.getExternalContent(url, getLastModified(diskCacheEntry));
                    logger.debug(DownloadTask.class, "getExternalContent result: " + url + " :" + response);
                    success = processExternalResponse(response);
                }
            }
            logger.debug(DownloadTask.class, "download " + url + ": " + success);
            return success;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return downloadFile();
        }

        abstract protected boolean processExternalResponse(Response response);

        @Override
        protected void onPostExecute(Boolean result) {
            if (qd != null && qd.callback != null) {
                qd.callback.callback(CacheManager.this, url, result);
            }
            // AsyncTask does not call onCancelled after a normal finish, so it is called here to
            // remove the task from the pool.
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            if (mTasksPool != null) {
                mTasksPool.remove(this);
                logger.debug(DownloadTask.class, "DownloadTask -- onCancelled: " + this);
            }
            super.onCancelled();
        }

    }

    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                mDiskLruCache = new DiskBasedCache(cacheDir, DISK_CACHE_SIZE);
                mDiskLruCache.initialize();
                // The flag is set and waiters are woken while the lock is held, so each waiter
                // sees the new value.
                mDiskCacheStarting = false; // Finished initialization
                mDiskCacheLock.notifyAll(); // Wake any waiting threads
            }
            return null;
        }
    }

    // Returns a subdirectory of the app's internal cache directory.
    private static File getDiskCacheDir(Context context, String uniqueName) {
        // Internal cache dir, so the system may clear it when storage runs low.
        final String cachePath = context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

}
