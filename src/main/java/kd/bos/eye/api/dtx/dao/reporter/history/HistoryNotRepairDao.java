/*
 * Collects the archived, not-repaired distributed transactions of every selected account and
 * returns them as one flat list. HistorySceneViewDao.getAccounts picks the accounts. The whole
 * loop is passed to ThreadPoolUtils.submit, and whatever that returns is returned. For each
 * account, its tenant and account are installed in the thread request context before the query
 * runs against the "sys" route, so the accounts are read one after another.
 */
package kd.bos.eye.api.dtx.dao.reporter.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.reporter.NoSuccessInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.sql.HistorySQL;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>归档的未修复事务信息<p/>
 */
public class HistoryNotRepairDao {

    private static final Log logger = LogFactory.getLog(HistoryNotRepairDao.class);

    public List<NoSuccessInfo> getNotRepairInfos(ReporterSearchParam reporterSearchParam) {
        return ThreadPoolUtils.submit(() -> {
            List<NoSuccessInfo> notRepairInfos = new ArrayList<>(10);
            for (Account account : HistorySceneViewDao.getAccounts(reporterSearchParam)) {
                notRepairInfos.addAll(getNotRepairByAccount(account, reporterSearchParam));
            }
            return notRepairInfos;
        });
    }

    /**
     * A failing account is logged and contributes an empty list, so the remaining accounts are
     * still collected. With no accounts at all the result is empty.
     */
    private List<NoSuccessInfo> getNotRepairByAccount(Account account, ReporterSearchParam reporterSearchParam) {
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            Map<String, Object> sqlAndParams = HistorySQL.NOT_REPAIR_SQL.getCompleteSql(reporterSearchParam);
            return DB.query(DBRoute.of("sys"), (String) sqlAndParams.get("sql"), (Object[]) sqlAndParams.get("params"), rs -> {
                List<NoSuccessInfo> notRepairInfos = new ArrayList<>(10);
                while (rs.next()) {
                    // xid and status are read as numbers and turned into their decimal text, so
                    // status 3 becomes "3".
                    notRepairInfos.add(new NoSuccessInfo(Long.toString(rs.getLong("xid")), Integer.toString(rs.getInt("status")), rs.getString("sceneName")));
                }
                return notRepairInfos;
            });
        } catch (Exception e) {
            logger.error("Getting dtx history not repair tx info by account. Error: ", e);
            return Collections.emptyList();
        }
    }
}
