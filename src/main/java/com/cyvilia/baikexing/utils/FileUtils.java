/*
 * Copies an input stream into a file in 8 KB chunks and always closes both streams, so the caller
 * hands over the input stream and must not reuse it.
 */
package com.cyvilia.baikexing.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * 把输入流全部写入文件, 写完关闭两个流. 写入失败时返回 false.
     */
    public static boolean writeStream(InputStream in, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at end of stream, and each chunk writes exactly the n bytes
            // read.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            // Any read or write error, including failing to open the file, ends in false; the
            // partly written file is left in place.
            return false;
        } finally {
            // Runs on every path, so both streams are released even after a failure; errors from
            // close are swallowed and never change the returned value.
            close(out);
            close(in);
        }
    }

    /**
     * Accepts null because out is still null when opening the file failed.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
