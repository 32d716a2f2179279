package kd.bos.eye.api.unifiedmetrics.entity;

/**
 * 分析函数字典
 */
public class FunctionDictionary {
}
