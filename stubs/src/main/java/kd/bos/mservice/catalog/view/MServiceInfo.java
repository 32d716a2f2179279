// Stand-in for the platform's kd.bos.mservice.catalog.view.MServiceInfo: one service of the catalogue and its implementations.
package kd.bos.mservice.catalog.view;

import java.util.List;

public class MServiceInfo {
    private final String serviceName;
    private final String pkg;
    private final List<String> implClasses;

    MServiceInfo(String serviceName, String pkg, List<String> implClasses) {
        this.serviceName = serviceName;
        this.pkg = pkg;
        this.implClasses = implClasses;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getPkg() {
        return pkg;
    }

    public List<String> getImplClasses() {
        return implClasses;
    }
}
