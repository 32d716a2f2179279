/*
 * Collects per-account transaction counters grouped by tenant. getTenantViewInfos picks one tenant
 * or all tenants, and for each one account or all accounts. Each account is queried under its own
 * request context with seven CommonSQL counts, then has its total and rollback adjusted by
 * transaction type. The result holds one TenantViewDetailInfo per tenant, mapping account id to
 * CommonInfo, and translate sums each map into a TenantViewInfo that OverViewDao adds up again.
 */
package kd.bos.eye.api.dtx.dao.reporter.realtime;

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
import kd.bos.eye.api.dtx.entity.reporter.CommonInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewDetailInfo;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewInfo;
import kd.bos.eye.api.dtx.sql.CommonSQL;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

public class TenantViewDao {

	private final static Log logger = LogFactory.getLog(TenantViewDao.class);

	public List<TenantViewDetailInfo> getTenantViewInfos(ReporterSearchParam reporterSearchParam) {
		// The walk runs through ThreadPoolUtils.submit and whatever submit yields is returned.
		return ThreadPoolUtils.submit(() -> getTenantViewInfos0(reporterSearchParam));
	}

	/**
	 * 按租户维度统计指标
	 */
	private List<TenantViewDetailInfo> getTenantViewInfos0(ReporterSearchParam reporterSearchParam) {
		List<TenantViewDetailInfo> tenantViewDetailInfos = new ArrayList<>(10);
		// A non-empty tenant id gives a one-element list for that tenant. A null parameter or an
		// empty tenant id gives one entry per tenant, in the order AccountUtils lists them.
		if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getTenantId())) {
			// 单个租户处理
			TenantInfo tenantInfo = AccountUtils.getTenantByid(reporterSearchParam.getTenantId());
			TenantViewDetailInfo tenantViewDetailInfo = new TenantViewDetailInfo(tenantInfo.getId(),
					tenantInfo.getName(), getTenantViewInfosByTenant(tenantInfo, reporterSearchParam));
			tenantViewDetailInfos.add(tenantViewDetailInfo);
			return tenantViewDetailInfos;
		} else {
			// 全租户处理
			List<TenantInfo> allTenants = AccountUtils.getAllTenantsByCurrentEnv();
			for (TenantInfo tenantInfo : allTenants) {
				TenantViewDetailInfo tenantViewDetailInfo = new TenantViewDetailInfo(tenantInfo.getId(),
						tenantInfo.getName(), getTenantViewInfosByTenant(tenantInfo, reporterSearchParam));
				tenantViewDetailInfos.add(tenantViewDetailInfo);
			}
		}
		return tenantViewDetailInfos;
	}

	/**
	 * 按租户维度处理,返回该租户的系统指标视图的集合
	 */
	private Map<String, CommonInfo> getTenantViewInfosByTenant(TenantInfo tenantInfo,
			ReporterSearchParam reporterSearchParam) {
		Map<String, CommonInfo> totalResultMap = new HashMap<>(16);
		if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getAccountId())) {
			// 单个账套处理
			Account account = new Account();
			account.setAccountId(reporterSearchParam.getAccountId());
			account.setTenantId(tenantInfo.getId());
			// When no tenant was chosen this runs for every tenant, so the account is kept only
			// under a tenant whose account list contains it. With a tenant chosen, the check is
			// skipped and the account is queried under that tenant. The map may come back empty
			// but is never null.
			if (StringUtils.isNotEmpty(reporterSearchParam.getTenantId()) || AccountUtils.getAllAccounts(tenantInfo.getId())
					.stream().anyMatch(a -> a.getAccountId().equals(account.getAccountId()))) {
				totalResultMap.put(reporterSearchParam.getAccountId(),
						getTenantViewInfosByAccount(account, reporterSearchParam));
			}
			return totalResultMap;
		} else {
			// 该租户下的全账套处理
			List<Account> allAccount = AccountUtils.getAllAccounts(tenantInfo.getId());
			for (Account account : allAccount) {
				// Keys are account ids, so a repeated id keeps only the last result. A value is
				// null when that account's queries failed.
				totalResultMap.put(account.getAccountId(), getTenantViewInfosByAccount(account, reporterSearchParam));
			}
		}
		return totalResultMap;
	}

	/**
	 * 按账套维度处理，返回该账套系统指标的集合
	 */
	private CommonInfo getTenantViewInfosByAccount(Account account, ReporterSearchParam reporterSearchParam) {
		CommonInfo commonInfo = new CommonInfo();
		RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
		try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
			// 查询业务总数
			Map<String, Object> totalSqlAndParams = CommonSQL.QUERY_TOTAL_SQL.getCompleteSql(reporterSearchParam);
			// Each query's SQL and parameters come from getCompleteSql as "sql" and "params". The
			// callback sets the counter from each row, so with several rows the last one wins, and
			// with no rows the counter is not set.
			DB.query(DBRoute.of("sys"), (String) totalSqlAndParams.get("sql"),
					(Object[]) totalSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							commonInfo.setTotal(rs.getInt("totals"));
						}
						return null;
					});

			// 查询业务成功数
			Map<String, Object> successSqlAndParams = CommonSQL.QUERY_SUCCESS_SQL.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) successSqlAndParams.get("sql"),
					(Object[]) successSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							commonInfo.setSuccess(rs.getInt("successes"));
						}
						return null;
					});

			// 查询事务回滚数
			Map<String, Object> rollbackSqlAndParams = CommonSQL.QUERY_ROLLBACK_SQL.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) rollbackSqlAndParams.get("sql"),
					(Object[]) rollbackSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							commonInfo.setRollback(rs.getInt("rollbacks"));
						}
						return null;
					});

			// 查询事务异常数
			Map<String, Object> exceptionSqlAndParams = CommonSQL.QUERY_EXCEPTION_SQL.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) exceptionSqlAndParams.get("sql"),
					(Object[]) exceptionSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							commonInfo.setException(rs.getInt("exceptions"));
						}
						return null;
					});

			// 查询事务自动修复数
			Map<String, Object> autoRepairSqlAndParams = CommonSQL.QUERY_AUTO_REPAIR_SQL.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) autoRepairSqlAndParams.get("sql"),
					(Object[]) autoRepairSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							commonInfo.setAutoRepair(rs.getInt("autoRepairs"));
						}
						return null;
					});

			// 查询事务手工修复数
			Map<String, Object> manualRepairSqlAndParams = CommonSQL.QUERY_MANUAL_REPAIR_SQL
					.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) manualRepairSqlAndParams.get("sql"),
					(Object[]) manualRepairSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							commonInfo.setManualRepair(rs.getInt("manualRepairs"));
						}
						return null;
					});

			// 查询事务未修复数
			Map<String, Object> notRepairSqlAndParams = CommonSQL.QUERY_NOT_REPAIR_SQL.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) notRepairSqlAndParams.get("sql"),
					(Object[]) notRepairSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							commonInfo.setNotRepair(rs.getInt("notRepairs"));
						}
						return null;
					});

			// 针对tcc和saga的回滚数及总数做调整
			if (reporterSearchParam != null) {
				if (reporterSearchParam.getType() == null) {
					ReporterSearchParam reporterSearchParamTcc = ReporterSearchParam
							.copyFromReporterSearchParam(reporterSearchParam);
					reporterSearchParamTcc.setType(0);
					// 查询tcc事务对应的回滚数
					Map<String, Object> sqlAndParams = CommonSQL.QUERY_ROLLBACK_SQL
							.getCompleteSql(reporterSearchParamTcc);
					// The copy with type 0 gives the rollback count that is kept. Only the first
					// row is read, and an empty result counts as 0.
					int rollback = DB.query(DBRoute.of("sys"), (String) sqlAndParams.get("sql"),
							(Object[]) sqlAndParams.get("params"), (rs) -> {
								if (rs.next()) {
									return rs.getInt("rollbacks");
								}
								return 0;
							});

					// 将剩下的回滚事务作为saga事务，调整saga事务的事务总数
					commonInfo.setTotal(commonInfo.getTotal() - (commonInfo.getRollback()-rollback));
					
					commonInfo.setRollback(rollback);
				} else if (reporterSearchParam.getType() == 1 || reporterSearchParam.getType() == 2) {
					// saga事务不统计回滚数，并从事务总数中扣除
					commonInfo.setTotal(commonInfo.getTotal() - commonInfo.getRollback());
					commonInfo.setRollback(0);
				}
			}

		} catch (Exception e) {
			// Any failure is logged and the account's result becomes null, which
			// totalAccountResult skips, so that account adds nothing to its tenant.
			logger.error("Getting dtx tenant view infos by account. Error: ", e);
			return null;
		}
		return commonInfo;
	}

	/**
	 * 将租户下的账套按系统指标视图合并
	 */
	public List<TenantViewInfo> translate(List<TenantViewDetailInfo> tenantViewDetailInfos) {
		List<TenantViewInfo> tenantViewInfos = new ArrayList<>(10);
		// Produces one TenantViewInfo per detail entry, in the same order, carrying only the
		// tenant id and the summed counters.
		for (TenantViewDetailInfo tenantViewDetailInfo : tenantViewDetailInfos) {
			TenantViewInfo tenantViewInfo = new TenantViewInfo();
			tenantViewInfo.setTenantId(tenantViewDetailInfo.getTenantId());
			totalAccountResult(tenantViewDetailInfo.getResultMap(), tenantViewInfo);
			tenantViewInfos.add(tenantViewInfo);
		}
		return tenantViewInfos;
	}

	/**
	 * 将某租户下的账套数据汇总
	 */
	private void totalAccountResult(Map<String, CommonInfo> resultMap, TenantViewInfo tenantViewInfo) {
		int total = 0;
		int success = 0;
		int rollback = 0;
		int exception = 0;
		int autoRepair = 0;
		int manualRepair = 0;
		int notRepair = 0;
		// Sums every account's counters by plain int addition, skipping null results, so an empty
		// map gives all zeros. setMultiField takes them in the order total, success, rollback,
		// exception, autoRepair, manualRepair, notRepair.
		for (CommonInfo commonInfo : resultMap.values()) {
			if (commonInfo != null) {
				total += commonInfo.getTotal();
				success += commonInfo.getSuccess();
				rollback += commonInfo.getRollback();
				exception += commonInfo.getException();
				autoRepair += commonInfo.getAutoRepair();
				manualRepair += commonInfo.getManualRepair();
				notRepair += commonInfo.getNotRepair();
			}
		}
		tenantViewInfo.setMultiField(total, success, rollback, exception, autoRepair, manualRepair, notRepair);
	}
}
