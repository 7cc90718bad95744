/*
 * Compresses byte arrays, or strings encoded with a given charset, into a new zlib-deflated array.
 * It also stores the compressed length in a static counter shared by all callers.
 */
package com.jx.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

public class Compressor {
    // Number of compressed bytes produced by the most recent compress call.
    public static int totalDeflated;

    public static byte[] compress(byte[] bytes) throws IOException {
        byte[] ret = null;

        // Null or empty input skips compression, and the method returns null.
        if (bytes != null && bytes.length > 0) {
            Deflater deflater = new Deflater();
            deflater.setInput(bytes);
            deflater.finish();

            // This buffer is reused on each pass. The loop keeps draining deflate output into the
            // stream until the deflater reports finished, so input of any size fits.
            byte[] output = new byte[8192];
            // The counter is reset at the start of each non-empty call.
            totalDeflated = 0;

            ByteArrayOutputStream baos = null;

            try {
                baos = new ByteArrayOutputStream();
                while (!deflater.finished()) {
                    int deflated = deflater.deflate(output);
                    totalDeflated += deflated;
                    baos.write(output, 0, deflated);
                }
                deflater.end();
                ret = baos.toByteArray();
            } finally {
                if (baos != null) {
                    baos.close();
                }
            }

        }
        return ret;
    }

    public static byte[] compressString(String str, String charset) throws IOException {
        byte[] ret = null;
        // A null or empty string returns null. An unknown charset makes getBytes throw.
        if (!TextUtils.isEmpty(str)) {
            byte[] bytes = str.getBytes(charset);
            ret = compress(bytes);
        }
        return ret;
    }
}
