// Stand-in for the platform's kd.bos.login.utils.DateUtils: date parsing/formatting.
package kd.bos.login.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static Date parseDateTime(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date: " + text, e);
        }
    }

    public static Date parseDate(String text, String[] patterns) throws ParseException {
        return org.apache.commons.lang.time.DateUtils.parseDate(text, patterns);
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date addSeconds(Date date, int seconds) {
        return org.apache.commons.lang.time.DateUtils.addSeconds(date, seconds);
    }
}
