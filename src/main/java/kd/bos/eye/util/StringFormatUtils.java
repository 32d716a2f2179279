/*
 * Replaces each @%i% with String.valueOf(args[i]), so format("@%0%-@%1%", "a", null) gives
 * "a-null"; a placeholder with no argument stays as it is.
 */
package kd.bos.eye.util;

/**
 * 模板格式化：@%i% 替换为第 i 个参数
 */
public class StringFormatUtils {

    public static String format(String template, Object... args) {
        String result = template;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("@%" + i + "%", String.valueOf(args[i]));
        }
        return result;
    }
}
