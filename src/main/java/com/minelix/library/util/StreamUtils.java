package com.minelix.library.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Drains an input stream to its end, into memory or into a file, and closes it.
 */
public class StreamUtils {

    /**
     * Returns every byte up to the end of the stream; an empty stream gives an empty array.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024 * 8];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Same as readBytes.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        return readBytes(in);
    }

    /**
     * Writes the stream to filePath, replacing any file there, and returns the number of bytes
     * written.
     */
    public static long writeToFile(InputStream in, String filePath) throws IOException {
        long total = 0;
        FileOutputStream out;
        try {
            out = new FileOutputStream(filePath);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[1024 * 8];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                total += len;
            }
        } finally {
            out.close();
            in.close();
        }
        return total;
    }

    /**
     * Same as writeToFile.
     */
    public static long saveToFile(InputStream in, String filePath) throws IOException {
        return writeToFile(in, filePath);
    }
}
