/*
 * Adds a request type to Role so one posted body carries both the role data and the requested
 * action.
 */
package kd.bos.eye.api.permission.entity;

/**
 * 角色请求：requestType 见 RequestTypeEnum
 */
public class RoleRequest extends Role {

    private String requestType;

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
