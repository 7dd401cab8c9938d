/*
 * Loads bitmaps into ImageViews by checking an in-memory map of URL to bitmaps, then a disk cache
 * entry, and otherwise a queued DownloadTask. queueDownload tags the view with the URL and tries
 * memory, then a non-expired cache entry, before handing the URL and any entry to enqueueDownload.
 * The task reads the HTTP body, decodes it to the ImageTarget's width, height and scale type, and
 * writes the bytes back to the cache. Its result is then shown and kept in memory, or the URL is
 * retried through queueDownload. All instances decode one image at a time under a shared static
 * lock.
 */
package app.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import app.context.AppContext;
import app.context.LogListener;
import storage.AudioFileStore;
import app.image.request.ImageViewRequest;
import app.image.request.LoadRequest;
import app.image.target.ImageTarget;
import http.HttpResponse;
import http.Logger;
import http.StreamUtils;

import com.android.volley.Cache;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapCacheLoader extends BaseImageLoader {

    /**
     * Static, so at most one decode runs at a time across every loader instance in the process.
     */
    private final static Object decodeLock = new Object();
    /**
     * Passed to Volley's ByteArrayPool as its size limit, the total bytes it keeps pooled for
     * reuse.
     */
    private static int bufferSize = 4096;
    protected int placeholderResId;
    /**
     * Maps each URL to a Bitmap array whose first element is the cached image; set to null by
     * clearMemoryCache, which is why every reader checks for null.
     */
    protected Map memoryCache = null;
    private ByteArrayPool byteArrayPool;

    public BitmapCacheLoader(AppContext appContext, Logger logger, int maxQueueSize,
                             int maxBackOff, int maxRetry, long overqueueSleep,
                             long maxAge, boolean writeToCache, int placeholderResId) {
        super(appContext, logger, maxQueueSize, maxBackOff, maxRetry, overqueueSleep,
                maxAge, writeToCache);
        this.placeholderResId = placeholderResId;
        final HashMap map = new HashMap();
        memoryCache = Collections.synchronizedMap(map);
        byteArrayPool = new ByteArrayPool(bufferSize);
    }

    /**
     * Uses the smaller of the two ratios so the sampled image still covers the target on both
     * axes. For example, source 2000x1500 and target 400x400 give ratios 5 and 3.75; sampling
     * stops at 2, giving 1000x750. A target larger than the source keeps the value 1.
     */
    private static int calculateInSampleSize(int srcWidth, int srcHeight, int width, int height) {
        float inSampleSize = 1;
        double resized = Math.min((double) srcWidth / width, (double) srcHeight / height);

        // largest power of two that does not exceed the downscale ratio
        while (inSampleSize * 2 <= resized) {
            inSampleSize *= 2;
        }

        return (int) inSampleSize;
    }

    /**
     * Returns the size along the first axis passed in; the caller gets the height by swapping
     * every argument pair. With a requested width of 300, no height, and a 1200x800 source, the
     * width call returns 300 and the swapped call returns 800*300/1200 = 200.
     */
    private static int resolveDimension(int width, int height, int srcWidth, int srcHeight,
                                        ImageView.ScaleType scaleType) {
        // With no size requested, the source size is kept unchanged.
        if (width == 0 && height == 0)
            return srcWidth;

        // FIT_XY ignores the aspect ratio, so each axis takes the requested value, or the source
        // value when none is given.
        if (scaleType == ImageView.ScaleType.FIT_XY && width == 0)
            return srcWidth;
        else if (scaleType == ImageView.ScaleType.FIT_XY && width != 0)
            return width;
        else if (width == 0) {
            return (int) (srcWidth * ((double) height / (double) srcHeight));
        } else if (height == 0) {
            return width;
        }

        final double srcAspect = (double) srcHeight / (double) srcWidth;

        // keep the source aspect ratio: cover the requested box for CENTER_CROP, fit inside it otherwise
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            // Example for a 400x400 box and a 1200x800 source (srcAspect 0.667): CENTER_CROP
            // yields 600x400 to cover the box, while the else branch yields 400x266 to fit inside
            // it.
            return (width * srcAspect < height) ? (int) (height / srcAspect) : width;
        } else {
            return (width * srcAspect > height) ? (int) (height / srcAspect) : width;
        }
    }

    /**
     * Returns null when BitmapFactory cannot decode the bytes. An OutOfMemoryError is passed up to
     * the caller, and queueDownload catches it.
     */
    private Bitmap decodeSampledBitmap(byte[] data, int width, int height,
                                       ImageView.ScaleType scaleType) {
        Bitmap bitmap = null;

        synchronized (BitmapCacheLoader.decodeLock) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (width == 0 && height == 0) {
                    // A full-size decode uses RGB_565 with 2 bytes per pixel and no alpha channel.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } else {
                    // First decode with inJustDecodeBounds=true to check dimensions
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeByteArray(data, 0, data.length, options);

                    // Calculate target size
                    int dstWidth = resolveDimension(width, height, options.outWidth,
                            options.outHeight, scaleType);
                    // Arguments are swapped, so resolveDimension computes the height with the same
                    // rules it uses for the width.
                    int dstHeight = resolveDimension(height, width, options.outHeight,
                            options.outWidth, scaleType);

                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = calculateInSampleSize(options.outWidth,
                            options.outHeight, dstWidth, dstHeight);

                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                    // Power-of-two sampling leaves the image at or above the target size. For
                    // example, a 1200x800 source with a 400x266 target samples by 2 to 600x400,
                    // which is then filtered down to 400x266.
                    if (bitmap != null && (bitmap.getWidth() > dstWidth || bitmap.getHeight() > dstHeight)) {
                        Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap,
                                dstWidth, dstHeight, true);
                        // Only the scaled copy is returned, so the larger intermediate bitmap is
                        // released here.
                        bitmap.recycle();
                        bitmap = scaleBitmap;
                    }
                }
            } catch (final OutOfMemoryError e) {
                throw e;
            }

            if (bitmap != null) {
                return bitmap;
            }
        }

        return null;
    }

    /**
     * Paints only when the view's tag still equals this URL. queueDownload overwrites the tag on
     * each request, so a view reused for another URL ignores late results. The listener must be an
     * ImageTarget, because its scale type is read.
     */
    private void showBitmap(final String url, final ImageViewRequest viewRequest, Bitmap bm) {
        ImageView view = viewRequest.view;
        if (view != null) {
            final String oldUrl = (String) view.getTag();

            logger.debug(BitmapCacheLoader.class, "showBitmap url = " + url + "| oldUrl = " + oldUrl + "|" + url.equals(oldUrl));
            if (url.equals(oldUrl)) {

                logger.debug(BitmapCacheLoader.class, "showBitmap url = " + url + "| bitmap = " + bm);
                applyBitmap(view, bm, ((ImageTarget) viewRequest.listener).scaleType);
                LogListener listener = viewRequest.listener;
                if (listener != null) {
                    listener.log(this, url, bm);
                }
            }
        }
    }

    /**
     * Pending work is cancelled before the bitmaps are recycled. After this, memoryCache is null,
     * so lookups miss and onResult stores nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelAll();
        clearMemoryCache();
    }

    /**
     * Synchronized on the loader so that each task is added to the inherited queue and submitted
     * as one step. Requests without a URL or a view are dropped and only logged.
     */
    protected synchronized void enqueueDownload(String url, ImageViewRequest viewRequest, Cache.Entry cacheEntry) {

        if (TextUtils.isEmpty(url) || viewRequest == null || viewRequest.view == null) {

            logger.debug(BitmapCacheLoader.class, "enQueueDownload discarded: url = " + url
                    + " | viewRequest =" + viewRequest);
            return;
        }

        DownloadTask task = new DownloadTask(url, viewRequest, cacheEntry);
        queue.add(task);
        submit(task);
    }

    /**
     * Only the first element of the stored array counts; an empty array or a null first slot is a
     * miss.
     */
    protected Bitmap getMemoryBitmap(String url) {

        logger.debug(BitmapCacheLoader.class, "getMemoryBitmap: url = " + url + " | mBmMap =" + memoryCache);
        if (!TextUtils.isEmpty(url) && memoryCache != null) {
            Bitmap[] bitmaps = (Bitmap[]) memoryCache.get(url);
            logger.debug(BitmapCacheLoader.class, "readBitmap: url = " + url + " | bitmaps =" + bitmaps);
            if (bitmaps != null && bitmaps.length > 0 && bitmaps[0] != null) {
                return bitmaps[0];
            }
        }

        return null;
    }

    protected void applyBitmap(final ImageView v, final Bitmap bitmap, ImageView.ScaleType scaleType) {
        v.setImageBitmap(bitmap);
        // The bitmap is sized for the target with its aspect kept, and shown in the target's own
        // scale type, so it is cropped or fitted rather than stretched.
        v.setScaleType(scaleType);
        v.invalidate();
    }

    /**
     * The listener doubles as the ImageTarget that supplies the view; a null listener or a missing
     * view does nothing.
     */
    public void loadImage(String url, LogListener listener) {
        if (listener != null) {
            ImageView view = ((ImageTarget) listener).imageView;
            if (view != null) {
                queueDownload(url, new ImageViewRequest(view, listener));
            }
        }

    }

    public void queueDownload(String url, LoadRequest request) {
        String msg;
        // Any inactive context, missing file store, empty URL or null request ends the call before
        // the view is tagged.
        if (appContext == null || !appContext.isActive() || appContext.getFileUtils() == null || TextUtils.isEmpty(url) || request == null) {
            msg = "queueDownload discarded: url = " + url + " | parent = " + appContext;
            logger.debug(BitmapCacheLoader.class, msg);
            return;
        }
        logger.debug(BitmapCacheLoader.class, "queueDownload: url = " + url);
        ImageViewRequest viewRequest = (ImageViewRequest) request;
        ImageView view = viewRequest.view;
        if (view != null) {
            // Set before any lookup, so the later equality check in showBitmap matches this latest
            // request.
            view.setTag(url);
        } else {
            msg = "queueDownload discarded: url = " + url + " | view = " + view;
            logger.debug(BitmapCacheLoader.class, msg);
            return;
        }

        Bitmap bm = getMemoryBitmap(url);
        Cache.Entry entry = null;
        // The disk cache is read only on a memory miss, so a memory hit leaves the entry null.
        if (bm == null) {
            entry = getCacheEntry(url);
        }
        // An expired entry is not decoded here but is still passed to enqueueDownload, so the task
        // can reuse its data on a 304 response.
        if (entry != null && !entry.isExpired()) {
            ImageTarget target = (ImageTarget) viewRequest.listener;
            try {
                bm = decodeSampledBitmap(entry.data,
                        target.width, target.height, target.scaleType);
            } catch (OutOfMemoryError ignored) {
                int size = entry.data.length;
                msg = "Caught OOM for " + size + " byte image, url=" + url;

                logger.log(Log.ERROR, BitmapCacheLoader.class, msg, ignored);
                bm = null;
            }
        }

        logger.debug(BitmapCacheLoader.class, "queueDownload: url = " + url + " | bitmap =" + bm);
        if (bm != null) {
            showBitmap(url, viewRequest, bm);
        } else {
            enqueueDownload(url, viewRequest, entry);
        }
    }

    /**
     * Recycles each non-null bitmap, removes entries one by one, and then drops the map itself.
     * The shown code never recreates it, so memory caching stays off from then on.
     */
    protected void clearMemoryCache() {
        if (memoryCache != null && memoryCache.size() > 0) {
            Iterator iterator = memoryCache.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Bitmap[] bitmaps = (Bitmap[]) entry.getValue();
                if (bitmaps != null) {
                    for (Bitmap b : bitmaps) {
                        if (b != null) {
                            if (!b.isRecycled()) {
                                b.recycle();
                            }
                            logger.debug(BitmapCacheLoader.class, "recycle called");
                        }
                    }
                }
                iterator.remove();
            }
            memoryCache.clear();
            logger.debug(BitmapCacheLoader.class, "bitmap cache cleared");
        }
        memoryCache = null;
    }

    /**
     * decodedBitmap carries the image from handleResponse to onResult.
     */
    class DownloadTask extends BaseImageLoader.LoadTask {

        private Bitmap decodedBitmap = null;

        public DownloadTask(String url, ImageViewRequest retryRequest, Cache.Entry cacheEntry) {
            super(url, retryRequest, cacheEntry);

            logger.debug(DownloadTask.class, "constructor: url = " + url);
        }

        private byte[] readResponseBytes(HttpResponse response) throws IOException {

            // Sized from the response's content length, and draws its backing arrays from the
            // shared pool.
            PoolingByteArrayOutputStream bao = new PoolingByteArrayOutputStream(byteArrayPool, response.contentLength);

            InputStream in = null;
            byte[] bytes = null;
            byte[] buffer = null;
            try {
                in = response.content;
                // A pooled 1024-byte read buffer, handed back to the pool in the finally block on
                // every path.
                buffer = byteArrayPool.getBuf(1024);
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bao.write(buffer, 0, count);
                }

                // toByteArray returns a new array, so the result stays valid after the stream and
                // its pooled arrays are released.
                bytes = bao.toByteArray();

                return bytes;
            } finally {
                // Close errors are swallowed so that the buffer return and the stream close still
                // run.
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                }
                byteArrayPool.returnBuf(buffer);
                bao.close();
            }
        }

        @Override
        protected boolean isReady() {
            // The task is not ready once the context is gone or inactive, the request is missing,
            // or its view is null; otherwise the base class decides.
            if (appContext == null || !appContext.isActive() || request == null) {

                logger.log(Log.INFO, DownloadTask.class, "downloadFile discarded: url = " + url, null);
                return false;
            }
            ImageViewRequest viewRequest = (ImageViewRequest) request;
            if (viewRequest.view == null) {

                logger.debug(DownloadTask.class, "downloadFile discarded: url = " + url + " | v = ");

                return false;
            } else {
                return super.isReady();
            }
        }

        @Override
        protected boolean handleResponse(HttpResponse response) {
            AppContext pc = appContext;
            boolean success = false;

            if (pc != null) {
                AudioFileStore fileUtils = pc.getFileUtils();

                if (response != null && fileUtils != null) {
                    byte[] bytes = null;
                    InputStream in = response.content;
                    final int responseCode = response.statusCode;

                    // The bytes are cached only when they also decode, so an undecodable body
                    // never overwrites the stored entry.
                    if (responseCode == 200 && in != null) { // ok

                        try {
                            bytes = readResponseBytes(response);
                        } catch (IOException e) {

                            logger.log(Log.ERROR, BitmapCacheLoader.class, "Failed to read bytes from url: " + url, e);
                        }
                        if (bytes != null) {
                            ImageTarget target = (ImageTarget) request.listener;
                            decodedBitmap = decodeSampledBitmap(bytes, target.width, target.height, target.scaleType);
                        }

                        if (decodedBitmap != null) {
                            if (cacheEntry == null) {
                                cacheEntry = new Cache.Entry();
                            }
                            cacheEntry.data = bytes;
                            // ttl and softTtl are set to the same instant, so the entry becomes
                            // hard-expired and soft-expired together, cacheMillis from now.
                            cacheEntry.ttl = System.currentTimeMillis() + cacheMillis;
                            cacheEntry.softTtl = cacheEntry.ttl;
                            final String lastModified = AudioFileStore.getLastModified(response);
                            // When Last-Modified is present, it becomes the only stored header.
                            // Without it, headers already on a reused entry stay as they were.
                            if (lastModified != null) {
                                cacheEntry.responseHeaders = new HashMap<String, String>();
                                cacheEntry.responseHeaders.put("Last-Modified", lastModified);
                            }
                            putCache(url, cacheEntry);
                            success = true;
                        }
                    } else if (responseCode == 304) {
                        ImageTarget target = (ImageTarget) request.listener;
                        decodedBitmap = decodeSampledBitmap(cacheEntry.data, target.width, target.height, target.scaleType);
                        if (decodedBitmap != null) {
                            success = true;
                        }
                        cacheEntry.ttl = System.currentTimeMillis() + cacheMillis;
                        cacheEntry.softTtl = cacheEntry.ttl;
                        putCache(url, cacheEntry);
                    }
                }
            }

            // The body is closed on every path, including after readResponseBytes has already
            // closed it.
            if (response != null) StreamUtils.closeQuietly(response.content);

            return success;
        }

        /**
         * Success shows the bitmap and then stores it in memory; failure goes to retryDownload.
         * onCancelled runs in both cases.
         */
        protected void onResult(Boolean result) {
            if (result) {// ok

                showBitmap(url, ((ImageViewRequest) request), decodedBitmap);
                if (memoryCache != null) {
                    // Wrapped in a one-element array, the form getMemoryBitmap and
                    // clearMemoryCache expect.
                    memoryCache.put(url, new Bitmap[]{decodedBitmap});
                }
            } else {
                retryDownload(url, request);
            }

            onCancelled();
        }

        /**
         * Each retry goes back through queueDownload, which checks memory and the cache again
         * before downloading. With maxRetries of 2, retry counts 0 and 1 requeue, and a count of 2
         * stops.
         */
        protected void retryDownload(final String url, LoadRequest request) {
            if (appContext != null && appContext.isActive()) {
                logger.debug(DownloadTask.class, "retry [" + url + "]:" + request.getRetryCount());
                if (request.getRetryCount() < maxRetries) {
                    request.incrementRetry();
                    queueDownload(url, request);

                    logger.debug(LoadTask.class, "retry [" + url + "] retry = " + request.getRetryCount());
                } else {
                    logger.debug(LoadTask.class, "retry [" + url + "] retry exceeded");

                    // Once retries are used up, any stored entry is decoded and shown even if it
                    // has expired.
                    if (cacheEntry != null) {
                        ImageTarget target = (ImageTarget) request.listener;
                        Bitmap bm = decodeSampledBitmap(cacheEntry.data,
                                target.width, target.height, target.scaleType);
                        if (bm != null) {
                            showBitmap(url, ((ImageViewRequest) request), bm);
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is expected to be the Boolean that handleResponse returns.
            onResult((Boolean) result);
        }
    }

}
