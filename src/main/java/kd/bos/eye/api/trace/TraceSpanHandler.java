package kd.bos.eye.api.trace;

/**
 * Zipkin v1 查询接口：/eye/tc/api/v1/spans?serviceName= 服务的span名列表（转给链路服务器，见 TraceServiceHandler）
 */
public class TraceSpanHandler extends TraceServiceHandler {
}
