// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils: trimming and phone/e-mail checks.
package kd.bos.dataentity.utils;

import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern PHONE = Pattern.compile("^\\+?\\d[\\d-]{5,19}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static String trimToNull(String s) {
        return org.apache.commons.lang.StringUtils.trimToNull(s);
    }

    public static boolean isPhoneNumberValid(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }
}
