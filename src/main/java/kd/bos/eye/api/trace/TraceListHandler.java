package kd.bos.eye.api.trace;

/**
 * Zipkin v1 查询接口：/eye/tc/api/v1/traces?serviceName=&spanName=&minDuration=&endTs=&lookback=&limit= 按条件查链路列表（转给链路服务器，见 TraceServiceHandler）
 */
public class TraceListHandler extends TraceServiceHandler {
}
