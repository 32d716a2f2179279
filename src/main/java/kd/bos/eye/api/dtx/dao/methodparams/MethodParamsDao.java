/*
 * Lists rows of t_cbs_dtx_method_params across accounts on ThreadPoolUtils, for the same
 * one-account, tenant or environment choice of accounts. Each account is queried on the "sys"
 * route under its own request context. A failing account contributes an empty list. The whole call
 * returns null on timeout or task failure.
 */
package kd.bos.eye.api.dtx.dao.methodparams;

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
import kd.bos.eye.api.dtx.entity.methodparams.MethodParamsInfo;
import kd.bos.eye.api.dtx.entity.methodparams.SearchParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * <p>分支事务保存的方法参数（t_cbs_dtx_method_params），用于重试<p/>
 */
public class MethodParamsDao {

    private static final Log logger = LogFactory.getLog(MethodParamsDao.class);

    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public List<MethodParamsInfo> getMethodParams(SearchParam searchParam) {
        return ThreadPoolUtils.submit(() -> {
            List<Account> accounts;
            // The account id is used only together with a tenant id. On its own it is ignored.
            if (StringUtils.isNotEmpty(searchParam.getTenantId()) && StringUtils.isNotEmpty(searchParam.getAccountId())) {
                Account account = new Account();
                account.setAccountId(searchParam.getAccountId());
                account.setTenantId(searchParam.getTenantId());
                accounts = Collections.singletonList(account);
            } else if (StringUtils.isNotEmpty(searchParam.getTenantId())) {
                accounts = AccountUtils.getAllAccounts(searchParam.getTenantId());
            } else {
                accounts = AccountUtils.getAllAccountsOfCurrentEnv();
            }
            List<MethodParamsInfo> infos = new ArrayList<>(10);
            for (Account account : accounts) {
                infos.addAll(getMethodParamsByAccount(account, searchParam));
            }
            return infos;
        });
    }

    private List<MethodParamsInfo> getMethodParamsByAccount(Account account, SearchParam searchParam) {
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            // The xid filter is optional. For example, xid "123" adds " where fxid = ?" bound to
            // 123L. Rows come newest first.
            String sql = "select fxid, fbranch_id, fmethod, fparams, fcreate_time from t_cbs_dtx_method_params"
                    + (StringUtils.isNotEmpty(searchParam.getXid()) ? " where fxid = ?" : "")
                    + " order by fcreate_time desc";
            // A non-numeric xid throws inside the try and gives an empty list for that account.
            Object[] params = StringUtils.isNotEmpty(searchParam.getXid()) ? new Object[]{Long.valueOf(searchParam.getXid())} : new Object[0];
            return DB.query(DBRoute.of("sys"), sql, params, rs -> {
                List<MethodParamsInfo> infos = new ArrayList<>(10);
                while (rs.next()) {
                    MethodParamsInfo info = new MethodParamsInfo();
                    // Only the account id is recorded, so rows from different tenants with the
                    // same account id cannot be told apart.
                    info.setAccountId(account.getAccountId());
                    info.setXid(Long.toString(rs.getLong("fxid")));
                    info.setBranchXid(rs.getString("fbranch_id"));
                    info.setMethodName(rs.getString("fmethod"));
                    info.setParams(rs.getString("fparams"));
                    Timestamp createTime = rs.getTimestamp("fcreate_time");
                    // A null create time becomes an empty string.
                    info.setCreateTime(createTime == null ? "" : createTime.toLocalDateTime().format(dateTimeFormatter));
                    infos.add(info);
                }
                return infos;
            });
        } catch (Exception e) {
            // Logs the failure and lets the other accounts' results stand.
            logger.error("Getting dtx method params by account. Error: ", e);
            return Collections.emptyList();
        }
    }
}
