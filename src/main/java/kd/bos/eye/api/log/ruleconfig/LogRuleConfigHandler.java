/*
 * Serves the log rule configuration HTTP endpoint, where one POST body can change a rule and also
 * asks for a page of the rule list. A non-zero request type first fills in defaults, rejects
 * duplicate rule names, records the session user, writes through LogRuleConfigDbHelper and logs
 * the operation. The list query then runs in every case. The reply also carries the app names of
 * the known nodes, the tenant ids of the current environment and each tenant's account ids. Any
 * exception becomes an error code, with the trace id in the message.
 */
package kd.bos.eye.api.log.ruleconfig;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @Description: 日志规则请求处理器
 */
public class LogRuleConfigHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(LogRuleConfigHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange httpExchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            LogRuleParamVo logRuleParamVo = ExchangeVueUtils.parseJsonFromPost(httpExchange, LogRuleParamVo.class);
            // Request type 0 is a plain query; 1, 2 and 3 add, edit and delete before the list is
            // read.
            if (logRuleParamVo.getRequestType() != 0) {
                // 如果未传入ID，则生成一个ID
                if(StringUtils.isEmpty(logRuleParamVo.getId())) {
                    logRuleParamVo.setId(String.valueOf(ID.genLongId()));
                }
                // 如果没有传递启用状态，则默认为启用。后续根据有效期设置执行状态
                if (StringUtils.isEmpty(logRuleParamVo.getEnableStatus())) {
                    logRuleParamVo.setEnableStatus("enable");
                }
                //若为增加或更新操作需要判断是否已经存在了同名数据
                if(1 == logRuleParamVo.getRequestType()) {
                    // The name check passes the new name as a search key. It therefore matches any
                    // rule in this cluster whose name contains it, across all statuses and
                    // creation times: "log" is rejected if "errorlog" already exists.
                    List<LogRuleVo> logRuleVos = LogRuleConfigDbHelper.getLogRuleVoByMultiParam(logRuleParamVo.getRuleName(), null, null);
                    //若保存在数据库中已有同名数据 则抛出异常
                    if(logRuleVos != null && logRuleVos.size() > 0 ){
                        throw new KDException(LangRes.get("LogRuleConfigHandler_1","RuleName: {0} already exists",logRuleParamVo.getRuleName()));
                    }
                }else if(2 == logRuleParamVo.getRequestType()){
                    // Several similar names are rejected outright. A single match is allowed only
                    // when it is the rule being edited, so saving a rule without renaming it
                    // passes.
                    List<LogRuleParamVo> logRuleParamVos = LogRuleConfigDbHelper.getLogRuleParamVoByMultiParam(logRuleParamVo.getRuleName(), null, null,null,null,0,0);
                    //若保存在数据库中已有同名数据 ，并且规则id和当前请求修改的id不同，则抛出异常
                    if(logRuleParamVos != null && logRuleParamVos.size() > 0) {
                        if(logRuleParamVos.size() > 1) {
                            throw new KDException(LangRes.get("LogRuleConfigHandler_1","RuleName: {0} already exists",logRuleParamVo.getRuleName()));
                        }
                        else {
                            if (!logRuleParamVos.get(0).getId().equals(logRuleParamVo.getId())) {
                                throw new KDException(LangRes.get("LogRuleConfigHandler_1","RuleName: {0} already exists",logRuleParamVo.getRuleName()));
                            }
                        }
                    }
                }
                // 设置更新用户名
                Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(httpExchange));
                // The user name comes from the session stored under the request's token.
                logRuleParamVo.setUpdateUser( userInfo.get("user"));

                // Exceptions from the write, such as an effective date that cannot be parsed, go
                // to the catch below, and then no list is returned.
                boolean result = LogRuleConfigDbHelper.updateLogRule(logRuleParamVo);
                if(result) {
                    // 修改动态规则对应的配置值
                    EyeConfigService configService = LoggerRuleMgrService.getEyeConfigService();
                    if (null != configService) {
                        // The current time in milliseconds is saved under the "updateTime" key
                        // only when a row was affected and a config service exists.
                        configService.saveConfig("updateTime", Long.toString(System.currentTimeMillis()));
                    }
                }
                //重置状态为空，后续查询不按状态过滤
                logRuleParamVo.setEnableStatus("");
                logRuleParamVo.setExecuteStatus("");
                // The operation is logged after any write that did not throw, whether or not a row
                // was affected.
                addOpLog(httpExchange, logRuleParamVo.getRequestType());
            }
            int page = logRuleParamVo.getPage();
            // Size falls back to 50. Page is passed through as given, and a page of 0 or less
            // makes the helper skip paging.
            int size = logRuleParamVo.getSize() > 0 ? logRuleParamVo.getSize() : 50;
            String enableStatus = logRuleParamVo.getEnableStatus();
            String executeStatus = logRuleParamVo.getExecuteStatus();
            String searchRuleName = logRuleParamVo.getSearchKey();
            // Without a start date, only rules created in the last 30 days are listed. The default
            // string has no fraction, which still matches the optional-fraction pattern below.
            String startDateStr = logRuleParamVo.getStartDate() != null ? logRuleParamVo.getStartDate() : getMinusDays(30);
            String endDateStr = logRuleParamVo.getEndDate();
            DateTimeFormatter originalFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSSSSS][.SSSSS][.SSSS][.SSS][.SS][.S]");
            LocalDateTime startDate = LocalDateTime.parse(startDateStr, originalFormat);
            LocalDateTime endDate = null;
            if (StringUtils.isNotEmpty(endDateStr)) {
                endDate = LocalDateTime.parse(endDateStr, originalFormat);
            }

            // The single status is wrapped in an array; after a write it was reset to empty, which
            // turns that filter off.
            List<LogRuleParamVo> logRuleParamVoList = LogRuleConfigDbHelper.getLogRuleParamVoByMultiParam(searchRuleName,
                    enableStatus, new String[]{executeStatus}, startDate, endDate, page, size);

            Map<String, Object> returnMap = new HashMap<>(2);
            returnMap.put("logRuleVoList",logRuleParamVoList);
            returnMap.put("appNames",getSortedNodeInfos());
            List<String> tenantIdsList = getAllTenantsByCurrentEnv();
            returnMap.put("tenantIds",tenantIdsList);
            //获取租户id后要在账号表中找到对应的账套id
            returnMap.put("accountIds",getAccountIdByTenant(tenantIdsList));

            response.setCode(0);
            response.setData(returnMap);
        } catch (Exception e) {
            // Any failure, including a rejected name or a bad date string, becomes code -1 with
            // this message and the current trace id. The reply is written in both cases.
            String errMsg = LangRes.get("LogRuleConfigHandler_2","The error msg is {0},traceId is {1}",e.getMessage(),RequestContext.get().getTraceId());
            log.error(errMsg, e);
            response.setCode(-1);
            response.setMsg(errMsg);
        }
        writeJson(JSONUtils.toString(response), httpExchange);
    }


    /**
     * Collects the id of each tenant in the current environment, in list order.
     */
    private List<String> getAllTenantsByCurrentEnv(){
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        List<String> tenantIds = new ArrayList<>(1);
        if (!tenantInfoList.isEmpty()) {
            for (TenantInfo tenantInfo : tenantInfoList) {
                tenantIds.add(tenantInfo.getId());
            }
        }
        return tenantIds;
    }

    /**
     * Maps each tenant id to its account ids. Tenants with no accounts are left out rather than
     * mapped to an empty list.
     */
    private Map<String, List<String>> getAccountIdByTenant(List<String> tenantIds) {

        return tenantIds.stream()
                .map(tenantId -> {
                    List<Account> accountList = AccountUtils.getAllAccounts(tenantId);
                    if (accountList == null || accountList.isEmpty()) {
                        return null;
                    }

                    List<String> accountIds = accountList.stream()
                            .map(Account::getAccountId)
                            .collect(Collectors.toList());

                    return new AbstractMap.SimpleEntry<>(tenantId, accountIds);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Returns the time the given number of days before now as "yyyy-MM-dd HH:mm:ss", a form that
     * handle0 can parse.
     */
    private String getMinusDays(int days) {
        //获取当前日期和时间
        LocalDateTime now = LocalDateTime.now();

        //减去指定天数
        LocalDateTime daysBefore = now.minusDays(days);

        //格式化时间
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return daysBefore.format(formatter);
    }

    /**
     * Gathers the distinct app names of all eye nodes into a HashSet, so the result has no defined
     * order.
     */
    private Set<String> getSortedNodeInfos() {
        List<EyeNodeInfo> list = EyeServerService.getAllEyeNodes();
        Set<String> appNames = new HashSet<>(1);
        for (EyeNodeInfo nodeInfo : list) {
            appNames.add(nodeInfo.getAppName());
        }
        return appNames;
    }

    /**
     * Types other than 1, 2 and 3 log nothing.
     */
    private void addOpLog(HttpExchange httpExchange, int requestType) {
        if (requestType == 1) {
            OPLOGGER.opLog(httpExchange, OpType.ADD, "Log rule config", "Add log rule");
        }
        if (requestType == 2) {
            OPLOGGER.opLog(httpExchange, OpType.EDIT, "Log rule config", "Modify log rule");
        }
        if (requestType == 3) {
            OPLOGGER.opLog(httpExchange, OpType.DELETE, "Log rule config", "Delete log rule");
        }
    }
}
