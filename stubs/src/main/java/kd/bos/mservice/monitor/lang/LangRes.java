// Stand-in for the platform's kd.bos.mservice.monitor.lang.LangRes: text for a key in the request's language, from the
// resource bundle lang/<project> when one holds the key, else the default text; {0} args as MessageFormat.
package kd.bos.mservice.monitor.lang;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LangRes {

    public static final LangRes apm = new LangRes("apm");
    private static final LangRes EYE = new LangRes("bos-eye");

    private final String project;

    public LangRes(String project) {
        this.project = project;
    }

    public static String get(String key, String def, Object... args) {
        String text = EYE.getString(key, def);
        return args == null || args.length == 0 || text == null ? text : MessageFormat.format(text, args);
    }

    public String getString(String key, String def) {
        try {
            return ResourceBundle.getBundle("lang/" + project, LangContext.getLocaleFromThreadTruck()).getString(key);
        } catch (MissingResourceException e) {
            return def;
        }
    }
}
