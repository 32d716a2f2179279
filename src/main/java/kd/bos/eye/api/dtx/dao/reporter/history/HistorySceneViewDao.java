/*
 * Adds archived transaction counts per scene into a map the caller supplies, one account at a
 * time, and decides which accounts the history queries cover. The caller must fill the map
 * beforehand with a SceneViewInfo for each scene id, because rows only add to entries that already
 * exist. For each account, the tenant and account are set in the thread request context before the
 * HistorySQL scene query runs on the "sys" route.
 */
package kd.bos.eye.api.dtx.dao.reporter.history;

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
import kd.bos.eye.api.dtx.sql.HistorySQL;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 按场景维度统计归档的历史指标
 */
public class HistorySceneViewDao {

	private final static Log logger = LogFactory.getLog(HistorySceneViewDao.class);

	/**
	 * Returns the same map it was given, changed in place. The loop runs inside
	 * ThreadPoolUtils.submit.
	 */
	public Map<String, SceneViewInfo> getHistorySceneViewInfos(ReporterSearchParam reporterSearchParam,
			Map<String, SceneViewInfo> sceneViewInfoMap) {
		return ThreadPoolUtils.submit(() -> {
			for (Account account : getAccounts(reporterSearchParam)) {
				getHistorySceneViewInfosByAccount(account, reporterSearchParam, sceneViewInfoMap);
			}
			return sceneViewInfoMap;
		});
	}

	/**
	 * An accountId counts only together with a tenantId. Tenant "t1" with account "a1" yields one
	 * Account holding just those two ids; tenant "t1" alone yields all of that tenant's accounts;
	 * a null parameter or an empty tenantId yields every account of the current environment.
	 */
	static List<Account> getAccounts(ReporterSearchParam reporterSearchParam) {
		if (reporterSearchParam != null && StringUtils.isNotEmpty(reporterSearchParam.getTenantId())) {
			if (StringUtils.isNotEmpty(reporterSearchParam.getAccountId())) {
				Account account = new Account();
				account.setAccountId(reporterSearchParam.getAccountId());
				account.setTenantId(reporterSearchParam.getTenantId());
				List<Account> accounts = new ArrayList<>(1);
				accounts.add(account);
				return accounts;
			}
			return AccountUtils.getAllAccounts(reporterSearchParam.getTenantId());
		}
		return AccountUtils.getAllAccountsOfCurrentEnv();
	}

	private void getHistorySceneViewInfosByAccount(Account account, ReporterSearchParam reporterSearchParam,
			Map<String, SceneViewInfo> sceneViewInfoMap) {
		RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
		try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
			Map<String, Object> sqlAndParams = HistorySQL.SCENE_VIEW_SQL.getCompleteSql(reporterSearchParam);
			DB.query(DBRoute.of("sys"), (String) sqlAndParams.get("sql"), (Object[]) sqlAndParams.get("params"), (rs) -> {
				while (rs.next()) {
					SceneViewInfo sceneViewInfo = sceneViewInfoMap.get(rs.getString("sceneId"));
					// Rows for scenes missing from the map are skipped rather than added.
					if (sceneViewInfo == null) {
						continue;
					}
					// Counts from every account add onto the same entry, so a scene with 4
					// transactions in one account and 6 in another ends with total 10.
					sceneViewInfo.setTotal(sceneViewInfo.getTotal() + rs.getInt("totals"));
					sceneViewInfo.setSuccess(sceneViewInfo.getSuccess() + rs.getInt("successes"));
					sceneViewInfo.setException(sceneViewInfo.getException() + rs.getInt("exceptions"));
					sceneViewInfo.setRollback(sceneViewInfo.getRollback() + rs.getInt("rollbacks"));
					sceneViewInfo.setAutoRepair(sceneViewInfo.getAutoRepair() + rs.getInt("autoRepairs"));
					sceneViewInfo.setManualRepair(sceneViewInfo.getManualRepair() + rs.getInt("manualRepairs"));
					sceneViewInfo.setNotRepair(sceneViewInfo.getNotRepair() + rs.getInt("notRepairs"));
				}
				return null;
			});
		} catch (Exception e) {
			logger.error("Getting dtx history sceneView infos by account. Error: ", e);
		}
	}
}
