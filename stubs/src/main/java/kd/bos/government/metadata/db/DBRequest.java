// Stand-in for the platform's kd.bos.government.metadata.db.DBRequest: SQL with its parameters for a query, insert, update or delete.
package kd.bos.government.metadata.db;

import java.util.List;

import kd.bos.government.metadata.Request;

public class DBRequest implements Request {

    private QueryRequest queryRequest;
    private InsertRequest insertRequest;
    private UpdateRequest updateRequest;
    private DeleteRequest deleteRequest;

    public QueryRequest getQueryRequest() {
        return queryRequest;
    }

    public void setQueryRequest(QueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    public InsertRequest getInsertRequest() {
        return insertRequest;
    }

    public void setInsertRequest(InsertRequest insertRequest) {
        this.insertRequest = insertRequest;
    }

    public UpdateRequest getUpdateRequest() {
        return updateRequest;
    }

    public void setUpdateRequest(UpdateRequest updateRequest) {
        this.updateRequest = updateRequest;
    }

    public DeleteRequest getDeleteRequest() {
        return deleteRequest;
    }

    public void setDeleteRequest(DeleteRequest deleteRequest) {
        this.deleteRequest = deleteRequest;
    }

    public static class SqlRequest {
        private final String sql;
        private final List<?> params;

        public SqlRequest(String sql, List<?> params) {
            this.sql = sql;
            this.params = params;
        }

        public String getSql() {
            return sql;
        }

        public List<?> getParams() {
            return params;
        }
    }

    public static class QueryRequest extends SqlRequest {
        public QueryRequest(String sql, List<?> params) {
            super(sql, params);
        }
    }

    public static class InsertRequest extends SqlRequest {
        public InsertRequest(String sql, List<?> params) {
            super(sql, params);
        }
    }

    public static class UpdateRequest extends SqlRequest {
        public UpdateRequest(String sql, List<?> params) {
            super(sql, params);
        }
    }

    public static class DeleteRequest extends SqlRequest {
        public DeleteRequest(String sql, List<?> params) {
            super(sql, params);
        }
    }
}
