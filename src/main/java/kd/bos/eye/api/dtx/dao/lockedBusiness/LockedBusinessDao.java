/*
 * Lists and deletes rows of t_cbs_dtx_locked_business across accounts. Both public methods run on
 * ThreadPoolUtils and choose accounts through getAccounts: one account, all accounts of a tenant,
 * or all accounts of the environment. For each account they install that tenant's request context
 * before using the "sys" route. Listing merges per-account results, and an account whose query
 * fails contributes nothing.
 */
package kd.bos.eye.api.dtx.dao.lockedBusiness;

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
import kd.bos.eye.api.dtx.entity.lockedBusiness.LockedBusinessInfo;
import kd.bos.eye.api.dtx.entity.lockedBusiness.LockedBusinessSearchParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * <p>分布式事务锁定的业务ID（t_cbs_dtx_locked_business）<p/>
 */
public class LockedBusinessDao {

    private static final Log logger = LogFactory.getLog(LockedBusinessDao.class);

    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns null on timeout or task failure. Results follow account order and are newest first
     * within each account.
     */
    public List<LockedBusinessInfo> getLockedBusinessInfo(LockedBusinessSearchParam searchParam) {
        return ThreadPoolUtils.submit(() -> {
            List<LockedBusinessInfo> infos = new ArrayList<>(10);
            for (Account account : getAccounts(searchParam)) {
                infos.addAll(getLockedBusinessByAccount(account, searchParam));
            }
            return infos;
        });
    }

    public boolean deleteLockedBusinessInfo(LockedBusinessSearchParam searchParam) {
        String[] fids = searchParam.getFids();
        // Without ids, returns false and does not touch the database.
        if (fids == null || fids.length == 0) {
            return false;
        }
        Boolean deleted = ThreadPoolUtils.submit(() -> {
            StringBuilder sql = new StringBuilder("delete from t_cbs_dtx_locked_business where fid in (");
            // Long.valueOf runs inside the task, so a non-numeric id fails the whole task and the
            // method returns false.
            Object[] params = new Object[fids.length];
            for (int i = 0; i < fids.length; i++) {
                // Builds one placeholder per id, so three ids give "in (?,?,?)".
                sql.append(i == 0 ? "?" : ",?");
                params[i] = Long.valueOf(fids[i]);
            }
            sql.append(')');
            int count = 0;
            // The same statement runs against each selected account, and count sums the affected
            // rows. An exception in any account escapes the task, so the result is false even if
            // earlier accounts deleted rows.
            for (Account account : getAccounts(searchParam)) {
                RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
                // The context is scoped to one account and is closed before the next account is
                // set up.
                try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
                    count += DB.update(DBRoute.of("sys"), sql.toString(), params);
                }
            }
            return count > 0;
        });
        return Boolean.TRUE.equals(deleted);
    }

    private List<Account> getAccounts(LockedBusinessSearchParam searchParam) {
        // The account id is honoured only together with a tenant id. An account id alone falls
        // through to every account in the environment.
        if (StringUtils.isNotEmpty(searchParam.getTenantId())) {
            if (StringUtils.isNotEmpty(searchParam.getAccountId())) {
                Account account = new Account();
                account.setAccountId(searchParam.getAccountId());
                account.setTenantId(searchParam.getTenantId());
                return Collections.singletonList(account);
            }
            return AccountUtils.getAllAccounts(searchParam.getTenantId());
        }
        return AccountUtils.getAllAccountsOfCurrentEnv();
    }

    private List<LockedBusinessInfo> getLockedBusinessByAccount(Account account, LockedBusinessSearchParam searchParam) {
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            // The always-true condition lets each optional filter append with " and ".
            StringBuilder sql = new StringBuilder("select fid, fxid, fentity_number, fbusiness_id, fcreate_time from t_cbs_dtx_locked_business where (1=1)");
            List<Object> params = new ArrayList<>(2);
            if (StringUtils.isNotEmpty(searchParam.getXid())) {
                sql.append(" and fxid = ?");
                // xid is parsed as a long inside the try, so a non-numeric xid yields an empty
                // list for every account.
                params.add(Long.valueOf(searchParam.getXid()));
            }
            if (StringUtils.isNotEmpty(searchParam.getBusinessId())) {
                sql.append(" and fbusiness_id = ?");
                params.add(searchParam.getBusinessId());
            }
            sql.append(" order by fcreate_time desc");
            return DB.query(DBRoute.of("sys"), sql.toString(), params.toArray(), rs -> {
                List<LockedBusinessInfo> infos = new ArrayList<>(10);
                while (rs.next()) {
                    LockedBusinessInfo info = new LockedBusinessInfo();
                    info.setFid(Long.toString(rs.getLong("fid")));
                    info.setTenantId(account.getTenantId());
                    info.setAccountId(account.getAccountId());
                    info.setXid(Long.toString(rs.getLong("fxid")));
                    info.setEntityNumber(rs.getString("fentity_number"));
                    info.setBusinessId(rs.getString("fbusiness_id"));
                    Timestamp createTime = rs.getTimestamp("fcreate_time");
                    // A null create time becomes an empty string rather than null.
                    info.setCreateTime(createTime == null ? "" : createTime.toLocalDateTime().format(dateTimeFormatter));
                    infos.add(info);
                }
                return infos;
            });
        } catch (Exception e) {
            logger.error("Getting dtx locked business info by account. Error: ", e);
            return Collections.emptyList();
        }
    }
}
