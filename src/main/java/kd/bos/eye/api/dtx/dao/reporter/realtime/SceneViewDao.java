/*
 * Adds per-scene transaction counters onto a map the caller supplies, walking one tenant or every
 * tenant of the current environment, then one account or every account of each tenant. For each
 * account it binds a request context, runs seven counting queries built by SceneViewSQL, and adds
 * each row's count onto the entry for that row's sceneId. A last query with the type forced to 0
 * fills the tccScenes field. Scenes outside that list then have their rollbacks removed from their
 * total.
 */
package kd.bos.eye.api.dtx.dao.reporter.realtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.SceneViewInfo;
import kd.bos.eye.api.dtx.sql.SceneViewSQL;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

public class SceneViewDao {

	private final static Log logger = LogFactory.getLog(SceneViewDao.class);

	/**
	 * Scene ids gathered by the type-0 rollback query. The list belongs to the DAO instance, is
	 * only added to here, and decides which scenes keep their rollback count.
	 */
	private final List<String> tccScenes = new ArrayList<>();

	public Map<String, SceneViewInfo> getSceneViewInfos(ReporterSearchParam reporterSearchParam,
			Map<String, SceneViewInfo> sceneViewInfoMap) {
		// The walk runs through ThreadPoolUtils.submit and whatever submit yields is returned.
		// Entries are updated in place, so the caller's map carries the counts as well.
		return ThreadPoolUtils.submit(() -> getSceneViewInfos0(reporterSearchParam, sceneViewInfoMap));
	}

	/**
	 * 按场景维度统计指标
	 */
	private Map<String, SceneViewInfo> getSceneViewInfos0(ReporterSearchParam reporterSearchParam,
			Map<String, SceneViewInfo> sceneViewInfoMap) {
		Map<String, SceneViewInfo> totalResultMap = sceneViewInfoMap;
		// A non-empty tenant id restricts the walk to that tenant. A null parameter or an empty
		// tenant id walks all tenants.
		if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getTenantId())) {
			// 单个租户处理
			TenantInfo tenantInfo = AccountUtils.getTenantByid(reporterSearchParam.getTenantId());
			getSceneViewInfosByTenant(tenantInfo, reporterSearchParam, totalResultMap);
			return totalResultMap;
		} else {
			// 全租户处理
			List<TenantInfo> allTenants = AccountUtils.getAllTenantsByCurrentEnv();
			for (TenantInfo tenantInfo : allTenants) {
				getSceneViewInfosByTenant(tenantInfo, reporterSearchParam, totalResultMap);
			}
		}
		return totalResultMap;
	}

	/**
	 * 按租户维度处理
	 */
	private void getSceneViewInfosByTenant(TenantInfo tenantInfo, ReporterSearchParam reporterSearchParam,
			Map<String, SceneViewInfo> sceneViewInfoMap) {
		// With an account id set, only that account is queried, and its tenant id comes from the
		// search parameter rather than from the tenantInfo being visited. Otherwise every account
		// of the visited tenant is queried in turn.
		if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getAccountId())) {
			// 单个账套处理
			Account account = new Account();
			account.setAccountId(reporterSearchParam.getAccountId());
			account.setTenantId(reporterSearchParam.getTenantId());
			getSceneViewInfosByAccount(account, reporterSearchParam, sceneViewInfoMap);
			return;
		} else {
			// 该租户下的全账套处理
			List<Account> allAccount = AccountUtils.getAllAccounts(tenantInfo.getId());
			for (Account account : allAccount) {
				getSceneViewInfosByAccount(account, reporterSearchParam, sceneViewInfoMap);
			}
		}
	}

	/**
	 * 按账套维度处理
	 */
	private void getSceneViewInfosByAccount(Account account, ReporterSearchParam reporterSearchParam,
			Map<String, SceneViewInfo> sceneViewInfoMap) {
		RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
		// The request context is set on the current thread and closed when the block ends, so
		// every query below runs under this account's tenant and account.
		try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
			// 查询业务总数
			Map<String, Object> totalSqlAndParams = SceneViewSQL.QUERY_TOTAL_SQL.getCompleteSql(reporterSearchParam);
			// Each query's SQL and parameter array come from getCompleteSql as the "sql" and
			// "params" entries. The map must already hold an entry for every sceneId returned,
			// because that entry is fetched and increased in place. For example, an entry at 7 and
			// a row with totals 3 becomes 10, so counts add up across accounts.
			DB.query(DBRoute.of("sys"), (String) totalSqlAndParams.get("sql"),
					(Object[]) totalSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							String sceneId = rs.getString("sceneId");
							SceneViewInfo sceneViewInfo = sceneViewInfoMap.get(sceneId);
							sceneViewInfo.setTotal(rs.getInt("totals") + sceneViewInfo.getTotal());
						}
						return null;
					});

			// 查询业务成功数
			Map<String, Object> successSqlAndParams = SceneViewSQL.QUERY_SUCCESS_SQL
					.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) successSqlAndParams.get("sql"),
					(Object[]) successSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							String sceneId = rs.getString("sceneId");
							SceneViewInfo sceneViewInfo = sceneViewInfoMap.get(sceneId);
							sceneViewInfo.setSuccess(rs.getInt("successes") + sceneViewInfo.getSuccess());
						}
						return null;
					});

			// 查询事务回滚数
			Map<String, Object> rollbackSqlAndParams = SceneViewSQL.QUERY_ROLLBACK_SQL
					.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) rollbackSqlAndParams.get("sql"),
					(Object[]) rollbackSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							String sceneId = rs.getString("sceneId");
							SceneViewInfo sceneViewInfo = sceneViewInfoMap.get(sceneId);
							sceneViewInfo.setRollback(rs.getInt("rollbacks") + sceneViewInfo.getRollback());
						}
						return null;
					});

			// 查询事务异常数
			Map<String, Object> exceptionSqlAndParams = SceneViewSQL.QUERY_EXCEPTION_SQL
					.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) exceptionSqlAndParams.get("sql"),
					(Object[]) exceptionSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							String sceneId = rs.getString("sceneId");
							SceneViewInfo sceneViewInfo = sceneViewInfoMap.get(sceneId);
							sceneViewInfo
									.setException(rs.getInt("exceptions") + sceneViewInfo.getException());
						}
						return null;
					});

			// 查询事务自动修复数
			Map<String, Object> autoRepairSqlAndParams = SceneViewSQL.QUERY_AUTO_REPAIR_SQL
					.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) autoRepairSqlAndParams.get("sql"),
					(Object[]) autoRepairSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							String sceneId = rs.getString("sceneId");
							SceneViewInfo sceneViewInfo = sceneViewInfoMap.get(sceneId);
							sceneViewInfo
									.setAutoRepair(rs.getInt("autoRepairs") + sceneViewInfo.getAutoRepair());
						}
						return null;
					});

			// 查询事务手工修复数
			Map<String, Object> manualRepairSqlAndParams = SceneViewSQL.QUERY_MANUAL_REPAIR_SQL
					.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) manualRepairSqlAndParams.get("sql"),
					(Object[]) manualRepairSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							String sceneId = rs.getString("sceneId");
							SceneViewInfo sceneViewInfo = sceneViewInfoMap.get(sceneId);
							sceneViewInfo.setManualRepair(
									rs.getInt("manualRepairs") + sceneViewInfo.getManualRepair());
						}
						return null;
					});

			// 查询事务未修复数
			Map<String, Object> notRepairSqlAndParams = SceneViewSQL.QUERY_NOT_REPAIR_SQL
					.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) notRepairSqlAndParams.get("sql"),
					(Object[]) notRepairSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							String sceneId = rs.getString("sceneId");
							SceneViewInfo sceneViewInfo = sceneViewInfoMap.get(sceneId);
							sceneViewInfo
									.setNotRepair(rs.getInt("notRepairs") + sceneViewInfo.getNotRepair());
						}
						return null;
					});

			// 通过查询tcc回滚事务的sceneId区分事务类型，对非tcc事务调整事务总数
			ReporterSearchParam reporterSearchParamTcc = ReporterSearchParam
					.copyFromReporterSearchParam(reporterSearchParam);
			// Only the copy's type is set here, so the original parameter's type is left as it was
			// for the queries above and for later accounts.
			reporterSearchParamTcc.setType(0);
			// 进行tcc事务的统计
			Map<String, Object> tccRollbackSqlAndParams = SceneViewSQL.QUERY_ROLLBACK_SQL
					.getCompleteSql(reporterSearchParamTcc);
			DB.query(DBRoute.of("sys"), (String) tccRollbackSqlAndParams.get("sql"),
					(Object[]) tccRollbackSqlAndParams.get("params"), (rs) -> {
						while (rs.next()) {
							String sceneId = rs.getString("sceneId");
							// Only scene ids are kept, and the rollback counts of this query are
							// not read. Ids pile up in the field across accounts and across calls
							// on the same instance.
							tccScenes.add(sceneId);
						}
						return null;
					});
			// 针对非tcc事务调整数量和对回滚事务的统计
			for (Map.Entry<String, SceneViewInfo> entry : sceneViewInfoMap.entrySet()) {
				SceneViewInfo sceneViewInfo = entry.getValue();
				if (!tccScenes.contains(sceneViewInfo.getSceneId())) {
					sceneViewInfo.setTotal(sceneViewInfo.getTotal() - sceneViewInfo.getRollback());
					sceneViewInfo.setRollback(0);
				}
			}

		} catch (Exception e) {
			// Any failure, a missing map entry included, is logged and swallowed. Counts already
			// added for this account stay in the map, and the walk continues with the next
			// account.
			logger.error("Getting dtx sceneView infos by account. Error: ", e);
		}

	}
}
