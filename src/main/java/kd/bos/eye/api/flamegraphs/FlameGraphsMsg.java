/*
 * Immutable pair of a generation status and a message for one flame graph run, both fixed at
 * construction.
 */
package kd.bos.eye.api.flamegraphs;

/**
 * 火焰图生成状态及信息
 */
public class FlameGraphsMsg {

    private final Status status;
    private final String msg;

    public FlameGraphsMsg(Status status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public Status getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
