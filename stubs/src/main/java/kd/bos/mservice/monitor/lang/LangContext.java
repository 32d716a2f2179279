// Stand-in for the platform's kd.bos.mservice.monitor.lang.LangContext: the request's language, kept in the thread's ThreadTruck.
package kd.bos.mservice.monitor.lang;

import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.thread.ThreadTruck;

public class LangContext {

    private static final String LOCALE_KEY = "monitor-lang-locale";

    public static void setLangContext(HttpExchange exchange) {
        Locale locale = LangUtil.tryGetLocal(exchange);
        if (locale != null) {
            ThreadTruck.put(LOCALE_KEY, locale);
        }
    }

    /** the request's language; zh_CN (the platform's default) when none was set */
    public static Locale getLocaleFromThreadTruck() {
        Object locale = ThreadTruck.get(LOCALE_KEY);
        return locale instanceof Locale ? (Locale) locale : Locale.SIMPLIFIED_CHINESE;
    }
}
