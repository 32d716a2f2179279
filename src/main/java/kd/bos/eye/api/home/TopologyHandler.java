/*
 * Builds the service-topology JSON returned to the monitoring page for one HTTP request. If the
 * topology switch is off, it returns only the session user's first-login and password-expiry flags
 * with enable set to false. Otherwise it reads start, end and instance from the request and asks
 * the shared storage backend for topology rows. Each row becomes a root node and records which
 * children it calls. Children are merged by name and type into one shared child list through
 * getId, and each child's cost is filed under the root name plus a cleaned child name. After every
 * row is processed, formatChildren shortens child names for display.
 */
package kd.bos.eye.api.home;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.util.JSONUtils;

public class TopologyHandler extends AbstractHttpHandler {

    /**
     * Read once when the class loads and shared by every request; the system property picks the
     * backend, and elasticsearch is used when the property is not set.
     */
    private final static StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));
    private static final Storage storage = StorageFactory.getStorage(storageType);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        //需要将名字转换一下，需要将children提取出来，包括children里面的信息
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ApiResponse<Map<String, Object>> response = new ApiResponse<>();
        Map<String,Object> retMap = new HashMap<>(8);

        //调用拓扑开关判断是否需要查询拓扑
        String token = getToken(exchange);
        // The session's user info is read before the switch check because both response branches
        // copy its isFirstLogin and isExpired values.
        Map<String, String> userInfo = SessionStore.get().get(token);

        if (!GovernConfigs.getTopologyEnable()){
            //需要合并到用户信息里面去
            response.setCode(0);
            retMap.put("isFirstLogin",userInfo.get("isFirstLogin"));
            retMap.put("isExpirePassword",userInfo.get("isExpired"));
            retMap.put("enable","false");
            retMap.put("key","gov.topology.enable");
            response.setData(retMap);
            writeJson(JSONUtils.toString(response),exchange);
            return;
        }

        try {
            // start must use the yyyy-MM-dd HH:mm:ss pattern, end falls back to the current time
            // when it is absent, and instance is passed to the query and echoed back unchanged.
            Map<String, String> params = getParams(exchange,false);
            String start = params.get("start");
            String end = params.get("end");
            String instance = params.get("instance");
            List<Map<String,Object>> rootNode = new ArrayList<>(16);
            List<Map<String,Object>> childrenNode = new ArrayList<>(16);
            String ins;
            // One counter numbers both root and child nodes, so ids are unique across both lists;
            // two roots that each have one new child get ids 0 (root), 1 (child), 2 (root) and 3
            // (child).
            int id = 0;
            List<Map<String, Object>> list = storage.queryTopology(dateFormat.parse(start), end != null ? dateFormat.parse(end) : new Date(), instance);
            Map<String,Object> costMap = new HashMap<>(32);
            List<Map<String,Object>> serviceInstance = new ArrayList<>(16);
            for (Map<String, Object> objectMap : list) {
                objectMap.put("id",id++);
                rootNode.add(objectMap);
                List<Map<String,Object>> childrens = (List<Map<String, Object>>)objectMap.get("children");
                List<Object> ids = new ArrayList<>(32);
                ins = (String)objectMap.get("name");
                // Each root name also becomes a label/value option in serviceInstance, for example
                // as a selector entry.
                Map<String,Object> instanceMap = new HashMap<>(2);
                instanceMap.put("label",ins);
                instanceMap.put("value",ins);
                serviceInstance.add(instanceMap);
                for (Map<String,Object> children : childrens){
                    String cname = (String)children.get("name");
                    boolean needSplit = cname.contains("?");
                    String reName = cname;
                    if (needSplit) {
                        reName = cname.split("\\?")[0];
                    }
                    //如果不是cloud，则需要做字符串替换
                    if (!children.get("type").equals("cloud")){
                        reName = reName.replace(reName.substring(0,reName.indexOf(":")+1),"");
                        reName = reName.replace("/","");
                        reName = reName.replace("sentinel:","");
                        reName = reName.replace(";","");
                        reName = reName.replace(",","");
                    }
                    // The key joins the two names with no separator, so root "svcA" and child
                    // "hosta" give "svcAhosta"; a later child with the same key overwrites the
                    // cost.
                    costMap.put(ins + reName, children.get("cost"));
                    // Looks up an existing child node with the same name and type; if one is
                    // found, its id is reused and added to this root's list only once.
                    Object tempId = getId(childrenNode, children);
                    if (tempId != null) {
                        if (!ids.contains(tempId)) {
                            ids.add(tempId);
                        }
                    }else {
                        // A new child gets the next id from the shared counter and is added to
                        // childrenNode, so later roots can find it.
                        ids.add(id);
                        children.put("id", id++);
                        childrenNode.add(children);
                    }
                    //如果重新设置了name的值，则children里面的name值也需要设置
                    if (needSplit) {
                        // The name is written back without its query string only after the lookup,
                        // so getId compared the name as it came from storage.
                        children.put("name",cname.split("\\?")[0]);
                    }
                }
                objectMap.put("childrenIds", ids);
            }
            // Runs after all roots are linked, so name matching above used the unformatted names.
            formatChildren(childrenNode);
            retMap.put("rootNode", rootNode);
            retMap.put("childrenNode", childrenNode);
            retMap.put("nodeCost", costMap);
            retMap.put("serviceInstance",serviceInstance);
            retMap.put("instance",instance);
            retMap.put("isFirstLogin",userInfo.get("isFirstLogin"));
            retMap.put("isExpirePassword",userInfo.get("isExpired"));
            response.setCode(0);
            response.setData(retMap);

        } catch (ParseException e) {
            response.setCode(-1);
            response.setMsg("query topology error,error message:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Files each child's cost under name plus the raw child name and collects node ids into ids,
     * reusing the id of an existing node with the same name and type.
     */
    private void cost(Map<String,Object> costMap, List<Map<String,Object>> childrens,
                      String name, List<Map<String,Object>> childrenNode, List<Object> ids, int id){
        for (Map<String,Object> children : childrens){
            costMap.put(name + children.get("name"), children.get("cost"));
            Object tempId = getId(childrenNode, children);
            if (tempId != null) {
                if (!ids.contains(tempId)) {
                    ids.add(tempId);
                }
            }else {
                ids.add(id);
                children.put("id", id++);
                childrenNode.add(children);
            }
        }
    }

    /**
     * Linear scan that returns the id of the first node with equal name and type. Type MService
     * never matches, so each MService child gets its own node even when its name repeats.
     */
    private Object getId (List<Map<String,Object>> nodes,  Map<String,Object> node) {
        String tempName = (String) node.get("name");
        String tempType = (String) node.get("type");
        for (Map<String,Object> map : nodes) {
            String name = (String) map.get("name");
            String type = (String) map.get("type");
            if (name.equals(tempName) && tempType.equals(type)){
                if(!"MService".equals(type) ) {
                    return map.get("id");
                }
            }
        }
        return null;
    }

    private JSONObject onlyTest(){
        StringBuilder sb = new StringBuilder();
        try(InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("data.json");
            InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
            BufferedReader reader = new BufferedReader(inputStreamReader)){
            String line = null;
            while ((line = reader.readLine()) != null){
                sb.append(line);
            }
        }catch (Exception e){

        }
        JSONObject jsonObject = JSONObject.parseObject(sb.toString());
        return  jsonObject.getJSONObject("data");
    }

    /**
     * Cloud children keep their names; every other child is renamed, and label is derived from the
     * new name.
     */
    private void formatChildren(List<Map<String,Object>> childrenNode){
        for (Map<String,Object> children : childrenNode){
            if (!"cloud".equals(children.get("type"))){
                String newName = formatName((String) children.get("name"));
                children.put("name", newName);
                // The regex matches a backslash followed by n, so label drops those two-character
                // sequences, while the line breaks added by formatName remain.
                children.put("label", newName.replaceAll("\\\\n", ""));
            }
        }
    }

    private String formatName(String name){
        String nameWithHead;
        if(name.toLowerCase(Locale.ENGLISH).startsWith("redis")){
            // 如果为redis，做单独处理
            String temp = name.substring(name.split(":")[0].length() + 1);
            if (!Character.isDigit(temp.charAt(0))) {
                nameWithHead = temp.substring(temp.split(":")[0].length() + 1);
            }else {
                nameWithHead = temp;
            }
        }
        else {
            nameWithHead = name.substring(name.split(":")[0].length() + 1);
        }
        if(nameWithHead.contains("?")){
            nameWithHead = nameWithHead.split("\\?")[0];
        }
        // 这里做一下截取，只保留路径的最后一段
        if(nameWithHead.contains("/")){
            String[] arr = nameWithHead.split("/");
            nameWithHead = arr[arr.length - 1];
        }
        // Commas, pipes and semicolons each become a line break, so a multi-part name shows on
        // several lines.
        nameWithHead = nameWithHead.replaceAll("[,|;]","\n");
        return nameWithHead;
    }


}
