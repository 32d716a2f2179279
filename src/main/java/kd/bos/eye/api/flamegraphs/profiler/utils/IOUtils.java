/*
 * Small stream helpers: copy moves all remaining bytes from in to out and returns how many, and
 * toString reads the whole stream into memory as UTF-8. Neither closes its streams.
 */
package kd.bos.eye.api.flamegraphs.profiler.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class IOUtils {

    public static long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    public static String toString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
