/*
 * Finds the earliest dates the reporter can show: the real-time start is today minus a
 * configurable number of days, and the archive start is the smallest archive date across every
 * account in the current environment. getStartArchiveDate hands getStartArchiveDate0 to
 * ThreadPoolUtils.submit. That method queries each account under its own request context on the
 * "sys" route. A failure in one account is logged and adds nothing, so the other accounts still
 * count.
 */
package kd.bos.eye.api.dtx.dao.reporter;

import java.sql.Date;
import java.time.LocalDate;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DateRangeDao {

    /**
     * Strings made with this pattern are parsed back with LocalDate.parse in getStartArchiveDate,
     * which expects ISO dates, so the pattern must stay yyyy-MM-dd.
     */
    public final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final static Log logger = LogFactory.getLog(DateRangeDao.class);

    /**
     * 实时数据最小日期
     */
    public String getStartRealTimeDate() {
        // Integer.getInteger reads the kdtx.task.expireTime system property and falls back to 15
        // when it is missing or not an integer, so by default the result is the date 15 days
        // before today.
        Integer days = Integer.getInteger("kdtx.task.expireTime", 15);
        return LocalDate.now().minusDays(days).format(dateTimeFormatter);
    }

    private List<String> getStartArchiveDate0() {
        List<String> archiveDates = new ArrayList<>();
        List<Account> allAccount = AccountUtils.getAllAccountsOfCurrentEnv();
        for (Account account : allAccount) {
            archiveDates.addAll(getStartArchiveDateByAccount(account));
        }
        return archiveDates;
    }

    private List<String> getStartArchiveDateByAccount(Account account) {
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        // The account's context is set for the query and closed when the block exits, including
        // when the query throws.
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {

            // Because of the aggregate, this returns one row, with NULL when the archive table is
            // empty.
            String sql = "select min(farchive_date) as minArchiveDate from t_cbs_dtx_archive";

            return DB.query(DBRoute.of("sys"), sql, rs -> {
                List<String> archiveDateList = new ArrayList<>();
                while (rs.next()) {
                    Date date = rs.getDate("minArchiveDate");
                    if(date != null) {
                        archiveDateList.add(date.toLocalDate().format(dateTimeFormatter));
                    }else {
                        // An account with no archived rows reports today instead of being skipped.
                        archiveDateList.add(LocalDate.now().format(dateTimeFormatter));
                    }
                }

                return archiveDateList;
            });
        } catch (Exception e) {
            logger.error("Getting archive min date by account. Error: ", e);
            // A failing account adds no date, so the minimum is taken over the accounts that
            // answered.
            return Collections.emptyList();
        }
    }

    /**
     * 归档数据最小日期
     */
    public String getStartArchiveDate() {

        List<String> startArchiveDates = ThreadPoolUtils.submit(this::getStartArchiveDate0);
        if (startArchiveDates == null || startArchiveDates.isEmpty()) {
            // Null means no account produced a date.
            return null;
        }

        // The comparator orders parsed dates, so the earliest date wins; get() cannot throw here
        // because the list was checked non-empty above.
        return startArchiveDates.stream().min((o1, o2) -> {
            LocalDate date1 = LocalDate.parse(o1);
            LocalDate date2 = LocalDate.parse(o2);

            if (date1.isEqual(date2)) {
                return 0;
            }

            return date1.isBefore(date2) ? -1 : 1;
        }).get();

    }

}
