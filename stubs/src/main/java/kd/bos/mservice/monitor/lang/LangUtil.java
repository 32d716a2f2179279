// Stand-in for the platform's kd.bos.mservice.monitor.lang.LangUtil: the language a request asks for
// (query or cookie "monitor_language", e.g. zh_CN / en_US, else the Accept-Language header).
package kd.bos.mservice.monitor.lang;

import java.util.List;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;

public class LangUtil {

    private static final String LANG_KEY = "monitor_language";

    /** null when the request names no language */
    public static Locale tryGetLocal(HttpExchange exchange) {
        String lang = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(LANG_KEY + "=")) {
                    lang = pair.substring(LANG_KEY.length() + 1);
                }
            }
        }
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (lang == null && cookies != null) {
            for (String cookie : cookies) {
                for (String item : cookie.split(";")) {
                    String[] kv = item.trim().split("=", 2);
                    if (kv.length == 2 && LANG_KEY.equals(kv[0])) {
                        lang = kv[1];
                    }
                }
            }
        }
        if (lang == null) {
            String accept = exchange.getRequestHeaders().getFirst("Accept-Language");
            if (accept != null && !accept.isEmpty()) {
                lang = accept.split("[,;]")[0].trim().replace('-', '_');
            }
        }
        return lang == null || lang.isEmpty() ? null : toLocale(lang);
    }

    static Locale toLocale(String lang) {
        String[] parts = lang.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
