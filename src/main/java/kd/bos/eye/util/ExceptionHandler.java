/*
 * Turns a throwable into text for monitoring: the message by default, or full stack traces when
 * they are enabled.
 */
package kd.bos.eye.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * @title ExceptionHandler
 * @Description 异常处理工具类
 **/
public class ExceptionHandler {

    /**
     * 获取异常中的堆栈信息
     *
     * @param throwable 可抛出异常
     * @return String 堆栈信息
     */
    public static String getExceptionStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        // Full traces are produced only when the JVM system property monitor.exception.stack.print
        // is "true"; otherwise only the message is returned, and it may be null.
        if (Boolean.getBoolean("monitor.exception.stack.print")) {
            try (StringWriter sw = new StringWriter();
                 PrintWriter pw = new PrintWriter(sw)) {
                // 获取异常最原始的异常
                Throwable detail = throwable;
                while (detail != null && detail.getCause() != null) {
                    detail = detail.getCause();
                }
                if (detail != null) {
                    detail.printStackTrace(pw);
                }
                // The output puts the root cause's trace first, followed by the full trace of the
                // given throwable.
                throwable.printStackTrace(pw);
                pw.flush();
                return sw.toString();
            } catch (Exception ex) {
                return throwable.getMessage();
            }

        }
        return throwable.getMessage();
    }
}
