/*
 * Lists distributed-transaction scenes from every account of the current environment, with names
 * localized to the caller's locale. getScenesInfos reads the locale, hands getScenesInfo0 to
 * ThreadPoolUtils.submit, and removes duplicates from the combined result. Each account is queried
 * under its own request context on the "sys" route. A failing account is logged and adds no
 * scenes.
 */
package kd.bos.eye.api.dtx.dao.reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.reporter.SceneInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangContext;

/**
 * <p>分布式事务场景集合Dao</p>
 */
public class SceneInfosDao {

    private static final Log logger = LogFactory.getLog(SceneInfosDao.class);

    private List<SceneInfo> getScenesInfo0(Locale locale) {
        List<SceneInfo> sceneInfos = new ArrayList<>(10);
        List<Account> allAccount = AccountUtils.getAllAccountsOfCurrentEnv();
        for (Account account : allAccount) {
            sceneInfos.addAll(getScenesInfoByAccount(account, locale));
        }
        return sceneInfos;
    }

    private List<SceneInfo> getScenesInfoByAccount(Account account, Locale locale) {
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            // The locale test sits in the ON clause, so scenes without a translation still appear.
            // The CASE falls back to the base name when the localized name is null, empty or a
            // single space.
            String sql = "select a.fid,a.fcode,case when b.fname is null then a.fname "
                    + "when b.fname = '' then a.fname "
                    + "when b.fname = ' ' then a.fname "
                    + "else b.fname end fname "
                    + "from t_cbs_dtx_tx_scenes a "
                    + "left join t_cbs_dtx_tx_scenes_l b "
                    + "on a.fid = b.fid and b.flocaleid =?";
            // Locale.toString gives forms such as "zh_CN", so flocaleid must store ids in that
            // form to match.
            Object[] params = {locale.toString()};
            return DB.query(DBRoute.of("sys"), sql, params, rs -> {
                List<SceneInfo> sceneInfoList = new ArrayList<>(10);
                while (rs.next()) {
                    SceneInfo sceneInfo = new SceneInfo();
                    sceneInfo.setId(rs.getString("fid"));
                    sceneInfo.setCode(rs.getString("fcode"));
                    sceneInfo.setName(rs.getString("fname"));
                    sceneInfoList.add(sceneInfo);
                }
                return sceneInfoList;
            });
        } catch (Exception e) {
            logger.error("Getting dtx scenes info by account. Error: ", e);
            return Collections.emptyList();
        }

    }

    public List<SceneInfo> getScenesInfos() {
        // The locale is read on the calling thread and passed in explicitly, so the task does not
        // depend on the thread that runs it.
        Locale locale = LangContext.getLocaleFromThreadTruck();

        List<SceneInfo> sceneInfos = ThreadPoolUtils.submit(new Callable<List<SceneInfo>>() {
            @Override
            public List<SceneInfo> call() throws Exception {
                return SceneInfosDao.this.getScenesInfo0(locale);
            }
        });

        // Null or empty results are returned unchanged.
        if (sceneInfos == null || sceneInfos.isEmpty()) {
            return sceneInfos;
        }

        // 去除重复的场景信息
        return sceneInfos.stream().distinct().collect(Collectors.toList());
    }
}
