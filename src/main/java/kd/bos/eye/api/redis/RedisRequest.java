/*
 * Holds the Redis monitor's POST body: the node text and key to look up, plus the big-key size
 * threshold and result count.
 */
package kd.bos.eye.api.redis;

import kd.bos.eye.util.ApiRequest;

public class RedisRequest extends ApiRequest {

    private String kv;

    private String node;

    /**
     * Both default to 0, which leaves big-key analysis off.
     */
    private int bigKeySize;
    private int bigKeyCount;

    public RedisRequest() {
    }

    public String getKv() {
        return kv;
    }

    public void setKv(String kv) {
        this.kv = kv;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public int getBigKeySize() {
        return bigKeySize;
    }

    public void setBigKeySize(int bigKeySize) {
        this.bigKeySize = bigKeySize;
    }

    public int getBigKeyCount() {
        return bigKeyCount;
    }

    public void setBigKeyCount(int bigKeyCount) {
        this.bigKeyCount = bigKeyCount;
    }
}
