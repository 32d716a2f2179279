/*
 * Handles the alarm-policy endpoints. It takes the action name from the path text after
 * "/config/", runs that action and always answers with an ApiResponse JSON whose code is 0 on
 * success and -1 otherwise. Listing and deleting go through AlarmConfigDbHelper. Saving validates
 * the JSON body, normalises SMS and email action configs and writes the policy. After a successful
 * save or delete, it fetches the changed alarm-list value, stores it under the HA config key
 * "ha.monitor.config.alarmList" and writes an operation log. The dictionary action builds metric,
 * tag, unit, comparison and level options from a bundled JSON resource and two enums.
 */
package kd.bos.eye.api.alarm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.alarm.config.AlarmConfigUtils;
import kd.bos.eye.api.alarm.config.AlarmExtInfo;
import kd.bos.eye.api.alarm.config.AlarmInfo;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.action.SupportAction;
import kd.bos.eye.api.alarm.config.metric.AlarmLevel;
import kd.bos.eye.api.alarm.config.metric.CompareOperater;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;
import kd.bos.eye.api.alarm.db.AlarmConfigDbHelper;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangResourceStreamFactory;
import kd.bos.util.JSONUtils;

/**
 * @Description 告警策略处理器
 */
public class AlarmConfigHandler extends AbstractHttpHandler {

    /**
     * Only this exact lower-case text turns actionEnabled or isAndMetric into true; for example,
     * "True" yields false.
     */
    public static final String TRUE_STR = "true";
    public static final String FALSE_STR = "false";
    /**
     * Key under which the session map stores the user name, read when recording who updated a
     * policy.
     */
    public static final String USER_STR = "user";

    /**
     * Marker in the request path; the text after it is the action name, so "/alarm/config/list"
     * gives "list".
     */
    private static final String PLACEHOLDER = "/config/";
    private static final Log LOGGER = LogFactory.getLog(AlarmConfigHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    /**
     * Prefix for message keys, giving for example "AlarmConfigHandler_3" or
     * "AlarmConfigHandler_10".
     */
    private final String CLASS_SIMPLENAME = this.getClass().getSimpleName();

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<Object>();
        // Starts as failure. Each branch sets 0 only after its work completes, so an early return
        // or an exception leaves -1.
        response.setCode(-1);
        // data
        Map<String, Object> map = new HashMap<>(4);
        response.setData(map);

        URI uri = exchange.getRequestURI();
        String reqPath = uri.getPath();
        int pos = reqPath.indexOf(PLACEHOLDER);
        String endPoint = reqPath.substring(pos + PLACEHOLDER.length());
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
        try {
            // The three HA and interval actions match case-insensitively, while all later actions
            // require exact case.
            if ("enableHaWatch".equalsIgnoreCase(endPoint)) {
                AlarmConfigManager.enableHaWatch();
                response.setCode(0);
            } else if ("disEnableHaWatch".equalsIgnoreCase(endPoint)) {
                AlarmConfigManager.disEnableHaWatch();
                response.setCode(0);
            } else if ("updateInterval".equalsIgnoreCase(endPoint)) {
                String intervalStr = params.get("interval");
                AlarmConfigManager.updateInterval(intervalStr);
                response.setCode(0);
            } else if ("saveAlarm".equals(endPoint)) {
                // saveAlarm sets the code itself, because its validation failures return with a
                // message instead of throwing.
                saveAlarm(exchange, response);
            } else if (("delAlarm").equals(endPoint)) {
                // The code becomes 0 even when no row was deleted, since delAlarm reports nothing
                // back.
                delAlarm(exchange, params);
                response.setCode(0);
            } else if ("list".equals(endPoint)) {
                findAlarmConfigPage(exchange, map);
                response.setCode(0);
            } else if ("getDictionary".equals(endPoint)) {
                getMetricsDictionary(map);
                response.setCode(0);
            } else if ("alarmEnable".equals(endPoint)) {
                boolean enable = AlarmConfigUtils.isEnable();
                map.put("enable", String.valueOf(enable));
                response.setCode(0);
            } else {
                throw new KDException(BosErrorCode.bOS, "unsupported actionType:" + endPoint);
            }
        } catch (Throwable t) {
            LOGGER.error("alarmConfigException:{}", t.getMessage());
            response.setCode(-1);
            response.setMsg("alarmConfigException:" + t.getMessage());
        }

        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    private void findAlarmConfigPage(HttpExchange exchange, Map<String, Object> map) throws IOException {
        Map<String, Object> paramMap = getBodyToMap(exchange);
        // fastjson parses small JSON integers as Integer, so page and size must be sent as
        // numbers. A string such as "1" throws ClassCastException here.
        int page = (int) paramMap.get("page");
        int size = (int) paramMap.get("size");
        String alarmConfigName = (String) paramMap.get("alarmConfigName");
        String updateTime = (String) paramMap.get("updateTime");
        List<Map<String, String>> configMapList = AlarmConfigDbHelper.findConfigPage(alarmConfigName, updateTime, page, size);
        map.put("configList", configMapList);
        // 还需要总数
        int recordTotal = AlarmConfigDbHelper.getConfigTotal(alarmConfigName, updateTime);
        map.put("total", recordTotal);
    }

    private void getMetricsDictionary(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        // Lines are joined without separators, which does not change the JSON. If reading fails,
        // the error is only logged and parsing continues with whatever text was collected.
        try (InputStream resourceAsStream = LangResourceStreamFactory.getResourceStream(AlarmConfigHandler.class.getClassLoader(), "alarm/MetricsDictionary.json");
             InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader);
        ) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            LOGGER.error("can not read alarm/MetricsDictionary.json!", e);
        }
        String jsonString = sb.toString();
        JSONObject allJSONObject = JSON.parseObject(jsonString);
        // 提供所有的 tag unit statics
        map.put("tags", allJSONObject.getString("tags"));
        map.put("units", allJSONObject.getString("units"));
        map.put("statistics", allJSONObject.getString("statistics"));
        Map<String, String> tagsMap = arrayToMap(allJSONObject.getJSONArray("tags"));
        Map<String, String> unitsMap = arrayToMap(allJSONObject.getJSONArray("units"));
        // 拼装metric的单位和tag
        JSONArray metricsJSONArray = allJSONObject.getJSONArray("metrics");
        // 提取出所有的tag信息
        JSONArray metricTagJSONArray = new JSONArray(metricsJSONArray.size());
        Set<String> metricTagCodeSet = new HashSet<>(metricsJSONArray.size());
        for (int i = 0; i < metricsJSONArray.size(); i++) {
            JSONObject tempMetricJSONObj = metricsJSONArray.getJSONObject(i);
            // Each metric gains display names looked up by its tag and unit codes; a code absent
            // from the dictionary gives null.
            tempMetricJSONObj.put("tagName", tagsMap.get(tempMetricJSONObj.get("tagCode")));
            tempMetricJSONObj.put("unitName", unitsMap.get(tempMetricJSONObj.get("unitCode")));
            // 排重
            if (metricTagCodeSet.add(tempMetricJSONObj.getString("tagCode"))) {
                JSONObject newTagJSONObj = new JSONObject();
                newTagJSONObj.put("code", tempMetricJSONObj.get("tagCode"));
                newTagJSONObj.put("name", tagsMap.get(tempMetricJSONObj.get("tagCode")));
                metricTagJSONArray.add(newTagJSONObj);
            }
        }
        map.put("metrics", JSON.toJSONString(metricsJSONArray));
        map.put("tags", JSON.toJSONString(metricTagJSONArray));
        // Comparison operators and alarm levels are exported as code/desc pairs in the order
        // getAllEnums returns them.
        CompareOperater[] allCompareOperaterEnums = CompareOperater.getAllEnums();
        JSONArray compareOperaterArray = new JSONArray(allCompareOperaterEnums.length);
        for (CompareOperater tempEnum : allCompareOperaterEnums) {
            JSONObject tempJSONObj = new JSONObject();
            tempJSONObj.put("code", tempEnum.getCode());
            tempJSONObj.put("desc", tempEnum.getDesc());
            compareOperaterArray.add(tempJSONObj);
        }
        map.put("compareOperaters", JSON.toJSONString(compareOperaterArray));
        AlarmLevel[] allAlarmLevelEnums = AlarmLevel.getAllEnums();
        JSONArray alarmLevelArray = new JSONArray(allAlarmLevelEnums.length);
        for (int i = 0; i < allAlarmLevelEnums.length; i++) {
            AlarmLevel tempEnum = allAlarmLevelEnums[i];
            JSONObject tempJSONObj = new JSONObject();
            tempJSONObj.put("code", tempEnum.getCode());
            tempJSONObj.put("desc", tempEnum.getDesc());
            alarmLevelArray.add(tempJSONObj);
        }
        map.put("levels", JSON.toJSONString(alarmLevelArray));
    }

    private Map<String, String> arrayToMap(JSONArray jsonArray) {
        Map<String, String> resultMap = new HashMap<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject tempMetricJSONObj = jsonArray.getJSONObject(i);
            // If a code appears twice, the later name replaces the earlier one.
            resultMap.put(tempMetricJSONObj.getString("code"), tempMetricJSONObj.getString("name"));
        }
        return resultMap;
    }

    private Map<String, Object> getBodyToMap(HttpExchange exchange) throws IOException {
        InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
        String query = CharStreams.toString(isr);
        // A blank or whitespace-only body becomes null before parsing.
        String trimmed = StringUtils.trimToNull(query);
        return JSON.parseObject(trimmed, Map.class);
    }

    private void delAlarm(HttpExchange exchange, Map<String, String> params) throws IOException {

        String idStr = params.get("id");
        // The id comes from the query string, not the body. An empty id throws, and handle0 turns
        // that into code -1.
        if (kd.bos.util.StringUtils.isEmpty(idStr)) {
            throw new KDException(BosErrorCode.bOS, "the param id can not be null!");
        }

        long id = Long.parseLong(idStr.trim());
        // The HA list and the operation log are updated only when the delete reports success.
        if (AlarmConfigDbHelper.delAlarmById(id)) {
            String listValue = AlarmConfigUtils.getChangedValue("ha.monitor.config.alarmList");
            // 1.保存到ha
            AlarmConfigManager.getEyeConfigService().saveConfig("ha.monitor.config.alarmList", listValue);
            OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("AlarmConfigHandler_5", "告警策略"), LangRes.get("AlarmConfigHandler_7", "删除告警策略数据,主键id:") + id);
        }
    }

    /**
     * 新增或者编辑 alarm info
     *
     * @param exchange
     * @param response
     * @throws IOException
     */
    private void saveAlarm(HttpExchange exchange, ApiResponse<Object> response) throws IOException {
        InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
        String query = CharStreams.toString(isr);
        String paramStr = StringUtils.trimToNull(query);

        Map<String, Object> paramMap = (Map<String, Object>) JSONUtils.cast(paramStr, Map.class, true);
        AlarmInfo alarmInfo = new AlarmInfo();
        // String.valueOf avoids a null pointer when turning the field into text, and trim strips
        // surrounding spaces before the emptiness check.
        String name = String.valueOf(paramMap.get("name")).trim();
        checkParamNull("name", name);
        alarmInfo.setName(name);

        boolean isAdd = true;
        // A non-empty id means edit and must match a stored policy, or a KDException is thrown.
        // Without an id the request is an add: a new id is generated and the name must not already
        // exist.
        String idStr = (String) paramMap.get("id");
        if (kd.bos.util.StringUtils.isNotEmpty(idStr)) {
            long id = Long.parseLong(idStr.trim());
            // update by id
            AlarmInfo alarmInfoFromDb = AlarmConfigDbHelper.getAlarmInfoById(id);
            if (alarmInfoFromDb != null) {
                alarmInfo.setId(id);
                isAdd = false;
            } else {
                throw new KDException(BosErrorCode.bOS, "update alarm error: the alarm is not exist where id = " + id);
            }
        } else {
            // new add
            alarmInfo.setId(ID.genLongId());

            AlarmInfo alarmInfoFromDb = AlarmConfigDbHelper.getAlarmInfoByName(name);
            if (alarmInfoFromDb != null) {
                // A duplicate name is reported as a message with code left at -1, rather than as
                // an exception.
                response.setMsg(LangRes.get(CLASS_SIMPLENAME + "_3", "Name already exists"));
                return;
            }
        }

        // String.valueOf lets a JSON boolean or a string be compared as text, so both true and
        // "true" enable the flag.
        String actionEnable = String.valueOf(paramMap.get("actionEnabled")).trim();
        String isAndMetric = String.valueOf(paramMap.get("isAndMetric")).trim();
        String metrics = JSONUtils.toString(paramMap.get("metrics")).trim();
        checkParamNull("actionEnabled", actionEnable);
        checkParamNull("isAndMetric", isAndMetric);
        checkParamNull("metrics", metrics);
        alarmInfo.setActionEnabled(TRUE_STR.equals(actionEnable));
        alarmInfo.setAndMetric(TRUE_STR.equals(isAndMetric));
        // The metrics value is re-serialised to JSON and then converted into a list of MetricInfo
        // objects.
        List<MetricInfo> metricInfoList = JSONUtils.cast(metrics, true, List.class, MetricInfo.class);
        alarmInfo.addMetricInfoList(metricInfoList);
        if (paramMap.get("actions") != null) {
            String actions = JSONUtils.toString(paramMap.get("actions")).trim();
            List<ActionInfo> actionInfoList = JSONUtils.cast(actions, true, List.class, ActionInfo.class);
            for (ActionInfo actionInfo : actionInfoList) {
                String actionType = actionInfo.getActionType();
                // Each action's config is itself a JSON text that is parsed here and rebuilt
                // below.
                JSONObject tempConfigJSONObj = JSON.parseObject(actionInfo.getConfig());
                JSONObject resultJSONObj = new JSONObject();
                if (actionType.equals(SupportAction.SMS.getType())) {
                    // 配置信息 {"phone": 多个号码以;分隔}
                    String phones = tempConfigJSONObj.getString("phone");
                    // The pattern admits only digits and semicolons. Each non-empty piece must
                    // then pass isPhoneNumberValid. For "1;;2;", splitting gives "1", "" and "2";
                    // the empty piece is dropped and the valid numbers are rejoined as "1;2".
                    String regex = "^[0-9;]*$";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(phones);
                    if (!matcher.matches()) {
                        response.setMsg(LangRes.get(CLASS_SIMPLENAME + "_10", "Invalid Phone Number Format, Please Check (Multiple Numbers Should be Separated by \";\")"));
                        return;
                    }
                    String[] phoneArray = phones.split(";");
                    List<String> phoneList = new ArrayList<>();
                    for (String tempPhone : phoneArray) {
                        if (kd.bos.util.StringUtils.isNotEmpty(tempPhone)) {
                            boolean isPhone = kd.bos.dataentity.utils.StringUtils.isPhoneNumberValid(tempPhone);
                            if (!isPhone) {
                                response.setMsg(LangRes.get(CLASS_SIMPLENAME + "_10", "Invalid Phone Number Format, Please Check (Multiple Numbers Should be Separated by \";\")"));
                                return;
                            }
                            phoneList.add(tempPhone);
                        }
                    }
                    resultJSONObj.put("phone", phoneList.stream().collect(Collectors.joining(";")));
                    // The config is replaced by a new object holding only the normalised phone
                    // list, so any other keys in the submitted config are discarded.
                    actionInfo.setConfig(JSON.toJSONString(resultJSONObj));
                } else if (actionType.equals(SupportAction.EMAIL.getType())) {
                    // 配置信息 {"mail": 多个邮箱以,分隔}
                    String mails = tempConfigJSONObj.getString("mail");
                    // Addresses are split on commas, empty pieces are skipped, and each remaining
                    // one must pass isEmail before the list is rejoined with commas.
                    String[] emailArray = mails.split(",");
                    List<String> emailList = new ArrayList<>();
                    for (String tempEmail : emailArray) {
                        if (kd.bos.util.StringUtils.isNotEmpty(tempEmail)) {
                            boolean isEmail = kd.bos.dataentity.utils.StringUtils.isEmail(tempEmail);
                            if (!isEmail) {
                                response.setMsg(LangRes.get(CLASS_SIMPLENAME + "_1", "Email format is incorrect, please check"));
                                return;
                            }
                            emailList.add(tempEmail);
                        }
                    }
                    resultJSONObj.put("mail", emailList.stream().collect(Collectors.joining(",")));
                    // As with SMS, the stored email config keeps only the normalised mail field.
                    actionInfo.setConfig(JSON.toJSONString(resultJSONObj));
                }

            }
            // Actions of any other type are kept with their config exactly as submitted.
            alarmInfo.addActionInfoList(actionInfoList);
        }

        // The extension info is optional and is set only when the body contains extjson.
        if (paramMap.get("extjson") != null) {
            String extJson = JSONUtils.toString(paramMap.get("extjson")).trim();
            AlarmExtInfo extInfo = JSONUtils.cast(extJson, true, AlarmExtInfo.class);
            alarmInfo.setAlarmExtInfo(extInfo);
        }

        Object des = paramMap.get("des");
        // An empty description is stored as a single space instead.
        if (des != null && kd.bos.util.StringUtils.isNotEmpty((String) des)) {
            alarmInfo.setDes(String.valueOf(des));
        } else {
            alarmInfo.setDes(" ");
        }
        // The updater is the user of the session bound to this request's token.
        Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(exchange));
        alarmInfo.setUpdateUser(userInfo.get(USER_STR));
        alarmInfo.setUpdateTime(LocalDateTime.now());
        // If the database save returns false, the method returns with code still -1 and skips the
        // HA update and the log.
        if (AlarmConfigDbHelper.saveAlarm(alarmInfo)) {
            // 如果保存成功,就再更新到 ha 中
            String listValue = AlarmConfigUtils.getChangedValue("ha.monitor.config.alarmList");
            // 1.保存到ha
            AlarmConfigManager.getEyeConfigService().saveConfig("ha.monitor.config.alarmList", listValue);
        } else {
            return;
        }
        // The code becomes 0 only after both the database save and the HA push have run.
        response.setCode(0);

        // The log entry is an ADD or an EDIT depending on whether the request carried an id.
        if (isAdd) {
            OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("AlarmConfigHandler_5", "告警策略"), LangRes.get("AlarmConfigHandler_8", "新增告警策略,名称:") + name);
        } else {
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("AlarmConfigHandler_5", "告警策略"), LangRes.get("AlarmConfigHandler_9", "修改告警策略,名称:") + name);
        }
    }

    /**
     * 存在空值,抛异常并给消息提示
     * @param paramName
     * @param value
     */
    private void checkParamNull(String paramName, String value) {
        // An empty value throws KDException, which handle0 turns into code -1 carrying this
        // message.
        if (kd.bos.util.StringUtils.isEmpty(value)) {
            throw new KDException(BosErrorCode.bOS, "the param of" + paramName + "can not be null!");
        }
    }
}
