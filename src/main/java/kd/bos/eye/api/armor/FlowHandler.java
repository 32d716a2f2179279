/*
 * Edits and lists armor rules of the type given by getRuleType. The raw body is read as one RuleVo
 * or a JSON array of them. Query entries are dropped, new ones get generated ids, and the rest go
 * to that type's data source, singly or as a batch. Any change is operation-logged, and the reply
 * then carries the cluster's current rules of that type, or code -1 with the error message.
 */
package kd.bos.eye.api.armor;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.eye.api.armor.config.dataSource.ArmorDataSource;
import kd.bos.eye.api.armor.config.dataSource.ArmorWritableSourceManager;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * 流控规则：请求体为一条规则（RuleVo，requestType 0 新增、1 查询、2 修改、3 删除）或规则数组（批量），无请求体为查询；
 * 返回本集群该类全部规则。规则经数据源到达各节点的 armor
 */
public class FlowHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(FlowHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final int QUERY = 1;

    /**
     * Subclasses can override this to serve another rule type; the value sets each rule's ruleType
     * and selects both the data source and the query.
     */
    protected String getRuleType() {
        return ArmorWritableSourceManager.FLOW;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            // Wrapped in an ArrayList because the empty and singleton lists reject removeIf; an
            // empty body yields no rules, i.e. a plain query.
            List<RuleVo> rules = new ArrayList<>(body.isEmpty() ? Collections.emptyList()
                    : body.startsWith("[") ? JSON.parseArray(body, RuleVo.class) : Collections.singletonList(JSON.parseObject(body, RuleVo.class)));
            // Query entries change nothing, so a body holding only queries leaves the list empty
            // and nothing is written or logged.
            rules.removeIf(rule -> rule.getRequestType() == QUERY);
            for (RuleVo rule : rules) {
                rule.setRuleType(getRuleType());
                if (rule.getRequestType() == 0) {
                    // Adds (requestType 0, also the value when the field is absent) get a fresh
                    // id, so any client-sent id on a new rule is replaced.
                    rule.setId(String.valueOf(ID.genLongId()));
                }
            }
            ArmorDataSource<?> dataSource = ArmorWritableSourceManager.getDataSource(getRuleType());
            // A lone JSON object goes through updateRule, while an array, even with a single
            // element, goes through updateRuleLs.
            if (rules.size() == 1 && !body.startsWith("[")) {
                dataSource.updateRule(rules.get(0));
            } else if (!rules.isEmpty()) {
                dataSource.updateRuleLs(rules);
            }
            if (!rules.isEmpty()) {
                OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("FlowHandler_1", "armor规则配置"), getRuleType() + ": " + JSON.toJSONString(rules));
            }
            response.setData(ArmorWritableSourceManager.query(getRuleType()));
        } catch (Exception e) {
            log.error("armor rule error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
