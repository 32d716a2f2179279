// Stand-in for the platform's kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper: RPC to a service on another node.
// The eye runs no platform RPC server, so every call fails (the caller logs it).
package kd.bos.service.invoke.endpoint;

public class EndPointInvokeServiceHelper {

    public static Object invoke(String ip, int rpcPort, String serviceName, String method, Object[] args) {
        throw new UnsupportedOperationException("no platform RPC to " + ip + ":" + rpcPort + " (" + serviceName + "." + method + ")");
    }
}
