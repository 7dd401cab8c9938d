/*
 * Provides quiet close helpers that ignore null targets and swallow close errors, and reads a
 * whole stream into a UTF-8 string. convertStreamToString collects 2048-byte chunks with their
 * filled lengths, collapseArrayListToArray joins them into one array of the exact total size, and
 * removeBOMFromBytes strips a leading byte order mark before decoding.
 */
package hk.gov.solvalia.httputils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import http.Logger;

public class StreamUtils {
	
	 private static final int READ_BUFFER_SIZE = 2048;
	 /**
	  * The three-byte UTF-8 form of the byte order mark.
	  */
	 private static final byte[] BOM = {(byte) 0xEF,(byte) 0xBB, (byte) 0xBF};
	/**
	 * Close the input stream quietly
	 * 
	 * @param _target
	 *            stream to be closed
	 */
	public static void closeInputStream(InputStream _target) {
		if (_target != null) {
			// Any close failure is ignored, so closing an already closed or failed stream raises
			// nothing.
			try {
				_target.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Close the output stream quietly
	 * 
	 * @param _target
	 *            stream to be closed
	 */
	public static void closeOutputStream(OutputStream _target) {
		if (_target != null) {
				try {
					_target.close();
				} 
				catch (Exception e) {
				}		
		}

	}	
	
	/**
	 * Close the reader quietly
	 * 
	 * @param br
	 */
	public static void closeBufferedReader(BufferedReader br) {
		if (br != null) {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
	}
	
	 /**
     * convert stream converted to String with charset of UTF-8,
     * removing a leading Byte Order Mark
     *
     * @param is
     * @return the content, empty if the stream is null
     */
    public static String convertStreamToString(InputStream is, Logger logger) throws IOException{
        int len = READ_BUFFER_SIZE;
        final ArrayList<byte[]> byteArrayList = new ArrayList<byte[]>();
        final ArrayList<Integer> lenArrayList = new ArrayList<Integer>();
        String str = "";
        if(is != null){
            try{
                byte[] buff = new byte[len];
                int bytesRead = is.read(buff);
                int totalByteArrayLen = 0;
                while(bytesRead > 0){
                    // The list keeps a reference to buff, which is why a fresh array is allocated
                    // before each further read; reusing one array would overwrite the stored
                    // chunks.
                    byteArrayList.add(buff);
                    // Lengths are kept because a read may fill only part of a buffer; e.g. reads
                    // of 2048, 2048 and 904 bytes give a total of 5000.
                    lenArrayList.add(bytesRead);
                    totalByteArrayLen += bytesRead;
                    // redeclare the array
                    buff = new byte[len];
                    bytesRead = is.read(buff);
                }

                byte[] tmpByteArray = new byte[totalByteArrayLen];
                int tmpLen = 0;
                tmpByteArray = collapseArrayListToArray(byteArrayList, lenArrayList,
                        tmpByteArray, tmpLen);
                str = removeBOMFromBytes(tmpByteArray, logger);
            }catch(UnsupportedEncodingException e){
                if(logger != null){
                    logger.log(Log.INFO, HttpUtils.class,
                            "Data encoding error", null);
                }
            }
        }
        // Returns "" for a null stream; IOExceptions other than an encoding error propagate to the
        // caller.
        return str;
    }

    private static byte[] collapseArrayListToArray(
            ArrayList<byte[]> byteArrayList, ArrayList<Integer> maxIndexList,
            byte[] tmpByteArray, int tmpLen) {
        if(byteArrayList != null){
            int len = byteArrayList.size();

            for(int i = 0; i < len; i++){
                byte[] _sourceBytes = byteArrayList.get(i);
                int maxLen = maxIndexList.get(i);
                // Copies only the filled prefix of each chunk at the running offset, so the output
                // has no gaps.
                System.arraycopy(_sourceBytes, 0, tmpByteArray, tmpLen, maxLen);
                tmpLen += maxLen;
            }
        }
        return tmpByteArray;
    }

    private static String removeBOMFromBytes(byte[] source, Logger logger){
        byte[] dest = source;
        // Only inputs of at least three bytes can carry the mark; e.g. EF BB BF 41 becomes the
        // single byte 41.
        if(source.length > 2){
            if( (source[0] == BOM[0]) && (source[1] == BOM[1]) && (source[2] == BOM[2])){
                dest = new byte[source.length - 3];
                System.arraycopy(source, 3, dest, 0, source.length - 3);
            }
        }

        String ret = null;
        try{
            // If decoding fails the result is null, and convertStreamToString returns that null.
            ret = new String(dest, Response.HTTP_UTF_8);
        }
        catch(UnsupportedEncodingException e){
            if(logger != null){
                logger.log(Log.INFO, HttpUtils.class,
                        "Encoding error in data", null);
            }
        }
        return ret;
    }
}
