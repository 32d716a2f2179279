/*
 * Serves role administration requests, dispatching on the request type in the posted RoleRequest
 * after a per-request permission check. Without a configured database it answers at once with
 * isConfiged false. Type "5" returns the stored resource ids of one role. The other types run an
 * optional add, edit or delete through RoleDao and then return the full role list, plus the
 * permission tree for the view type. When the monitor.db.mcconf.switch property is true,
 * database-configuration entries are stripped from what is returned.
 */
package kd.bos.eye.api.permission;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.eye.api.permission.entity.RoleRequest;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.RequestTypeEnum;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * 角色操作类
 */
public class RoleHandler extends AbstractHttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        RoleDao roleDao = new RoleDao();
        Map<String, Object> map = new HashMap<>(4);

        // This check runs before the body is read, so the reply carries code 0 and no role data
        // whatever the request asked for.
        if (!DBHelper.dbIsConfigured()) {
            map.put("isConfiged", "false");
            response.setCode(0);
            response.setData(map);
            this.writeJson(JSONUtils.toString(response), exchange);
            return;
        }

        try {
            RoleRequest roleRequest = ExchangeVueUtils.parseJsonFromPost(exchange, RoleRequest.class);
            if(roleRequest == null) {
                return;
            }
            String requestType = roleRequest.getRequestType();

            // A denied check throws, and the catch below turns that into code -1 with the message
            // "No permission!".
            boolean isPass = EyeAuther.checkPermission(exchange, "role", requestType);
            if(!isPass){
                throw new KDException("No permission!");
            }
            // The property is read on every request, so a change to it applies to the next call.
            Boolean isConfFromMc = Boolean.parseBoolean(System.getProperty("monitor.db.mcconf.switch", "false"));

            if(RequestTypeEnum.ROLE_LIST_IS_DUPLICATE.getRequestType().equals(requestType)) {
                map.put("isDuplicateRole", roleDao.isDuplicateRole(roleRequest));
            }
            else if ("5".equals(requestType)) {
                Role role = roleDao.getRoleById(roleRequest.getId());
                JSONArray array = JSONArray.parseArray(role.getRoleResource());
                if (isConfFromMc) {
                    JSONArray hiddenArray = JSONArray.parseArray("[\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]");
                    // removeAll drops every element equal to one of the three ids. For a stored
                    // resource of ["config","config-dbConfig","config-dbConfig-edit"], the client
                    // gets ["config"] when the switch is on.
                    array.removeAll(hiddenArray);
                }
                map.put("defaultChecked", array);
            }
            else  {
                // This stays null unless the request is a view, so permissionData is null in add,
                // edit and delete replies.
                JSONArray permissionJSON = null;
                if(RequestTypeEnum.ROLE_LIST_ADD.getRequestType().equals(requestType)) {
                    roleDao.addRole(roleRequest);
                }
                if(RequestTypeEnum.ROLE_LIST_VIEW.getRequestType().equals(requestType)) {
                    permissionJSON = RoleDao.getPermissionConfigJSON();
                }

                if(RequestTypeEnum.ROLE_LIST_EDIT.getRequestType().equals(requestType)) {
                    roleDao.editRole(roleRequest);
                }

                if(RequestTypeEnum.ROLE_LIST_DELETE.getRequestType().equals(requestType)) {
                    boolean isDeleted = roleDao.deleteRole(roleRequest);
                    map.put("isDeleted", isDeleted);
                }
                if (isConfFromMc && permissionJSON != null) {
                    filerDbConfig(permissionJSON);
                }
                // The list is fetched after any add, edit or delete above, so it already reflects
                // that change.
                List<Role> roleList = roleDao.getRoleList();
                map.put("roleList", roleList);
                map.put("permissionData", permissionJSON);
                map.put("isConfiged", "true");
            }
            response.setCode(0);
            response.setData(map);
            // This runs after the response is filled. If logging throws, the catch overwrites the
            // code with -1 while the data stays set.
            addOpLog(exchange, requestType, roleRequest);
        }catch(Exception e) {
            response.setCode(-1);
            response.setMsg("role exception, message: " + e.getMessage());
        }
        this.writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Removes in place the first child with id "config-dbConfig" under the first top-level node
     * whose id is "config", then stops after that node whether or not the child was found. For
     * example, [{id:config, children:[{id:config-dbConfig},{id:config-x}]}] becomes [{id:config,
     * children:[{id:config-x}]}].
     */
    private void filerDbConfig(JSONArray permissionJSON) {
        Iterator iterator = permissionJSON.iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = (JSONObject) iterator.next();
            if ("config".equals(jsonObject.getString("id"))) {
                JSONArray child = jsonObject.getJSONArray("children");
                Iterator childIterator = child.iterator();
                while (childIterator.hasNext()) {
                    JSONObject dbObject = (JSONObject) childIterator.next();
                    if ("config-dbConfig".equals(dbObject.getString("id"))) {
                        childIterator.remove();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * 添加角色配置操作日志
     *
     * @param request
     * @param requestType
     * @param roleRequest
     */
    private void addOpLog(HttpExchange request, String requestType, RoleRequest roleRequest){
        // Request types are compared as literal codes. "0" logs an add, "2" an edit and "3" a
        // delete, each naming the role from the request, while "1" and every other code log
        // nothing.
        if("0".equals(requestType)) {
            OPLOGGER.opLog(request, OpType.ADD, LangRes.get("RoleHandler_1","角色配置"), LangRes.get("RoleHandler_2","新增{0}角色",roleRequest.getRoleName()));
        }
        if("1".equals(requestType)){
        }
        if("2".equals(requestType)){
            OPLOGGER.opLog(request, OpType.EDIT, LangRes.get("RoleHandler_1","角色配置"), LangRes.get("RoleHandler_4","修改{0}角色配置",roleRequest.getRoleName()));
        }
        if("3".equals(requestType)){
            OPLOGGER.opLog(request, OpType.DELETE, LangRes.get("RoleHandler_1","角色配置"), LangRes.get("RoleHandler_5","删除{0}角色配置",roleRequest.getRoleName()));
        }
    }

}
