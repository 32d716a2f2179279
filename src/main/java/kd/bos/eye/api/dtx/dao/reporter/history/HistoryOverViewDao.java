/*
 * Adds the seven archived counters of every tenant into one OverViewInfo, after
 * HistoryTenantViewDao has fetched and translated the per-tenant figures.
 */
package kd.bos.eye.api.dtx.dao.reporter.history;

import java.util.List;

import kd.bos.eye.api.dtx.entity.reporter.OverViewInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewInfo;

public class HistoryOverViewDao {

	public OverViewInfo getOverViewInfo(ReporterSearchParam reporterSearchParam) {
		HistoryTenantViewDao historyTenantViewDao = new HistoryTenantViewDao();
		// 按租户维度获取归档指标，再汇总
		List<TenantViewInfo> tenantViewInfos = historyTenantViewDao
				.translate(historyTenantViewDao.getHistoryTenantViewInfos(reporterSearchParam));
		// Every counter starts at zero, so with no tenants the result is all zeros. For two
		// tenants with totals 3 and 5 the total becomes 8, and each other counter adds up the same
		// way.
		OverViewInfo overViewInfo = new OverViewInfo(0, 0, 0, 0, 0, 0, 0);
		for (TenantViewInfo tenantViewInfo : tenantViewInfos) {
			overViewInfo.setTotal(overViewInfo.getTotal() + tenantViewInfo.getTotal());
			overViewInfo.setSuccess(overViewInfo.getSuccess() + tenantViewInfo.getSuccess());
			overViewInfo.setRollback(overViewInfo.getRollback() + tenantViewInfo.getRollback());
			overViewInfo.setException(overViewInfo.getException() + tenantViewInfo.getException());
			overViewInfo.setAutoRepair(overViewInfo.getAutoRepair() + tenantViewInfo.getAutoRepair());
			overViewInfo.setManualRepair(overViewInfo.getManualRepair() + tenantViewInfo.getManualRepair());
			overViewInfo.setNotRepair(overViewInfo.getNotRepair() + tenantViewInfo.getNotRepair());
		}
		return overViewInfo;
	}
}
