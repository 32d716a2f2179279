// Stand-in for the platform's kd.bos.cache.TempFileCache: keeps a stream as a temporary file for a while and returns the parameters that name it.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TempFileCache {

    public Map<String, String> save(String name, InputStream in, int timeoutMillis) {
        try {
            String id = UUID.randomUUID().toString().replace("-", "");
            Path file = Files.createTempDirectory("tempfile-" + id).resolve(name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            file.toFile().deleteOnExit();
            file.getParent().toFile().deleteOnExit();
            Map<String, String> params = new HashMap<>(2);
            params.put("id", id);
            params.put("name", name);
            return params;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
