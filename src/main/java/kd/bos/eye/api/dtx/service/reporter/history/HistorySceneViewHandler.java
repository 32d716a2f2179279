/*
 * Produces per-scene history statistics for a reporter query. Every scene from SceneInfosDao is
 * first put into a map of SceneViewInfo entries, keyed by scene id and seeded with only id, code
 * and name. HistorySceneViewDao receives that map together with the ReporterSearchParam parsed
 * from the POST body, and returns the filled result. Scenes whose total is zero are dropped, and
 * the rest are sent largest total first under data.sceneViewInfos.
 */
package kd.bos.eye.api.dtx.service.reporter.history;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.eye.api.dtx.dao.reporter.SceneInfosDao;
import kd.bos.eye.api.dtx.dao.reporter.history.HistorySceneViewDao;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.SceneInfo;
import kd.bos.eye.api.dtx.entity.reporter.SceneViewInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class HistorySceneViewHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        Map<String, Object> sceneViewDataMap = new HashMap<>();
        HistorySceneViewDao historySceneViewDao = new HistorySceneViewDao();
        try {
            ReporterSearchParam reporterSearchParam = ExchangeVueUtils.parseJsonFromPost(exchange, ReporterSearchParam.class);
            // A fresh scene map is built for each request, so counts from one call never carry
            // into the next.
            Map<String, SceneViewInfo> sceneViewInfoMap = getAllSceneViewInfos();
            Map<String, SceneViewInfo> historySceneViewInfoMap = historySceneViewDao.getHistorySceneViewInfos(reporterSearchParam, sceneViewInfoMap);
            sceneViewDataMap.put("sceneViewInfos", translateAndSort(historySceneViewInfoMap));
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
     * If two SceneInfo entries share an id, the later one replaces the earlier in this map.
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
     * Keeps only scenes with a non-zero total and orders them by total, descending. For totals
     * A=3, B=0, C=7 the result is [C, A]. Ties keep the HashMap iteration order, which is not
     * defined.
     */
    private List<SceneViewInfo> translateAndSort(Map<String, SceneViewInfo> sceneViewInfoMap) {
        List<SceneViewInfo> sceneViewInfos = new ArrayList<>(sceneViewInfoMap.values());
        return sceneViewInfos.stream().filter(sceneViewInfo -> sceneViewInfo.getTotal() != 0).sorted(Comparator.comparingInt(SceneViewInfo::getTotal).reversed()).collect(Collectors.toList());
    }
}
