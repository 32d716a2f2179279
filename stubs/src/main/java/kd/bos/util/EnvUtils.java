// Stand-in for the platform's kd.bos.util.EnvUtils: tells whether this JVM runs inside a container.
package kd.bos.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class EnvUtils {

    public static boolean isRunningInsideContainer() {
        if (Files.exists(Path.of("/.dockerenv"))) {
            return true;
        }
        try {
            String cgroup = Files.readString(Path.of("/proc/1/cgroup"));
            return cgroup.contains("docker") || cgroup.contains("kubepods") || cgroup.contains("containerd");
        } catch (IOException e) {
            return false;
        }
    }
}
