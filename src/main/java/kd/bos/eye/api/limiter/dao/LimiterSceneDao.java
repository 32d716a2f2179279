package kd.bos.eye.api.limiter.dao;

public class LimiterSceneDao {

    protected static String buildQuerySql(String tableName, String[] queryFields, String[] filterFields) {
        StringBuilder querySql = new StringBuilder();
        querySql.append("select ");
        querySql.append(String.join(",", queryFields));
        querySql.append(" from ").append(tableName);
        if (filterFields != null && filterFields.length > 0) {
            querySql.append(" where ");
            for (int i = 0; i < filterFields.length; i++) {
                querySql.append(filterFields[i]).append(" = ?");
                if (i != filterFields.length - 1) {
                    querySql.append(" and ");
                }
            }
        }
        return querySql.toString();
    }
}
