/*
 * Contract for getting an execution plan as a JSON array with one object per plan row.
 */
package kd.bos.eye.api.dbmonitor.service;

import com.alibaba.fastjson.JSONArray;

import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;

/**
 * SQL 执行计划，每行一个 {列名: 值}
 */
public interface SqlExplainExecutor {

    JSONArray explain(ExplainParam param);
}
