package kd.bos.eye.spi;

/**
 * @title MetricQueryService
 * @Description 性能数据查询服务接口
 **/
public interface MetricQueryService {

    /**
     * 根据查询条件查询性能指标值的数据
     * @param queryCondition 查询条件
     * @return 查询结果
     */
    public BaseChartData query(QueryCondition queryCondition);
}
