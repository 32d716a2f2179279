// Stand-in for the platform's kd.bos.xdb.endpoint.EndPointValueChangeService: the RPC service told of an end-point value change.
package kd.bos.xdb.endpoint;

public interface EndPointValueChangeService {

    void receiveValueChange(String key, String value);
}
