// Stand-in for the platform's kd.bos.armor.core.util.StringUtil: the armor module's string checks (commons-lang).
package kd.bos.armor.core.util;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }
}
