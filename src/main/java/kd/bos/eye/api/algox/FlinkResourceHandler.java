package kd.bos.eye.api.algox;

import kd.bos.eye.EyeResourceHandler;

/**
 * AlgoX 页面 /eye/algox/*：类路径 path（/bos-eye/flink）下的静态页面，页面经 /goldeye/algoxfp/ 代理查询本节点的 Flink
 */
public class FlinkResourceHandler extends EyeResourceHandler {

    public FlinkResourceHandler(String path, String context) {
        super(path, context);
    }
}
