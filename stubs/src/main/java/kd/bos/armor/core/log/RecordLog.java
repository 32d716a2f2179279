// Stand-in for the platform's kd.bos.armor.core.log.RecordLog: the armor module's log (logger "armor").
package kd.bos.armor.core.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RecordLog {

    private static final Log LOG = LogFactory.getLog("armor");

    public static void warn(String msg) {
        LOG.warn(msg);
    }

    public static void warn(String msg, Throwable t) {
        LOG.warn(msg, t);
    }

    public static void error(String msg, Throwable t) {
        LOG.error(msg, t);
    }
}
