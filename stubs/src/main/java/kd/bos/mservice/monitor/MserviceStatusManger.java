// Stand-in for the platform's kd.bos.mservice.monitor.MserviceStatusManger (read by reflection in the health check):
// this node can answer when it is registered in the node registry.
package kd.bos.mservice.monitor;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.instance.Instance;

public class MserviceStatusManger {

    public static boolean canResponse() throws Exception {
        return ClusterInstances.getAllOriginNodesString().containsKey(Instance.getInstanceId());
    }
}
