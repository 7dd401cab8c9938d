/*
 * Reads a whole InputStream into one byte array in 2048-byte chunks, drops a leading UTF-8 byte
 * order mark and decodes the rest as UTF-8; closeQuietly closes either stream kind and ignores
 * null and any exception.
 */
package http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public abstract class StreamUtils {

    private static final byte[] utf8Bom = new byte[] { (byte)0xef, (byte)0xbb, (byte)0xbf };

    public static void closeQuietly(InputStream aStream) {
        if (aStream != null)
            try
            { aStream.close(); }
            catch (Exception ex) { }
    }

    public static void closeQuietly(OutputStream aStream) {
        if (aStream != null)
            try
            { aStream.close(); }
            catch (Exception ex) { }
    }

    /**
     * chunkLens runs parallel to chunks and totalLen must equal its sum; only the filled part of
     * each chunk is copied, so short reads leave no gaps.
     */
    private static byte[] concatChunks(ArrayList<byte[]> chunks, ArrayList<Integer> chunkLens, int totalLen)
    {
        byte[] result;
        if (chunks != null) {
            int chunksCount = chunks.size();
            result = new byte[totalLen];
            for (int destOffs = 0, i = 0; i < chunksCount; i++) {
                byte[] buff =  chunks.get(i);
                int buffLen = chunkLens.get(i);
                System.arraycopy(buff, 0, result, destOffs, buffLen);
                destOffs += buffLen;
            }
        } else
            result = new byte[0];
        return result;
    }

    public static String readString(InputStream inStream, Logger logger) throws IOException
    {
        // A null stream yields the empty string, not null.
        String result = "";
        if (inStream != null) {
            int total = 0;
            byte[] buff = new byte[2048];
            int bytesCount;
            ArrayList<byte[]> chunks = new ArrayList<byte[]>();
            ArrayList<Integer> chunkLens = new ArrayList<Integer>();
            try {
                // A new buffer is made after each read because the list keeps a reference to the
                // old one. Reads may be short: 5000 bytes could arrive as 2048, 2048 and 904,
                // total 5000. An IOException from read reaches the caller; only the encoding error
                // is caught.
                while ((bytesCount = inStream.read(buff)) > 0) {
                    chunks.add(buff);
                    chunkLens.add(bytesCount);
                    total += bytesCount;
                    buff = new byte[2048];
                }
                buff = concatChunks(chunks, chunkLens, total);
                result = decodeUtf8(buff, logger);
            } catch (java.io.UnsupportedEncodingException ex) {
                if (logger != null)
                    logger.log(Log.INFO, HttpHelper.class, "Data encoding error", null);
            }
        }
        return result;
    }

    private static String decodeUtf8(byte[] data, Logger logger)
    {
        String result = null;
        // The length check makes sure three bytes exist before comparing them with the mark; a
        // four-byte input starting with the mark decodes to its last byte alone.
        if (data.length > 2 && data[0] == utf8Bom[0] && data[1] == utf8Bom[1] && data[2] == utf8Bom[2]) {
            byte[] newData = new byte[data.length - 3];
            System.arraycopy(data, 3, newData, 0, data.length - 3);
            data = newData;
        }
        try {
            // If UTF-8 were unsupported the result would stay null.
            result = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            if (logger != null)
                logger.log(Log.INFO, HttpHelper.class, "Encoding error in data", null);
        }
        return result;
    }

}
