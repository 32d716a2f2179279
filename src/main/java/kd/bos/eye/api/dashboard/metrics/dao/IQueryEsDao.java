/*
 * Queries for circuit-breaker and rate-limit metrics, each filtered by an ArmorCondition. Two
 * return time series of average response time and throughput, and four return a single Double
 * value.
 */
package kd.bos.eye.api.dashboard.metrics.dao;

import java.util.List;

import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.entity.AverageRt;
import kd.bos.eye.api.dashboard.metrics.entity.Throughput;

public interface IQueryEsDao {

    List<AverageRt> queryAvgRt(ArmorCondition condition);

    List<Throughput> queryThroughput(ArmorCondition condition);

    Double queryTotalRequest(ArmorCondition condition);

    Double queryTotalRt(ArmorCondition condition);

    Double queryAvgRtVal(ArmorCondition condition);

    Double queryThroughputVal(ArmorCondition condition);
}
