/*
 * Base for image loaders that fetch URLs on AsyncTasks and keep responses in a disk cache under
 * the app's internal cache directory. The constructor starts InitDiskCacheTask. getCacheEntry
 * blocks on mDiskCacheLock until that task has built the cache, while putCache writes only once
 * the cache exists. Subclasses queue LoadTask instances, start them with submit and implement
 * handleResponse; each task removes itself from the queue when it finishes or is cancelled.
 * onDestroy cancels queued tasks and clears the queue and context, so tasks that have not yet
 * reached the download skip it.
 */
package app.image.loader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import app.context.AppContext;
import app.image.request.LoadRequest;
import http.HttpResponse;
import http.Logger;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseImageLoader {

    /**
     * 10,485,760 bytes, the size limit handed to DiskBasedCache.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private static final String DISK_CACHE_SUBDIR = "image_cache";

    // on/off state for diskCache
    private final Object mDiskCacheLock = new Object();
    /**
     * True until InitDiskCacheTask finishes; getCacheEntry waits while it stays true.
     */
    private boolean mDiskCacheStarting = true;

    protected DiskBasedCache mDiskLruCache = null;
    protected Set<LoadTask> queue = null;
    protected AppContext appContext = null;
    protected Logger logger = null;
    /**
     * Retry count above which downloadFile sleeps before fetching.
     */
    protected int maxRetries = 0;
    protected int maxQueueSize = 0;
    protected int maxBackOff = 0;
    /**
     * Per-retry back-off in milliseconds: the sleep is the retry count times this value.
     */
    protected long overqueueSleep = 0;
    protected long cacheMillis = 0;
    protected boolean writeToCache = false;

    protected volatile Object mutex = new Object();
    protected volatile int count = 0;

    public BaseImageLoader(AppContext appContext, Logger logger, int maxQueueSize, int maxBackOff, int maxRetry, long overqueueSleep, long maxAge,
            boolean writeToCache) {

        // Wrapped with Collections.synchronizedSet so that single add, remove and size calls are
        // atomic across the UI and worker threads.
        queue = Collections.synchronizedSet(new HashSet<>());
        this.appContext = appContext;
        this.logger = logger;
        this.maxQueueSize = maxQueueSize;
        this.maxRetries = maxRetry;
        this.maxBackOff = maxBackOff;
        this.cacheMillis = maxAge;
        this.overqueueSleep = overqueueSleep;
        this.writeToCache = writeToCache;

        // Initialize cache on a background thread.
        File cacheDir = getDiskCacheDir((Activity) appContext, DISK_CACHE_SUBDIR);
        // appContext must be an Activity, because of the cast above. The cache is built off the UI
        // thread, and readers block until it is ready.
        new InitDiskCacheTask().execute(cacheDir);
    }

    /*
     * Cancel all tasks in the pool
     */
    protected void cancelAll() {
        logger.debug(BaseImageLoader.class, "tasksPool size = " + ((queue != null) ? queue.size() : "0"));
        // Each pass cancels and removes the first task of a fresh snapshot, so the loop ends after
        // one pass per task, even though onCancelled may also remove the task later.
        while (queue != null && !queue.isEmpty()) {
            LoadTask[] t = queue.toArray(new LoadTask[0]);
            t[0].cancel(true);
            queue.remove(t[0]);
        }
    }

    public void onDestroy() {
        cancelAll();
        // After onDestroy, onCancelled sees a null queue and isReady a null context, so late
        // tasks do nothing.
        queue = null;
        appContext = null;
    }

    @SuppressLint("NewApi")
    protected void submit(LoadTask task) {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // lets downloads run in parallel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    protected void putCache(String url, Cache.Entry entry) {
        // Add to disk cache
        synchronized (mDiskCacheLock) {
            // Does not wait for initialization: entries put before the cache exists are not
            // stored.
            if (mDiskLruCache != null) {
                logger.debug(LoadTask.class, "addEntryToDiskCache: " + url + ": " + entry);
                mDiskLruCache.put(url, entry);
            }
        }
    }

    protected Cache.Entry getCacheEntry(String url) {
        Cache.Entry diskCacheEntry = null;
        // Wait for disk cache to initialize
        synchronized (mDiskCacheLock) {
            // The flag is rechecked after each wakeup; interrupts are swallowed, so the wait
            // continues until initialization ends.
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
            if (mDiskLruCache != null) {
                diskCacheEntry = mDiskLruCache.get(url);
                logger.debug(LoadTask.class, "getEntryFromDiskCache: " + url + ": " + diskCacheEntry);
            }
        }
        return diskCacheEntry;
    }

    public abstract void queueDownload(String url, LoadRequest request);

    /**
     * A custom AsyncTask used to download files asynchronously.
     */
    abstract protected class LoadTask extends AsyncTask<Void, Void, Object> {
        protected String url = null;
        protected LoadRequest request = null;
        protected Cache.Entry cacheEntry = null;

        public LoadTask(String url, LoadRequest request, Cache.Entry diskCacheEntry) {
            logger.debug(LoadTask.class, "DownloadTask -- constructor: " + this);
            this.url = url;
            this.request = request;
            // A placeholder keeps request non-null, so request.getRetryCount() needs no null check.
            if (request == null) {
                this.request = new LoadRequest(null);
            }
            this.cacheEntry = diskCacheEntry;
        }

        /**
         * Returns the cached Last-Modified header, or null when there is no entry or no headers;
         * downloadFile passes it to getExternalContent with the URL.
         */
        private String getLastModified(Cache.Entry entry) {
            return (entry != null && entry.responseHeaders != null) ? entry.responseHeaders.get("Last-Modified") : null;
        }

        /**
         * False once the context is gone or inactive, so the download is skipped.
         */
        protected boolean isReady() {
            return appContext != null && appContext.isActive();
        }

        protected boolean downloadFile() {
            Boolean success = false;
            // An empty URL or an already cancelled task returns false without any request.
            if (TextUtils.isEmpty(url) || isCancelled()) {
                logger.debug(LoadTask.class, "download " + url + ": " + success);
                return success;
            }

            logger.debug(LoadTask.class, "[" + this + "] download file " + url + " retry = " + request.getRetryCount());

            if (isReady()) {
                // Back-off only once retries exceed maxRetries. For example, 4 retries with
                // overqueueSleep 500 sleeps 2000 ms.
                if (request.getRetryCount() > maxRetries) {
                    try {
                        Thread.sleep(request.getRetryCount() * overqueueSleep);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                // Rechecked because the task may have been cancelled during the back-off sleep.
                if (!isCancelled()) {
                    logger.debug(LoadTask.class, "getExternalContent: " + url + ", " + cacheEntry);
                    HttpResponse response = appContext.getExternalContent(url, getLastModified(cacheEntry));
                    logger.debug(LoadTask.class, "getExternalContent result: " + url + " :" + response);
                    // The subclass decides from the response whether the download succeeded.
                    success = handleResponse(response);
                }
            }
            logger.debug(LoadTask.class, "download " + url + ": " + success);
            return success;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return downloadFile();
        }

        abstract protected boolean handleResponse(HttpResponse response);

        @Override
        protected void onPostExecute(Object result) {
            // Reports the Boolean result to the listener, such as an ImageTarget, whose log
            // forwards it to onImageLoaded.
            if (request != null && request.listener != null) {
                request.listener.log(BaseImageLoader.this, url, result);
            }
            // Reuses onCancelled so that a completed task is also removed from the queue.
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            // The queue is null after onDestroy, in which case removal and logging are skipped.
            if (queue != null) {
                queue.remove(this);
                logger.debug(LoadTask.class, "DownloadTask -- onCancelled: " + this);
            }
            super.onCancelled();
        }

    }

    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            // Holding the lock for the whole setup keeps getCacheEntry callers blocked until the
            // flag is cleared and notifyAll wakes them.
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                mDiskLruCache = new DiskBasedCache(cacheDir, DISK_CACHE_SIZE);
                mDiskLruCache.initialize();
                mDiskCacheStarting = false; // Finished initialization
                mDiskCacheLock.notifyAll(); // Wake any waiting threads
            }
            return null;
        }
    }

    // Returns a subdirectory of the app's internal cache directory.
    private static File getDiskCacheDir(Context context, String uniqueName) {
        // Uses the internal cache directory, which the system may clear when storage runs low.
        final String cachePath = context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

}
