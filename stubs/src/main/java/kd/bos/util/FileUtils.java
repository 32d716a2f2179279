// Stand-in for the platform's kd.bos.util.FileUtils: makes a file name safe (no path parts).
package kd.bos.util;

public class FileUtils {

    public static String checkFileUrl(String name) {
        return name == null ? null : name.replace("..", "").replaceAll("[/\\\\:*?\"<>|]", "_");
    }
}
