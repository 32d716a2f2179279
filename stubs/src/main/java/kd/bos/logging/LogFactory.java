// Stand-in for the platform's kd.bos.logging.LogFactory: hands each Log on to an slf4j logger of the same name.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new Slf4jLog(LoggerFactory.getLogger(name));
    }

    private static final class Slf4jLog implements Log {
        private final Logger logger;

        Slf4jLog(Logger logger) {
            this.logger = logger;
        }

        public void info(String msg) { logger.info(msg); }
        public void info(String msg, Throwable t) { logger.info(msg, t); }
        public void info(String format, Object... args) { logger.info(format, args); }
        public void warn(String msg) { logger.warn(msg); }
        public void warn(Throwable t) { logger.warn(String.valueOf(t.getMessage()), t); }
        public void warn(String msg, Throwable t) { logger.warn(msg, t); }
        public void warn(String format, Object... args) { logger.warn(format, args); }
        public void error(String msg) { logger.error(msg); }
        public void error(Throwable t) { logger.error(String.valueOf(t.getMessage()), t); }
        public void error(String msg, Throwable t) { logger.error(msg, t); }
        public void error(String format, Object... args) { logger.error(format, args); }
    }
}
