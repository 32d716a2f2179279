// Stand-in for the platform's kd.bos.resource.balancer.quota.ResourceConfigManage: the resources the balancer shares out
// (setting bos.multiTenant.resource.list) and their defaults (bos.multiTenant.resource.<name>.maxQueueSize / .minProportion).
package kd.bos.resource.balancer.quota;

import java.util.ArrayList;
import java.util.List;

public class ResourceConfigManage {

    public static List<String> getAllResourceList() {
        List<String> resources = new ArrayList<>();
        for (String name : System.getProperty("bos.multiTenant.resource.list", "mservice,web,job").split(",")) {
            if (!name.trim().isEmpty()) {
                resources.add(name.trim());
            }
        }
        return resources;
    }

    public static int getResourceMaxQueueSize(String resourceName) {
        return Integer.getInteger("bos.multiTenant.resource." + resourceName + ".maxQueueSize", 100);
    }

    public static int getResourceMinProportion(String resourceName) {
        return Integer.getInteger("bos.multiTenant.resource." + resourceName + ".minProportion", 10);
    }
}
