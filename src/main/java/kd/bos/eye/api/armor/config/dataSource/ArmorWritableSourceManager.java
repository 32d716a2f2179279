/*
 * Keeps one armor data source per rule type and persists rules in t_monitor_armor_rule, scoped by
 * cluster name. getDataSource creates each source lazily and registers it with FlowRuleManager or
 * DegradeRuleManager; the source reads current rules back through query. write and writeBatch
 * apply adds, edits and deletes row by row. Each write saves the rule's prior JSON so rollBack can
 * restore it.
 */
package kd.bos.eye.api.armor.config.dataSource;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRuleManager;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;
import kd.bos.armor.transport.datasource.Converter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.armor.config.dataSource.db.DbDataSource;
import kd.bos.eye.api.armor.config.dataSource.zk.ZookeeperDataSource;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;

/**
 * 流控、降级规则的存储（监控库表 t_monitor_armor_rule）和各规则类型的数据源（eye.config.type 为 zookeeper 时用 ZooKeeper，否则用库 + 广播）
 */
public class ArmorWritableSourceManager {

    public static final String FLOW = "flow";
    public static final String DEGRADE = "degrade";

    /**
     * computeIfAbsent on this map ensures each type is created and registered with its armor
     * manager only once.
     */
    private static final Map<String, ArmorDataSource<?>> DATA_SOURCES = new ConcurrentHashMap<>();

    /**
     * 最近一次写之前的规则 JSON（新增时为空串），回滚用
     */
    private static final Map<String, String> BEFORE_WRITE = new ConcurrentHashMap<>();

    /**
     * 启动时建好两类规则的数据源，规则交给本节点的 armor
     */
    public static void init() {
        getDataSource(FLOW);
        getDataSource(DEGRADE);
    }

    public static ArmorDataSource<?> getDataSource(String ruleType) {
        // Any type other than flow or degrade makes create throw, so nothing is stored for it and
        // the map only ever holds those two keys.
        return DATA_SOURCES.computeIfAbsent(ruleType, ArmorWritableSourceManager::create);
    }

    private static ArmorDataSource<?> create(String ruleType) {
        if (FLOW.equals(ruleType)) {
            // A null source text converts to an empty rule list instead of failing.
            ArmorDataSource<List<FlowRule>> dataSource = newDataSource(ruleType,
                    s -> s == null ? new ArrayList<>() : JSON.parseArray(s, FlowRule.class));
            FlowRuleManager.register2Property(dataSource.getProperty());
            return dataSource;
        } else if (DEGRADE.equals(ruleType)) {
            ArmorDataSource<List<DegradeRule>> dataSource = newDataSource(ruleType,
                    s -> s == null ? new ArrayList<>() : JSON.parseArray(s, DegradeRule.class));
            DegradeRuleManager.register2Property(dataSource.getProperty());
            return dataSource;
        }
        throw new KDException(BosErrorCode.paramError, "unknown rule type " + ruleType);
    }

    private static <T> ArmorDataSource<T> newDataSource(String ruleType, Converter<String, T> parser) {
        // The last path segment is the rule type, which ArmorBroadcastService cuts out to find
        // this source again.
        String path = Instance.getClusterName() + "/runtime/monitor/armor/" + ruleType;
        // The property defaults to db, so ZooKeeper is used only when it is set to exactly
        // zookeeper.
        if ("zookeeper".equals(System.getProperty("eye.config.type", "db"))) {
            return new ZookeeperDataSource<>(null, path, parser, scene -> query(ruleType));
        }
        // The database variant receives each rule serialized as its own JSON string.
        return new DbDataSource<>(null, path, parser,
                scene -> query(ruleType).stream().map(JSON::toJSONString).collect(Collectors.toList()));
    }

    /**
     * 本集群某类规则
     */
    public static List<RuleVo> query(String ruleType) {
        DBRequest request = new DBRequest();
        // Ordered by update time, so the least recently changed rule comes first.
        request.setQueryRequest(new DBRequest.QueryRequest("select frule from t_monitor_armor_rule where fclustername = ? and ftype = ?"
                + " order by fupdatetime", Arrays.asList(Instance.getClusterName(), ruleType)));
        return MetadataFactory.getStatement().executeQuery(request).stream()
                .map(row -> JSON.parseObject(row.getString("frule"), RuleVo.class)).collect(Collectors.toList());
    }

    /**
     * 按 requestType 新增（0）、修改（2）、删除（3）一条规则，有行变化时为 true
     */
    public static boolean write(RuleVo ruleVo) {
        String id = ruleVo.getId();
        List<Result> before = select(id);
        // The before-image is recorded for every request type before the switch, and an empty
        // string means no row existed. The id must be non-null, since ConcurrentHashMap rejects
        // null keys.
        BEFORE_WRITE.put(id, before.isEmpty() ? "" : before.get(0).getString("frule"));
        DBRequest request = new DBRequest();
        switch (ruleVo.getRequestType()) {
            case 0:
                // For an add, returns true when a row was inserted; the caller sets the id
                // beforehand.
                return insert(ruleVo) > 0;
            case 2:
                request.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_armor_rule set fresource = ?, frule = ?,"
                        + " fupdatetime = ? where fid = ?", Arrays.asList(ruleVo.getResource(), JSON.toJSONString(ruleVo), LocalDateTime.now(), id)));
                return MetadataFactory.getStatement().executeUpdate(request) > 0;
            case 3:
                return delete(id) > 0;
            default:
                throw new KDException(BosErrorCode.paramError, "unsupported requestType " + ruleVo.getRequestType());
        }
    }

    public static boolean writeBatch(List<RuleVo> ruleVos) {
        boolean written = false;
        for (RuleVo ruleVo : ruleVos) {
            // The non-short-circuit |= makes every rule be written, even after an earlier one
            // already reported a change.
            written |= write(ruleVo);
        }
        return written;
    }

    /**
     * 撤销最近一次对该规则的写（ZooKeeper 写失败时）
     */
    public static void rollBack(String id) {
        // Removing the entry means a second rollBack for the same id does nothing.
        String before = BEFORE_WRITE.remove(id);
        if (before == null) {
            return;
        }
        // After an edit, the row is deleted and the old JSON reinserted. After an add, only the
        // delete runs. After a delete, this delete finds nothing and the old rule is reinserted.
        delete(id);
        if (!before.isEmpty()) {
            // The restored row gets a fresh update time and this instance's cluster name.
            insert(JSON.parseObject(before, RuleVo.class));
        }
    }

    private static List<Result> select(String id) {
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest("select frule from t_monitor_armor_rule where fid = ?", Arrays.asList(id)));
        return MetadataFactory.getStatement().executeQuery(request);
    }

    private static int insert(RuleVo ruleVo) {
        DBRequest request = new DBRequest();
        // The whole RuleVo, requestType included, is stored as JSON in frule, which is what query
        // parses back.
        request.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_armor_rule (fid, fclustername, ftype, fresource, frule,"
                + " fupdatetime) values (?, ?, ?, ?, ?, ?)", Arrays.asList(ruleVo.getId(), Instance.getClusterName(),
                ruleVo.getRuleType(), ruleVo.getResource(), JSON.toJSONString(ruleVo), LocalDateTime.now())));
        return MetadataFactory.getStatement().executeInsert(request);
    }

    private static int delete(String id) {
        DBRequest request = new DBRequest();
        request.setDeleteRequest(new DBRequest.DeleteRequest("delete from t_monitor_armor_rule where fid = ?", Arrays.asList(id)));
        return MetadataFactory.getStatement().executeDelete(request);
    }
}
