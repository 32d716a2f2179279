/*
 * Lists the transactions of one unsuccessful category across the chosen accounts. The category
 * comes from the search parameter's dataType. getNoSuccessInfos hands getNoSuccessInfo0 to
 * ThreadPoolUtils.submit, and getNoSuccessInfo0 picks accounts the same way LogDao does: one given
 * account, all accounts of a given tenant, or every account of the current environment. For each
 * account, chooseSqlByDataType maps dataType to a CommonSQL entry whose getCompleteSql supplies
 * the query text and its bind values. Each row becomes a NoSuccessInfo of xid, status and scene
 * name.
 */
package kd.bos.eye.api.dtx.dao.reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.reporter.NoSuccessInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.sql.CommonSQL;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * <p>未成功的具体事务信息<p/>
 */
public class NoSuccessInfosDao {

    private static final Log logger = LogFactory.getLog(NoSuccessInfosDao.class);

    private List<NoSuccessInfo> getNoSuccessInfo0(ReporterSearchParam reporterSearchParam){
        List<NoSuccessInfo> noSuccessInfos = new ArrayList<>(10);
        List<Account> allAccount = new ArrayList<>();
        if(StringUtils.isNotEmpty(reporterSearchParam.getTenantId())){
            if(StringUtils.isNotEmpty(reporterSearchParam.getAccountId())){
                Account account = new Account();
                account.setAccountId(reporterSearchParam.getAccountId());
                account.setTenantId(reporterSearchParam.getTenantId());
                allAccount.add(account);
            }else{
                allAccount = AccountUtils.getAllAccounts(reporterSearchParam.getTenantId());
            }
        }else{
            allAccount = AccountUtils.getAllAccountsOfCurrentEnv();
        }
        for (Account account : allAccount) {
            // Results are appended in account order, with no sorting or removal of duplicates.
            noSuccessInfos.addAll(getNoSuccessByAccount(account,reporterSearchParam));
        }
        return noSuccessInfos;
    }

    private List<NoSuccessInfo> getNoSuccessByAccount(Account account, ReporterSearchParam reporterSearchParam){
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        // The request context makes the "sys" route point at this account's database for the query
        // below.
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            // Built inside the try, so an error while building the SQL is also caught below and
            // only empties this account's result.
            Map<String,Object> sqlAndParams = chooseSqlByDataType(reporterSearchParam);
            // The "sql" and "params" keys must match the keys getCompleteSql fills. For an unknown
            // dataType the map is empty, so both lookups give null.
            return DB.query(DBRoute.of("sys"), (String) sqlAndParams.get("sql"), (Object[]) sqlAndParams.get("params"),rs -> {
                List<NoSuccessInfo> notRepairInfos = new ArrayList<>(10);
                while (rs.next()){
                    // getLong and getInt return 0 for SQL NULL, so missing values appear as "0".
                    notRepairInfos.add(new NoSuccessInfo(Long.toString(rs.getLong("xid")),Integer.toString(rs.getInt("status")),rs.getString("sceneName")));
                }
                return notRepairInfos;
            });
        } catch (Exception e) {
            logger.error("Getting dtx no sucess tx info by account. Error: ", e);
            // Any failure in this account is logged and adds nothing, so the other accounts still
            // report.
            return Collections.emptyList();
        }

    }

    private Map<String,Object> chooseSqlByDataType(ReporterSearchParam reporterSearchParam){
        // This empty map is returned only when no case matches.
        Map<String,Object> sqlAndParams = new HashMap<>(16);
        String dataType = reporterSearchParam.getDataType();
        // A null dataType throws NullPointerException here, which getNoSuccessByAccount catches
        // and turns into an empty result for that account.
        switch (dataType){
            case "exception":
                sqlAndParams = CommonSQL.QUERY_EXCEPTION_INFO_SQL.getCompleteSql(reporterSearchParam);
                break;
            case "rollback":
                sqlAndParams = CommonSQL.QUERY_ROLLBACK_INFO_SQL.getCompleteSql(reporterSearchParam);
                break;
            case "autoRepair":
                sqlAndParams = CommonSQL.QUERY_AUTO_REPAIR_INFO_SQL.getCompleteSql(reporterSearchParam);
                break;
            case "manualRepair":
                sqlAndParams = CommonSQL.QUERY_MANUAL_REPAIR_INFO_SQL.getCompleteSql(reporterSearchParam);
                break;
            case "notRepair":
                sqlAndParams = CommonSQL.QUERY_NOT_REPAIR_INFO_SQL.getCompleteSql(reporterSearchParam);
                break;
            default:
                break;
        }
        return sqlAndParams;
    }

    /**
     * Returns whatever ThreadPoolUtils.submit yields for the gathered list.
     */
    public List<NoSuccessInfo> getNoSuccessInfos(ReporterSearchParam reporterSearchParam){
        return ThreadPoolUtils.submit(() -> getNoSuccessInfo0(reporterSearchParam));
    }

}
