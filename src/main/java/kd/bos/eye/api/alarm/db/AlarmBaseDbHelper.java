/*
 * Static builders for parameterized SQL text shared by the alarm database helpers. Each builder
 * emits one ? per value, and the caller must supply the values in the same order as the field
 * arrays it passed in. Table and field names are concatenated into the text directly, while filter
 * values go through placeholders. The class also decides whether LIKE needs an escape clause on
 * the configured database, and it parses stored date-time text.
 */
package kd.bos.eye.api.alarm.db;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

import kd.bos.db.DBType;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.util.StringUtils;

/**
 * 监控库表的SQL拼装辅助类
 */
public class AlarmBaseDbHelper {

    /**
     * Both the space and the 'T' between date and time are optional, and an optional fraction of 0
     * to 9 digits may follow after a decimal point. Space-separated and ISO-style values, with or
     * without fractional seconds, therefore all parse.
     */
    private static final DateTimeFormatter LDT_FORMATTER = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd[ ]['T']HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .toFormatter();

    /**
     * Builds a positional insert with no column list, so the values must follow the table's column
     * order. For example, fieldCount 3 gives "insert into T values(?,?,?)".
     */
    protected static String buildInsertSql(String tableName, int fieldCount) {
        StringBuilder sb = new StringBuilder("insert into ").append(tableName).append(" values(");
        for (int i = 0; i < fieldCount; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    /**
     * The update values must come first in the parameter list, followed by the filter values. For
     * example, {a,b} with {id} gives "update T set a=?,b=? where id=?".
     */
    protected static String buildUpdateSql(String tableName, String[] updateFields, String[] filterFields) {
        StringBuilder sb = new StringBuilder("update ").append(tableName).append(" set ");
        for (int i = 0; i < updateFields.length; i++) {
            sb.append(i == 0 ? "" : ",").append(updateFields[i]).append("=?");
        }
        return appendWhere(sb, filterFields).toString();
    }

    protected static String buildQuerySql(String tableName, String[] fields, String[] filterFields) {
        StringBuilder sb = new StringBuilder("select ").append(String.join(",", fields)).append(" from ").append(tableName);
        return appendWhere(sb, filterFields).toString();
    }

    protected static String buildTotalSql(String tableName, String[] filterFields) {
        StringBuilder sb = new StringBuilder("select count(*) as total from ").append(tableName);
        return appendWhere(sb, filterFields).toString();
    }

    /**
     * 分页查询(KSQL: select top size,offset), page 从1开始
     */
    protected static String buildTopQuerySql(String tableName, String[] fields, String[] filterFields, int page, int size) {
        // A page below 1 is treated as page 1. For example, page 3 with size 20 gives offset 40
        // and "select top 20,40 ...".
        int offset = Math.max(page - 1, 0) * size;
        StringBuilder sb = new StringBuilder("select top ").append(size).append(",").append(offset).append(" ")
                .append(String.join(",", fields)).append(" from ").append(tableName);
        return appendWhere(sb, filterFields).toString();
    }

    /**
     * A null or empty filter array adds nothing. Otherwise each filter field becomes an equality
     * condition, and the conditions are joined with and.
     */
    private static StringBuilder appendWhere(StringBuilder sb, String[] filterFields) {
        if (filterFields != null && filterFields.length > 0) {
            sb.append(" where ");
            for (int i = 0; i < filterFields.length; i++) {
                sb.append(i == 0 ? "" : " and ").append(filterFields[i]).append("=?");
            }
        }
        return sb;
    }

    /**
     * oracle,达梦需要转义的数据库,否则sql脚本会无法识别百分号
     */
    protected static boolean needContainEscape() {
        DBConfig dbConfig;
        try {
            dbConfig = DBHelper.getDbConfig();
        } catch (Exception e) {
            return false;
        }
        Integer dbType = dbConfig.getDbType();
        // Only the DM and Oracle type values return true, compared by their int value.
        return dbType.intValue() == DBType.DM.getValue() || dbType.intValue() == DBType.Oracle.getValue();
    }

    protected static LocalDateTime parseStrToLDT(String dateTime) {
        // A null or empty string yields null instead of a parse error. Any other text is trimmed
        // and must match LDT_FORMATTER, or LocalDateTime.parse throws DateTimeParseException.
        if (StringUtils.isEmpty(dateTime)) {
            return null;
        }
        return LocalDateTime.parse(dateTime.trim(), LDT_FORMATTER);
    }
}
