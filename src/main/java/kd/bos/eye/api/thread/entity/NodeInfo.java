/*
 * Node type whose equality and hash depend only on the instance id. Sets and map keys therefore
 * treat nodes with the same instance id as one node, and two nodes with null ids compare equal.
 */
package kd.bos.eye.api.thread.entity;

import java.util.Objects;

import kd.bos.eye.api.appinfo.EyeNodeInfo;

/**
 * 线程堆栈页面用的集群节点（节点注册表中的节点JSON），按实例区分
 */
public class NodeInfo extends EyeNodeInfo {

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeInfo && Objects.equals(getInstanceId(), ((NodeInfo) o).getInstanceId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getInstanceId());
    }
}
