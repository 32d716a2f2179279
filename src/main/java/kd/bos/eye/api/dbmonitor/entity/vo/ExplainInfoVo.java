/*
 * Holds one execution-plan row as string key-value pairs in a public map.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * @description 执行计划
 */
public class ExplainInfoVo {

    public Map<String,String> kv = new HashMap<String,String>(12);

}
