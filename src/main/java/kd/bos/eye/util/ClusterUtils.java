/*
 * Returns all cluster nodes ordered by start time, earliest first.
 */
package kd.bos.eye.util;

import java.util.ArrayList;
import java.util.Comparator;

import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.service.EyeServerService;

public class ClusterUtils {
    //集群启动时间排序
    public static ArrayList<NodeInfo> getSortedNodeInfos(){
        ArrayList<NodeInfo> list= EyeServerService.getAllNodes();
        // Sorts the returned list in place, in ascending order of start timestamp.
        list.sort(Comparator.comparingLong(NodeInfo::getStartTimestamp));
        return  list;
    }
}
