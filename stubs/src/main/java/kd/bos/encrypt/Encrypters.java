// Stand-in for the platform's kd.bos.encrypt.Encrypters: decodes config secrets; text without the "{base64}" mark passes unchanged.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String BASE64_MARK = "{base64}";

    public static String decode(String text) {
        if (text != null && text.startsWith(BASE64_MARK)) {
            return new String(Base64.getDecoder().decode(text.substring(BASE64_MARK.length())), StandardCharsets.UTF_8);
        }
        return text;
    }

    public static String encode(String text) {
        return text == null ? null : BASE64_MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
