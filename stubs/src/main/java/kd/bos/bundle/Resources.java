// Stand-in for the platform's kd.bos.bundle.Resources: a project's text for a key (String.format "%1$s" args); default text when no bundle has it.
package kd.bos.bundle;

import kd.bos.mservice.monitor.lang.LangRes;

public class Resources {

    public static String get(String project, String key, String def, Object[] args) {
        String text = new LangRes(project).getString(key, def);
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
