/*
 * Reads a classpath resource, found through the current thread's context class loader, into one
 * string.
 */
package kd.bos.eye.api.unifiedmetrics.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

/**
 * 解析json文件
 */
public class JsonFileParser {
    public static String parseDictionaryFile(String fileName) throws IOException {
        StringBuilder json = new StringBuilder();
        // requireNonNull turns a missing resource into a NullPointerException instead of an
        // IOException; the reader decodes with the platform default charset.
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
             InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            // Lines are appended without their line breaks, so the result is the file's lines
            // joined end to end.
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            return json.toString();
        }
    }
}
