// Stand-in for the platform's kd.bos.context.RequestTimeoutContext: a request's timeout state (set manually by the eye's "terminate request").
package kd.bos.context;

public class RequestTimeoutContext {

    private volatile boolean timeoutByManually;
    private String nextServerIp;

    public boolean isTimeoutByManually() {
        return timeoutByManually;
    }

    public void setTimeoutByManually(boolean timeoutByManually) {
        this.timeoutByManually = timeoutByManually;
    }

    public String getNextServerIp() {
        return nextServerIp;
    }
}
