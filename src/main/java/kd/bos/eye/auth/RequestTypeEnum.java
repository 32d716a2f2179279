/*
 * Maps the request-type codes of role-list and user-list operations to the permission id each one
 * needs. Codes repeat across the two groups, for example "0" for both adds, and several operations
 * share the view permission. Neither value alone identifies a constant, and no lookup by value is
 * provided.
 */
package kd.bos.eye.auth;

public enum RequestTypeEnum {
    ROLE_LIST_ADD("0", "config-roleList-add"), // 新增
    ROLE_LIST_VIEW("1", "config-roleList"), // 查看
    ROLE_LIST_EDIT("2", "config-roleList-edit"), // 编辑
    ROLE_LIST_DELETE("3", "config-roleList-delete"), // 删除
    ROLE_LIST_IS_DUPLICATE("4", "config-roleList"), // 判断重复
    ROLE_LIST_DEFAULT_CHECKED("5", "config-roleList"), // 默认选择
    USER_LIST_ADD("0", "config-userList-add"), // 新增
    USER_LIST_VIEW("1", "config-userList"), // 查看
    USER_LIST_EDIT("2", "config-userList-edit"), // 编辑
    USER_LIST_DELETE("3", "config-userList-delete"), // 删除
    USER_LIST_IS_DUPLICATE("4", "config-userList"), // 判断重复
    USER_LIST_INFO("5", "config-userList"), // 获取指定信息
    USER_LIST_EDIT_PASSWORD("6", "config-userList"); // 修改密码

    private String requestType;
    private String permissionId;

    RequestTypeEnum(String requestType, String permissionId) {
        this.requestType = requestType;
        this.permissionId = permissionId;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getPermissionId() {
        return permissionId;
    }
}
