/*
 * Applies a thread pool configuration posted to this node through ThreadPoolHelper. It answers
 * with the bare text "success" or with the exception message, and ThreadPoolSetProxyHandler
 * compares that reply against "success" to detect failures.
 */
package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.unifiedthreadpool.helper.ThreadPoolHelper;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;

public class ThreadPoolSetHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(ThreadPoolSetHandler.class);

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        String msg = "success";
        ThreadPoolInfo info = null;
        try {
            info = ExchangeVueUtils.parseJsonFromPost(exchange, ThreadPoolInfo.class);
            ThreadPoolHelper.setThreadPoolConfig(info);
        } catch (Exception e) {
            // A null info means parsing failed, so there are no pool details to log.
            if (info == null) {
                log.error("修改优先级线程池策略:解析转换数据报错，错误信息：{}。", e.getMessage());
            } else {
                log.error("修改优先级线程池策略:更新应用名称:{},实例ip:{},线程池:{},策略:{}失败.错误信息:{}", info.getAppName(), info.getIpPort(), info.getPoolName(), info.toString(), e.getMessage());
            }
            // The raw message replaces "success", so any failure is reported as a non-success
            // body.
            msg = e.getMessage();
        }

        writeJson(msg, exchange);
    }

}
