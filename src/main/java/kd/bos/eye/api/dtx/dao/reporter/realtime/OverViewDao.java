/*
 * Builds one overview of transaction counts in three steps. TenantViewDao first gathers
 * per-account figures for each tenant, and translate folds each tenant's accounts into one
 * TenantViewInfo. The tenants are then summed into the OverViewInfo returned here. The search
 * parameter is passed through unchanged, so a tenant or account filter narrows every level of the
 * total.
 */
package kd.bos.eye.api.dtx.dao.reporter.realtime;

import java.util.List;

import kd.bos.eye.api.dtx.entity.reporter.OverViewInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewDetailInfo;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewInfo;

public class OverViewDao {

	public OverViewInfo getOverViewInfo(ReporterSearchParam reporterSearchParam) {
		OverViewInfo overViewInfo = new OverViewInfo();
		TenantViewDao tenantViewDao = new TenantViewDao();
		// 按租户维度获取系统指标
		List<TenantViewDetailInfo> tenantViewDetailInfos = tenantViewDao.getTenantViewInfos(reporterSearchParam);
		// 对账套维度的数据进行汇总合并
		List<TenantViewInfo> tenantViewInfos = tenantViewDao.translate(tenantViewDetailInfos);
		// 对租户维度的数据进行汇总合并
		totalTenantResult(tenantViewInfos, overViewInfo);
		return overViewInfo;
	}

	/**
	 * Adds up the seven counters over all tenants, skipping null entries, and writes them into the
	 * given object. An empty list leaves every counter at zero, and the sums are plain int
	 * additions.
	 */
	private void totalTenantResult(List<TenantViewInfo> tenantViewInfos, OverViewInfo overViewInfo) {
		int total = 0;
		int success = 0;
		int rollback = 0;
		int exception = 0;
		int autoRepair = 0;
		int manualRepair = 0;
		int notRepair = 0;
		for (TenantViewInfo tenantViewInfo : tenantViewInfos) {
			if (tenantViewInfo != null) {
				total += tenantViewInfo.getTotal();
				success += tenantViewInfo.getSuccess();
				rollback += tenantViewInfo.getRollback();
				exception += tenantViewInfo.getException();
				autoRepair += tenantViewInfo.getAutoRepair();
				manualRepair += tenantViewInfo.getManualRepair();
				notRepair += tenantViewInfo.getNotRepair();
			}
		}

		overViewInfo.setTotal(total);
		overViewInfo.setSuccess(success);
		overViewInfo.setRollback(rollback);
		overViewInfo.setException(exception);
		overViewInfo.setAutoRepair(autoRepair);
		overViewInfo.setManualRepair(manualRepair);
		overViewInfo.setNotRepair(notRepair);
	}
}
