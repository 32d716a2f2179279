// Stand-in for the platform's kd.bos.government.GovZKFactory: the governance ZooKeeper address, setting gov.zk.url (else configUrl).
package kd.bos.government;

import kd.bos.util.SystemProperties;

public class GovZKFactory {

    public static String getZKUrl() {
        String url = SystemProperties.getWithEnv("gov.zk.url");
        return url != null ? url : SystemProperties.getWithEnv("configUrl");
    }
}
