package kd.bos.eye.api.trace;

/**
 * Zipkin v1 查询接口：/eye/tc/api/v1/trace/{traceId} 一条链路的所有span（转给链路服务器，见 TraceServiceHandler）
 */
public class TraceJsonHandler extends TraceServiceHandler {
}
