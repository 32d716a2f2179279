/*
 * Splits each pair at its first '=', so "a=b=c" gives the key a with the value "b=c". A repeated
 * key keeps its last value but stays in its first position, because a LinkedHashMap keeps the
 * order in which keys were first inserted.
 */
package kd.bos.eye.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 解析 URI 查询串 a=1&b=2 为可修改的 Map（无值的参数为 ""）
 */
public class EyeUriQuery {

    public static Map<String, String> toMap(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int pos = pair.indexOf('=');
            String key = pos < 0 ? pair : pair.substring(0, pos);
            String value = pos < 0 ? "" : pair.substring(pos + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns '+' into a space, so "a+b" becomes "a b".
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // 已解码或含非法转义的值原样返回
            return s;
        }
    }
}
