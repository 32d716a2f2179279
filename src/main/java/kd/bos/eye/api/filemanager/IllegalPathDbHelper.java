/*
 * Stores records of file-path accesses flagged as illegal in the T_MONITOR_ILLEGALFILEPATH table
 * and reads them back. Records can be looked up by id or by the path, tenant and account triple.
 * saveRecord acts as an upsert: it looks the record up by id, inserts all six columns when nothing
 * is found, and otherwise updates the five non-id columns with the id as the condition. The SQL
 * text comes from the builder helpers inherited from AlarmBaseDbHelper. Every query maps only its
 * first returned row through resultToRecordInfo.
 */
package kd.bos.eye.api.filemanager;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.eye.api.alarm.db.AlarmBaseDbHelper;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;

/**
 * 非法路径数据库层辅助类
 */
public class IllegalPathDbHelper extends AlarmBaseDbHelper {
    // 表名
    private static final String TABLE_NAME = "T_MONITOR_ILLEGALFILEPATH";

    // 表字段名
    private static final String ID_FIELD = "fid";
    private static final String PATH_FIELD = "fpath";
    private static final String TENANTID_FIELD = "ftenantid";
    private static final String ACCOUNT_FIELD = "faccountid";
    private static final String LASTACCESSTIME_FIELD = "flastaccesstime";
    private static final String MSG_FIELD = "fmsg";

    // 表字段名数组
    private static final String[] FIELD_ARR = {ID_FIELD, PATH_FIELD, TENANTID_FIELD,ACCOUNT_FIELD, LASTACCESSTIME_FIELD,MSG_FIELD};

    /**
     * 获取更新SQL所需参数
     * @param excludeFields 忽略字段
     * @return 更新SQL所需参数
     */
    private static String[] getUpdateFields(String... excludeFields) {
        // 忽略查询条件，保留要更新的字段
        List<String> updateFields = new ArrayList<String>(FIELD_ARR.length);
        // Walks FIELD_ARR in its declared order and drops any name listed in excludeFields, so the
        // order of the result matches the column order. For example, excluding ID_FIELD yields
        // path, tenant, account, last access time and msg. Names that are not in FIELD_ARR have no
        // effect, and an empty exclude list returns all six fields.
        for (String field : FIELD_ARR) {
            boolean isExField = false;
            for (String exField : excludeFields) {
                if (field.equals(exField)) {
                    isExField = true;
                    break;
                }
            }
            if (!isExField) {
                updateFields.add(field);
            }
        }
        return updateFields.toArray(new String[0]);
    }

    /**
     * 保存非法路径记录信息
     * @param recordInfo 非法路径记录信息
     * @throws IOException 数据库访问异常
     */
    public static void saveRecord(IllegalPathRecordInfo recordInfo) throws IOException {
        DBRequest dbRequest = new DBRequest();
        long id = recordInfo.getId();
        // The id lookup decides between insert and update, so saving an existing id costs one
        // extra query before the write.
        if (getRecordInfo(id) == null) {

            // 保存非法路径记录信息
            List<Object> insertList = new ArrayList<Object>(FIELD_ARR.length);
            // Values must follow FIELD_ARR order, because the insert SQL below lists its columns
            // and placeholders in that order.
            Collections.addAll(insertList, new Serializable[]{recordInfo.getId(), recordInfo.getPath(), recordInfo.getTenantId(),recordInfo.getAccountId(),recordInfo.getLastAccessTime(),recordInfo.getMsg()});
            // The placeholder count is FIELD_ARR.length, which is six, matching the six values
            // above.
            String insertSql = buildInsertSql(TABLE_NAME, FIELD_ARR.length);
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
            MetadataFactory.getStatement().executeInsert(dbRequest);
        } else {

            // 更新非法路径记录信息
            String updateSql = buildUpdateSql(TABLE_NAME, getUpdateFields(ID_FIELD), new String[]{ID_FIELD});
            List<Object> updateList = new ArrayList<Object>(FIELD_ARR.length);
            // The five SET values come first in getUpdateFields order, and the id comes last
            // because it fills the WHERE placeholder.
            Collections.addAll(updateList, new Serializable[]{recordInfo.getPath(), recordInfo.getTenantId(), recordInfo.getAccountId(),recordInfo.getLastAccessTime(),recordInfo.getMsg(),recordInfo.getId()});
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
            MetadataFactory.getStatement().executeUpdate(dbRequest);
        }
    }

    /**
     * 获取非法路径记录信息
     * @param path 非法路径
     * @param tenantId 租户id
     * @param accountId 账套id
     * @return 非法路径记录信息
     */
    public static IllegalPathRecordInfo getRecordInfo(String path, String tenantId,String accountId) throws IOException {
        List<Object> queryList = new ArrayList<Object>(1);
        // The parameter order must match the condition fields passed to buildQuerySql below: path,
        // then tenant, then account.
        Collections.addAll(queryList, path, tenantId,accountId);
        DBRequest dbRequest = new DBRequest();
        String querySql = buildQuerySql(TABLE_NAME, FIELD_ARR, new String[]{PATH_FIELD , TENANTID_FIELD,ACCOUNT_FIELD});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        // Only the first matching row is used, and null means that no row matched.
        if (!results.isEmpty()) {
            return resultToRecordInfo(results.get(0));
        }
        return null;
    }

    /**
     * 获取非法路径记录信息
     * @param id 非法路径id
     * @return 非法路径记录信息
     */
    public static IllegalPathRecordInfo getRecordInfo(long id) throws IOException {
        List<Object> queryList = new ArrayList<Object>(1);
        Collections.addAll(queryList, id);
        DBRequest dbRequest = new DBRequest();
        String querySql = buildQuerySql(TABLE_NAME, FIELD_ARR, new String[]{ID_FIELD});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        // Returns null when no row has this id, and saveRecord relies on that to choose an insert.
        if (!results.isEmpty()) {
            return resultToRecordInfo(results.get(0));
        }
        return null;
    }

    /**
     * 结果集转换为非法路径记录信息
     * @param result 结果集
     * @return 非法路径记录信息
     * @throws IOException 转换异常
     */
    private static IllegalPathRecordInfo resultToRecordInfo(Result result) throws IOException {
        IllegalPathRecordInfo recordInfo = new IllegalPathRecordInfo();
        // The id is read as a string and parsed, so a null or non-numeric value throws
        // NumberFormatException instead of IOException.
        recordInfo.setId(Long.parseLong(result.getString(ID_FIELD)));
        recordInfo.setPath(result.getString(PATH_FIELD));
        recordInfo.setTenantId(result.getString(TENANTID_FIELD));
        recordInfo.setAccountId(result.getString(ACCOUNT_FIELD));
        recordInfo.setMsg(result.getString(MSG_FIELD));
        // The stored time text is converted back to a LocalDateTime by the inherited
        // parseStrToLDT.
        recordInfo.setLastAccessTime(parseStrToLDT(result.getString(LASTACCESSTIME_FIELD)));
        return recordInfo;
    }
}
