/*
 * Fetches the operation log entries of one distributed transaction id. getLogInfos hands
 * getLogInfo0 to ThreadPoolUtils.submit, and getLogInfo0 picks the accounts from the search
 * parameter and joins the lists returned per account. With a tenant and an account it uses that
 * one account, with only a tenant it uses all of that tenant's accounts, and with no tenant it
 * uses every account of the current environment. Each account returns at most MAX_LOG_SIZE rows,
 * newest first. The joined list is neither re-sorted nor capped, so with several accounts it is
 * grouped by account and can hold more than 100 entries.
 */
package kd.bos.eye.api.dtx.dao.reporter;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.reporter.LogInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * <p>日志信息Dao<p/>
 */
public class LogDao {

    private static final Log logger = LogFactory.getLog(LogDao.class);

    /**
     * 一次查询日志信息最大数量
     */
    private static final int MAX_LOG_SIZE = 100;

    /**
     * Formats the start and end timestamps of each log row.
     */
    public final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private List<LogInfo> getLogInfo0(ReporterSearchParam reporterSearchParam) {
        List<LogInfo> logInfos = new ArrayList<>(10);
        List<Account> allAccount = new ArrayList<>();
        if(StringUtils.isNotEmpty(reporterSearchParam.getTenantId())){
            if(StringUtils.isNotEmpty(reporterSearchParam.getAccountId())){
                // Only the tenant and account ids are set, which is all getLogInfoByAccount reads
                // from the account.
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
            logInfos.addAll(getLogInfoByAccount(account,reporterSearchParam));
        }
        return logInfos;
    }

    private List<LogInfo> getLogInfoByAccount(Account account,ReporterSearchParam reporterSearchParam){
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            // The row cap is built into the "top" clause. The left joins keep every log row even
            // when its transaction, scene or branch row is absent; the joined columns then come
            // back null.
            String sql = "select top " + MAX_LOG_SIZE + "\n"
                    + "tl.fxid as xid, \n"
                    + "ts.fname as sceneName, \n"
                    + "tl.faction_type as actionType, \n"
                    + "tl.ftrigger_type as triggerType, \n"
                    + "tl.fresult as result, \n"
                    + "tl.fbranch_id as branchXid, \n"
                    + "tsb.fname as branchScene, \n"
                    + "tb.fresource as branchClazz, \n"
                    + "tl.fremark as remark, \n"
                    + "tl.fcreate_time as startTime, \n"
                    + "tl.fupdate_time as endTime, \n"
                    + "tl.ftraceid as traceId \n"
                    + "from \n"
                    + "t_cbs_dtx_logs tl \n"
                    + "left join \n"
                    + "t_cbs_dtx_transaction as trs on trs.fxid = tl.fxid \n"
                    + "left join \n"
                    + "t_cbs_dtx_tx_scenes as ts on ts.fid = trs.fscenes_tx_id \n"
                    + "left join \n"
                    + "t_cbs_dtx_branch as tb on tb.fbranch_id = tl.fbranch_id \n"
                    + "left join t_cbs_dtx_branch_scenes as tsb on tsb.fid = ts.fid \n"
                    + "where tl.fxid = ?\n"
                    + "order by tl.fcreate_time desc, tl.fid desc";
            // The xid is bound as a parameter, so only that one transaction's logs are read in
            // each account.
            return DB.query(DBRoute.of("sys"), sql, new Object[]{reporterSearchParam.getXid()},rs -> {
                List<LogInfo> logInfos = new ArrayList<>(10);
                while (rs.next()){
                    LogInfo logInfo = new LogInfo();
                    // getLong returns 0 for a SQL NULL, so a missing xid appears as "0".
                    logInfo.setXid(Long.toString(rs.getLong("xid")));
                    logInfo.setSceneName(rs.getString("sceneName"));
                    logInfo.setActionType(rs.getString("actionType"));
                    logInfo.setTriggerType(rs.getString("triggerType"));
                    logInfo.setResult(rs.getString("result"));
                    logInfo.setBranchXid(rs.getString("branchXid"));
                    logInfo.setBranchScene(rs.getString("branchScene"));
                    logInfo.setBranchClazz(rs.getString("branchClazz"));
                    logInfo.setTraceId(rs.getString("traceId"));
                    logInfo.setRemark(rs.getString("remark"));

                    Timestamp startTime = rs.getTimestamp("startTime");
                    Timestamp endTime = rs.getTimestamp("endTime");

                    // A null timestamp becomes an empty string rather than a formatted value.
                    String formatStartTime = startTime == null ? "" : startTime.toLocalDateTime().format(dateTimeFormatter);
                    String formatEndTime = endTime == null ? "" : endTime.toLocalDateTime().format(dateTimeFormatter);

                    logInfo.setStartTime(formatStartTime);
                    logInfo.setEndTime(formatEndTime);
                    logInfos.add(logInfo);
                }
                return logInfos;
            });
        } catch (Exception e) {
            logger.error("Getting dtx scenes info by account. Error: ", e);
            // Any failure in this account, including setting its context, is logged and yields no
            // entries, so the other accounts still contribute.
            return Collections.emptyList();
        }

    }

    /**
     * Returns whatever ThreadPoolUtils.submit yields for the gathered list.
     */
    public List<LogInfo> getLogInfos(ReporterSearchParam reporterSearchParam){
        return ThreadPoolUtils.submit(()-> getLogInfo0(reporterSearchParam));
    }

}
