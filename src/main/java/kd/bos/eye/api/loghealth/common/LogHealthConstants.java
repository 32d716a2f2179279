/*
 * Shares one immutable, thread-safe formatter for second-precision date-time text.
 */
package kd.bos.eye.api.loghealth.common;

import java.time.format.DateTimeFormatter;

public class LogHealthConstants {
    public static final DateTimeFormatter DATE_TIME_FOMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
