/*
 * Stores and reads files in the app's cache directory or, when the constructor flag is false, in
 * its private files area. The flag only steers checkFileExist, readFileAsStream and purgeFile;
 * writeFileToTemp, open and save always use the cache directory, and the static init empties it.
 * Streams are copied in 2048-byte chunks, and the reading and writing methods turn failures into a
 * null result instead of throwing. getLastModified and findBestSampleSize share no state with the
 * file methods.
 */
package storage;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import http.HttpResponse;
import http.Logger;
import http.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class AudioFileStore {

    private Logger logger;
    private boolean useCache;
    private static final int READ_BUFFER_SIZE = 2048;

    /**
     * Tries two spellings of the header and returns the first value of the first one that has
     * values. Returns null when there are no headers or neither key is present.
     */
    public static String getLastModified(final HttpResponse response) {
        if (response.headers != null) {
            List<String> values = response.headers.get("Last-Modified");
            if (values != null && values.size() > 0)
                return values.get(0);
            values = response.headers.get("LAST-MODIFIED");
            if (values != null && values.size() > 0)
                return values.get(0);
        }
        return null;
    }

    /**
     * A true cache flag keeps existence checks, reads and purges in the cache directory; false
     * moves them to the app's private files.
     */
    public AudioFileStore(final Logger log, final boolean cache) {
        logger = log;
        useCache = cache;
    }

    /**
     * Matches exact names of entries directly inside the chosen directory, not paths. Null or
     * empty names give false.
     */
    public boolean checkFileExist(final Context ctx, final String filePathName) {
        if (!TextUtils.isEmpty(filePathName)) {
            String[] list;
            if (useCache) {
                File[] files = ctx.getCacheDir().listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().equals(filePathName))
                            return true;
                    }
                }
            } else {
                list = ctx.fileList();
                if (list != null) {
                    for (String item : list) {
                        if (item.equals(filePathName))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each call creates a new uniquely named img…tmp file. The input stream is read to its end but
     * is never closed here, so the caller still owns it.
     */
    public File writeFileToTemp(final Context ctx, final InputStream iStream) {
        if (iStream != null) {
            FileOutputStream oStream = null;
            File tempFile = null;
            try {
                /* Get or create folder */
                File folder = ctx.getCacheDir();
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                tempFile = File.createTempFile("img", ".tmp", folder);
                oStream = new FileOutputStream(tempFile);
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                int size = 0;
                // read returns -1 at the end of the stream; a zero-byte read also ends the copy.
                while ((size = iStream.read(buffer)) > 0) {
                    oStream.write(buffer, 0, size);
                }
            } catch (Exception ex) {
                logger.log(Log.ERROR, AudioFileStore.class,
                        "There was an IO Stream related error", ex);
                tempFile = null;
            } finally {
                if (oStream != null)
                    StreamUtils.closeQuietly(oStream);
            }
            return tempFile;
        }
        return null;
    }

    /**
     * Always looks in the cache directory, whatever the flag says. A missing file returns null
     * without logging.
     */
    public FileInputStream open(Context ctx, String name) {
        FileInputStream input = null;
        try {
            /* Get or create folder */
            File folder = ctx.getCacheDir();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File cache = new File(folder, name);
            input = new FileInputStream(cache);
        } catch (Exception ex) {
        }
        return input;
    }

    /**
     * Opens the file only after checkFileExist confirms it. The private-files branch uses
     * openFileInput, which throws IllegalArgumentException for a name that contains a path
     * separator.
     */
    private FileInputStream readFileAsStream(final Context ctx,
            final String filePathName) throws IllegalArgumentException {
        if (checkFileExist(ctx, filePathName)) {
            try {
                if (useCache) {
                    File folder = ctx.getCacheDir();
                    if (folder.exists()) {
                        File file = new File(folder, filePathName);
                        return new FileInputStream(file);
                    }
                } else {
                    return ctx.openFileInput(filePathName);
                }
            } catch (IOException ex) {
                logger.log(Log.ERROR, AudioFileStore.class, "Error in opening file",
                        ex);
            }
        }
        return null;
    }

    public Uri save(final InputStream iStream,
            final Context ctx, final String tempName) {
        if (iStream != null) {
            FileOutputStream oStream = null;
            Uri uri = null;
            try {
                /* Get or create folder */
                File folder = ctx.getCacheDir();
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File tempFile = new File(folder, tempName);
                oStream = new FileOutputStream(tempFile);
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                int size = 0;
                while ((size = iStream.read(buffer)) > 0) {
                    oStream.write(buffer, 0, size);
                }
                oStream.flush();
                uri = Uri.fromFile(tempFile);
            } catch (IOException ex) {
                logger.log(Log.WARN, AudioFileStore.class,
                        "There was an IO Stream related error", ex);
            } finally {
                StreamUtils.closeQuietly(oStream);
            }
            return uri;
        }
        return null;
    }

    /*
     * Deletes the files directly inside the cache directory
     */
    public static void init(final Context ctx) {
        // Static, so it ignores the cache flag; File.delete fails on a non-empty subdirectory, so
        // such directories remain.
        File folder = ctx.getCacheDir();
        if (folder != null) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files)
                    file.delete();
            }
        }
    }

    /**
     * Does nothing for a name that checkFileExist cannot find; in cache mode only a regular file
     * is deleted and logged.
     */
    public void purgeFile(final Context ctx, final String fileName) {
        boolean exist = checkFileExist(ctx, fileName);
        if (exist) {
            if (useCache) {
                File folder = ctx.getCacheDir();
                File file = new File(folder.getAbsolutePath(), fileName);
                if (file.isFile()) {
                    file.delete();
                    logger.debug(AudioFileStore.class, "file " + fileName
                            + " purged");
                }
            } else {
                ctx.deleteFile(fileName);
            }
        }
    }

    /**
     * Returns the largest power of two that does not exceed realWidth / reqWidth, and at least 1.
     * For example, 1000 / 240 ≈ 4.17 gives n = 1 → 2 → 4, then stops because 8 > 4.17.
     */
    private int findBestSampleSize(final int realWidth, final int reqWidth) {
        double ratio = (double) realWidth / (double) reqWidth;
        float n = 1.0f;
        while (n * 2 <= ratio) {
            n *= 2;
        }
        return (int) n;
    }

}
