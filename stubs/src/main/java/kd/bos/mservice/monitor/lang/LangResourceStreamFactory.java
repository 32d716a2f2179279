// Stand-in for the platform's kd.bos.mservice.monitor.lang.LangResourceStreamFactory: a classpath resource in the
// request's language ("a/b_zh_CN.json" for "a/b.json"), else the resource itself.
package kd.bos.mservice.monitor.lang;

import java.io.InputStream;

public class LangResourceStreamFactory {

    public static InputStream getResourceStream(ClassLoader cl, String name) {
        int dot = name.lastIndexOf('.');
        String localized = dot < 0 ? name + "_" + LangContext.getLocaleFromThreadTruck()
                : name.substring(0, dot) + "_" + LangContext.getLocaleFromThreadTruck() + name.substring(dot);
        InputStream in = cl.getResourceAsStream(localized);
        return in != null ? in : cl.getResourceAsStream(name);
    }
}
