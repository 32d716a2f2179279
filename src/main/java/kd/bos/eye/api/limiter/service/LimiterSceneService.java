/*
 * Reads and writes rows of the limiter scene table through the metadata Statement API, using the
 * column constants and their fixed order from LimiterScene. queryLimiterList turns rows into maps
 * with camelCase keys. The add, update and delete methods bind positional parameters and report
 * whether at least one row changed. addLimiterList and updateLimiterList also stamp the argument
 * itself with an id or a timestamp. Any failure, including a parse error, is rethrown as a
 * KDException carrying paramError.
 */
package kd.bos.eye.api.limiter.service;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.limiter.dao.LimiterSceneDao;
import kd.bos.eye.api.limiter.entity.LimiterScene;
import kd.bos.eye.api.limiter.entity.LimiterSceneInfo;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.Statement;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;

public class LimiterSceneService extends LimiterSceneDao {

    /**
     * The select, built by the inherited buildQuerySql with a null third argument, covers all
     * sixteen columns. concurrency, lockTimeout, slowTime and duplicateWindowTime are parsed to
     * Long, so a null or non-numeric value in any of them fails the whole query. The method never
     * returns null, because it either fills resultList or throws.
     */
    public static List<Map<String, Object>> queryLimiterList() {
        List<Map<String, Object>> resultList = null;
        StringBuilder sb = new StringBuilder();
        String[] fields = LimiterScene.getAllFields();
        String selectSql = buildQuerySql(LimiterScene.tableName, fields, null);
        sb.append(selectSql);
        try {
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(sb.toString(), null));
            Statement statement = MetadataFactory.getStatement();
            List<Result> returnList = statement.executeQuery(dbRequest);
            resultList = new ArrayList<>(returnList.size());
            for (Result row : returnList) {
                Map<String, Object> tempMap = new HashMap<>(16);
                tempMap.put("id", row.getString(LimiterScene.id));
                tempMap.put("sceneName", row.getString(LimiterScene.sceneName));
                tempMap.put("sceneCode", row.getString(LimiterScene.sceneCode));
                tempMap.put("sceneType", row.getString(LimiterScene.sceneType));
                tempMap.put("limitType", row.getString(LimiterScene.limitType));
                tempMap.put("range", row.getString(LimiterScene.range));
                tempMap.put("tenantIsolation", row.getString(LimiterScene.tenantIsolation));
                tempMap.put("concurrency", Long.parseLong(row.getString(LimiterScene.concurrency)));
                tempMap.put("lockTimeout", Long.parseLong(row.getString(LimiterScene.lockTimeout)));
                tempMap.put("timeoutKillSql", row.getString(LimiterScene.timeoutKillSql));
                tempMap.put("singleUserLimit1", row.getString(LimiterScene.singleUserLimit1));
                tempMap.put("slowTime", Long.parseLong(row.getString(LimiterScene.slowTime)));
                tempMap.put("duplicateWindowTime", Long.parseLong(row.getString(LimiterScene.duplicateWindowTime)));
                tempMap.put("limitEnable", row.getString(LimiterScene.limitEnable));
                String created = row.getString(LimiterScene.created);
                String updated = row.getString(LimiterScene.updated);
                // Cuts everything from the first dot, so a stored time text such as "12:30:45.0"
                // comes back as "12:30:45". Values without a dot pass through unchanged, and null
                // stays null.
                tempMap.put("created", created != null ? created.contains(".") ? created.substring(0, created.indexOf('.')) : created : null);
                tempMap.put("updated", updated != null ? updated.contains(".") ? updated.substring(0, updated.indexOf('.')) : updated : null);
                resultList.add(tempMap);
            }
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, e);
        }
        return resultList;
    }

    /**
     * Overwrites the caller's id with a newly generated long and sets created to the current local
     * time. The caller's object is changed even when the insert later fails.
     */
    public static boolean addLimiterList(LimiterSceneInfo limiterSceneInfo) {
        limiterSceneInfo.setId(String.valueOf(ID.genLongId()));
        // 取系统当前时间
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        limiterSceneInfo.setCreated(dtf.format(LocalDateTime.now()));
        String[] fields = LimiterScene.getAllFields();
        try {
            DBRequest dbRequest = new DBRequest();
            Statement statement = MetadataFactory.getStatement();
            // The sixteen placeholders must equal getAllFields().length; adding a column means
            // extending both this list and the values below.
            String insertSql = "insert into " + LimiterScene.tableName + " (" + String.join(",", fields) + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            List<Serializable> insertList = new ArrayList<>(fields.length);
            // Values follow getAllFields order exactly; updated is normally still null here, so
            // new rows start with no update time.
            Collections.addAll(insertList, limiterSceneInfo.getId(), limiterSceneInfo.getSceneName(),
                    limiterSceneInfo.getSceneCode(), limiterSceneInfo.getSceneType(), limiterSceneInfo.getLimitType(),
                    limiterSceneInfo.getRange(), limiterSceneInfo.getTenantIsolation(), limiterSceneInfo.getConcurrency(),
                    limiterSceneInfo.getLockTimeout(), limiterSceneInfo.getTimeoutKillSql(), limiterSceneInfo.getSingleUserLimit1(),
                    limiterSceneInfo.getSlowTime(), limiterSceneInfo.getDuplicateWindowTime(), limiterSceneInfo.getLimitEnable(),
                    limiterSceneInfo.getCreated(), limiterSceneInfo.getUpdated());
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
            int updateStatus = statement.executeInsert(dbRequest);
            // True when the driver reports at least one inserted row.
            return updateStatus > 0;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, e);
        }
    }

    /**
     * Stamps updated with the current time and leaves id, sceneCode and created untouched in the
     * row. A scene's code, therefore, cannot be changed through this method.
     */
    public static boolean updateLimiterList(LimiterSceneInfo limiterSceneInfo) {
        // 取系统当前时间
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        limiterSceneInfo.setUpdated(dtf.format(LocalDateTime.now()));
        String[] updateFields = LimiterScene.getUpdateFields(LimiterScene.id, LimiterScene.sceneCode, LimiterScene.created);
        try {
            DBRequest dbRequest = new DBRequest();
            Statement statement = MetadataFactory.getStatement();
            // String.join places "=?," between the thirteen columns and the tail adds the last
            // "=?", giving "fscene_name=?,fscene_type=?,…,fupdated=? where fid = ?".
            String updateSql = "update " + LimiterScene.tableName + " set " + String.join("=?,", updateFields) + "=? where " + LimiterScene.id + " = ?";
            List<Serializable> updateList = new ArrayList<>(updateFields.length + 1);
            // Fourteen values: the thirteen set columns in getUpdateFields order, sceneName
            // through updated, followed by the id for the where clause. Adding a column without
            // changing this sequence would shift every later binding.
            Collections.addAll(updateList, limiterSceneInfo.getSceneName(),
                    limiterSceneInfo.getSceneType(), limiterSceneInfo.getLimitType(),
                    limiterSceneInfo.getRange(), limiterSceneInfo.getTenantIsolation(), limiterSceneInfo.getConcurrency(),
                    limiterSceneInfo.getLockTimeout(), limiterSceneInfo.getTimeoutKillSql(), limiterSceneInfo.getSingleUserLimit1(),
                    limiterSceneInfo.getSlowTime(), limiterSceneInfo.getDuplicateWindowTime(), limiterSceneInfo.getLimitEnable(),
                    limiterSceneInfo.getUpdated(), limiterSceneInfo.getId());
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
            int updateStatus = statement.executeUpdate(dbRequest);
            // False when no row has this id, for instance if another request has already deleted
            // it.
            return updateStatus > 0;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, e);
        }
    }

    /**
     * The id is bound as text, and false comes back when no row matched. Failures are wrapped in
     * the same KDException as the other methods.
     */
    public static boolean deleteLimiterList(String id) {
        try {
            DBRequest dbRequest = new DBRequest();
            Statement statement = MetadataFactory.getStatement();
            String deleteSql = "delete from " + LimiterScene.tableName + " where " + LimiterScene.id + " = ?";
            List<Serializable> deleteList = new ArrayList<>(1);
            Collections.addAll(deleteList, id);
            dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
            int updateStatus = statement.executeDelete(dbRequest);
            return updateStatus > 0;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, e);
        }
    }

}
