// Stand-in for the platform's kd.bos.government.reporter.MCReporter: told the management center (MC) of the new monitor DB config; there is no MC here, so it is only logged.
package kd.bos.government.reporter;

import kd.bos.government.metadata.db.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MCReporter {

    private static final Log log = LogFactory.getLog(MCReporter.class);

    public void reporter(DBConfig dbConfig) {
        log.info("monitor DB config saved: " + dbConfig.getUrl());
    }
}
