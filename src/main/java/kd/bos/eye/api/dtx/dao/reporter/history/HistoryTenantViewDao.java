/*
 * Builds per-tenant, per-account totals of archived transaction counts. The public entry hands the
 * work to ThreadPoolUtils and returns its result: one entry per chosen tenant, each holding a map
 * from account id to counts. The optional tenant and account ids in the search parameter narrow
 * which tenants and accounts are used. Every account is queried under its own thread request
 * context against the sys route.
 */
package kd.bos.eye.api.dtx.dao.reporter.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.dao.reporter.realtime.TenantViewDao;
import kd.bos.eye.api.dtx.entity.reporter.CommonInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewDetailInfo;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewInfo;
import kd.bos.eye.api.dtx.sql.HistorySQL;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

/**
 * 按租户维度统计归档的历史指标
 */
public class HistoryTenantViewDao {

	private final static Log logger = LogFactory.getLog(HistoryTenantViewDao.class);

	public List<TenantViewDetailInfo> getHistoryTenantViewInfos(ReporterSearchParam reporterSearchParam) {
		return ThreadPoolUtils.submit(() -> getHistoryTenantViewInfos0(reporterSearchParam));
	}

	private List<TenantViewDetailInfo> getHistoryTenantViewInfos0(ReporterSearchParam reporterSearchParam) {
		List<TenantViewDetailInfo> tenantViewDetailInfos = new ArrayList<>(10);
		List<TenantInfo> tenants = new ArrayList<>();
		// A null parameter or an empty tenantId selects every tenant of the current environment.
		if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getTenantId())) {
			// 单个租户处理
			tenants.add(AccountUtils.getTenantByid(reporterSearchParam.getTenantId()));
		} else {
			// 全租户处理
			tenants = AccountUtils.getAllTenantsByCurrentEnv();
		}
		for (TenantInfo tenantInfo : tenants) {
			tenantViewDetailInfos.add(new TenantViewDetailInfo(tenantInfo.getId(), tenantInfo.getName(),
					getHistoryTenantViewInfosByTenant(tenantInfo, reporterSearchParam)));
		}
		return tenantViewDetailInfos;
	}

	private Map<String, CommonInfo> getHistoryTenantViewInfosByTenant(TenantInfo tenantInfo,
			ReporterSearchParam reporterSearchParam) {
		Map<String, CommonInfo> totalResultMap = new HashMap<>(16);
		if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getAccountId())) {
			// 单个账套处理
			Account account = new Account();
			account.setAccountId(reporterSearchParam.getAccountId());
			account.setTenantId(tenantInfo.getId());
			// When a tenantId is given, the account is taken as belonging to it without a check;
			// otherwise only tenants that own the account get an entry. Example: account A1, no
			// tenantId, tenant T1 with A1 and A2, tenant T2 with A3 gives T1 {A1: counts} and T2
			// an empty map.
			if (StringUtils.isNotEmpty(reporterSearchParam.getTenantId()) || AccountUtils.getAllAccounts(tenantInfo.getId())
					.stream().anyMatch(a -> a.getAccountId().equals(account.getAccountId()))) {
				totalResultMap.put(account.getAccountId(), getHistoryTenantViewInfosByAccount(account, reporterSearchParam));
			}
		} else {
			// 该租户下的全账套处理
			for (Account account : AccountUtils.getAllAccounts(tenantInfo.getId())) {
				totalResultMap.put(account.getAccountId(), getHistoryTenantViewInfosByAccount(account, reporterSearchParam));
			}
		}
		return totalResultMap;
	}

	private CommonInfo getHistoryTenantViewInfosByAccount(Account account, ReporterSearchParam reporterSearchParam) {
		RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
		// The context is set to this account's tenant and account for the query, and
		// try-with-resources closes it even on failure.
		try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
			Map<String, Object> sqlAndParams = HistorySQL.TENANT_VIEW_SQL.getCompleteSql(reporterSearchParam);
			return DB.query(DBRoute.of("sys"), (String) sqlAndParams.get("sql"), (Object[]) sqlAndParams.get("params"),
					(rs) -> {
						CommonInfo commonInfo = new CommonInfo();
						// Only the first row is read; when there is no row, the CommonInfo keeps
						// its default counts.
						if (rs.next()) {
							commonInfo.setTotal(rs.getInt("totals"));
							commonInfo.setSuccess(rs.getInt("successes"));
							commonInfo.setException(rs.getInt("exceptions"));
							commonInfo.setRollback(rs.getInt("rollbacks"));
							commonInfo.setAutoRepair(rs.getInt("autoRepairs"));
							commonInfo.setManualRepair(rs.getInt("manualRepairs"));
							commonInfo.setNotRepair(rs.getInt("notRepairs"));
						}
						return commonInfo;
					});
		} catch (Exception e) {
			logger.error("Getting dtx history tenant view infos by account. Error: ", e);
			// A failure for one account is logged and stored as null in the account map, so the
			// other accounts still get their counts.
			return null;
		}
	}

	/**
	 * 将租户下的账套按系统指标视图合并
	 */
	public List<TenantViewInfo> translate(List<TenantViewDetailInfo> tenantViewDetailInfos) {
		return new TenantViewDao().translate(tenantViewDetailInfos);
	}
}
