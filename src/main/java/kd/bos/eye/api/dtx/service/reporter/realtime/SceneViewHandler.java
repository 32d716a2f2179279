/*
 * Builds the per-scene transaction summary. Each request first loads every known scene into a map
 * keyed by scene id, each with a fresh SceneViewInfo. That map and the parsed search parameters go
 * to SceneViewDao. The returned map is then reduced to scenes with a non-zero total and ordered by
 * total, largest first. The reply uses the same code/data/msg envelope as the other report
 * handlers, with code -1 and the exception message on any failure.
 */
package kd.bos.eye.api.dtx.service.reporter.realtime;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.eye.api.dtx.dao.reporter.SceneInfosDao;
import kd.bos.eye.api.dtx.dao.reporter.realtime.SceneViewDao;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.SceneInfo;
import kd.bos.eye.api.dtx.entity.reporter.SceneViewInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * 按照场景汇总
 */
public class SceneViewHandler extends AbstractHttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {

        Map<String, Object> response = new HashMap<>(4);

        Map<String, Object> sceneViewDataMap = new HashMap<>();

        SceneViewDao sceneViewDao = new SceneViewDao();

        try {

            ReporterSearchParam reporterSearchParam = ExchangeVueUtils.parseJsonFromPost(exchange, ReporterSearchParam.class);

            // The scene map is rebuilt on every request and handed to the DAO as the seed. The map
            // the DAO returns is what gets filtered and sorted.
            List<SceneViewInfo> sceneViewInfoList = translateAndSort(sceneViewDao.getSceneViewInfos(reporterSearchParam, getAllSceneViewInfos()));

            sceneViewDataMap.put("sceneViewInfos", sceneViewInfoList);

            response.put("code", 0);
            response.put("data", sceneViewDataMap);
            response.put("msg", "success");

        } catch (Exception e) {

            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Creates one SceneViewInfo per scene from its id, code and name, keyed by id. If two scenes
     * share an id, the later one replaces the earlier. An empty scene list yields an empty map,
     * and the report is then empty.
     */
    private Map<String, SceneViewInfo> getAllSceneViewInfos() {

        Map<String, SceneViewInfo> sceneViewInfoMap = new HashMap<>(16);

        SceneInfosDao sceneInfosDao = new SceneInfosDao();

        List<SceneInfo> sceneInfos = sceneInfosDao.getScenesInfos();

        for (SceneInfo sceneInfo : sceneInfos) {

            sceneViewInfoMap.put(sceneInfo.getId(), new SceneViewInfo(sceneInfo.getId(), sceneInfo.getCode(), sceneInfo.getName()));
        }

        return sceneViewInfoMap;
    }

    /**
     * 过滤掉总事务数为0的场景，并按总事务数降序排序
     *
     * @param sceneViewInfoMap 所有场景的事务信息
     * @return 事务信息列表
     */
    private List<SceneViewInfo> translateAndSort(Map<String, SceneViewInfo> sceneViewInfoMap) {

        List<SceneViewInfo> sceneViewInfos = new ArrayList<>(sceneViewInfoMap.values());

        // For example, totals A=5, B=0, C=12 give [C, A]: B is dropped and the rest sorted
        // descending. Scenes with equal totals keep the order in which the HashMap's values were
        // iterated, and that order is unspecified.
        return sceneViewInfos.stream().filter(sceneViewInfo -> sceneViewInfo.getTotal() != 0).sorted(Comparator.comparingInt(SceneViewInfo::getTotal).reversed()).collect(Collectors.toList());
    }
}
