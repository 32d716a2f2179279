/*
 * Static helpers for the log health checks: rejecting empty configuration values, pausing a
 * thread, and reading an HTTP response body as text.
 */
package kd.bos.eye.api.loghealth.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.bos.eye.api.loghealth.exception.IllegalConfigException;
import kd.bos.util.StringUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.util.EntityUtils;

public class LogHealthUtils {
    /**
     * Throws IllegalConfigException carrying the name and value whenever StringUtils.isEmpty
     * reports the value empty.
     */
    public static void checkConfigValue(String name, String value) {
        if (StringUtils.isEmpty(value)) {
            throw new IllegalConfigException(name, value);
        }
    }

    /**
     * An interruption ends the pause early and is not passed on to the caller.
     */
    public static void waitForSomething(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignored) {

        }
    }

    public static String asJson(HttpEntity resEntity) throws IOException {
        Header respHeader = resEntity.getContentEncoding();
        // Gzip bodies are unpacked here and decoded as UTF-8.
        if (respHeader != null && ("gzip".equalsIgnoreCase(respHeader.getValue()) || "x-gzip".equalsIgnoreCase(respHeader.getValue()))) {
            GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
            StringBuilder sb = new StringBuilder();
            try (InputStream in = gzipEntity.getContent();
                 InputStreamReader streamReader = new InputStreamReader(in, StandardCharsets.UTF_8);
                 BufferedReader br = new BufferedReader(streamReader)) {
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops the line breaks, so lines are joined without separators; for
                    // JSON these were only whitespace.
                    sb.append(line);
                }
            }
            return sb.toString();
        } else {
            // EntityUtils.toString uses the charset from the entity's content type, falling back
            // to ISO-8859-1 when none is given.
            return EntityUtils.toString(resEntity);
        }
    }
}
