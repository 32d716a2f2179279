// Stand-in for the platform's kd.bos.mservice.monitor.ServiceInfoManger: the cluster's service instances (same registry as ServiceInfoFactory).
package kd.bos.mservice.monitor;

import java.util.List;

import kd.bos.mservice.ServiceInfoFactory;

public class ServiceInfoManger {

    private static final ServiceInfoManger INSTANCE = new ServiceInfoManger();

    public static ServiceInfoManger getInstance() {
        return INSTANCE;
    }

    public List<ServiceInfo> getServiceList() {
        return ServiceInfoFactory.get().getServiceList();
    }
}
