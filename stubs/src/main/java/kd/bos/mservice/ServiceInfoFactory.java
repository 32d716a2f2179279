// Stand-in for the platform's kd.bos.mservice.ServiceInfoFactory: the cluster's service instances, from the node registry (ClusterInstances).
package kd.bos.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.JSONUtils;

public class ServiceInfoFactory {

    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public List<ServiceInfo> getServiceList() {
        List<ServiceInfo> list = new ArrayList<>();
        try {
            for (String json : ClusterInstances.getAllOriginNodesString().values()) {
                list.add(JSONUtils.cast(json, ServiceInfo.class, true));
            }
        } catch (Exception e) {
            throw new IllegalStateException("node registry unreadable: " + e.getMessage(), e);
        }
        return list;
    }

    public ServiceInfo getServiceInfoByIp(String ip) {
        for (ServiceInfo serviceInfo : getServiceList()) {
            if (serviceInfo.getIp().equals(ip)) {
                return serviceInfo;
            }
        }
        return null;
    }

    public String getInstanceIdByIp(String ip) {
        ServiceInfo serviceInfo = getServiceInfoByIp(ip);
        return serviceInfo == null ? null : serviceInfo.getInstanceId();
    }
}
