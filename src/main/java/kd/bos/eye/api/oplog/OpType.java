/*
 * Lists the kinds of admin action recorded in operation logs, each with English fallback text.
 */
package kd.bos.eye.api.oplog;

import kd.bos.mservice.monitor.lang.LangRes;

/**
 * 操作类型-枚举类
 *
 */

public enum OpType {
    /**
     * 打开页面
     */
    OPEN("Open page"),
    /**
     * 新增数据
     */
    ADD("New data"),
    /**
     * 修改数据
     */
    EDIT("Modify data"),
    /**
     * 删除数据
     */
    DELETE("Delete data"),
    /**
     * 执行操作
     */
    EXECUTE("Action");
    private final String typeDescription;

    OpType(String typeDescription) {
        this.typeDescription = typeDescription;
    }

    public String getTypeDescription() {
        // Looks up the key "OpType_" plus the constant name, such as "OpType_DELETE", passing the
        // English text along; the result is what OpLoggerImpl stores as the operation type.
        String prefix = "OpType_";
        return LangRes.get(prefix + this.name(), typeDescription);
    }
}
