/*
 * Loads the unified-metrics dictionaries (functions, graphs, metrics, units, tags) from JSON
 * resources on the classpath and binds each one to a list of entities. Every getter rereads and
 * reparses its file on each call. Unit lookup is the exception: it builds a map keyed by unit name
 * from the unit dictionary once and keeps it in a static field for later calls.
 */
package kd.bos.eye.api.unifiedmetrics.helper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.unifiedmetrics.entity.FunctionDictionary;
import kd.bos.eye.api.unifiedmetrics.entity.GraphDictionary;
import kd.bos.eye.api.unifiedmetrics.entity.MetricDictionary;
import kd.bos.eye.api.unifiedmetrics.entity.MetricsTag;
import kd.bos.eye.api.unifiedmetrics.entity.UnitDictionary;
import kd.bos.eye.api.unifiedmetrics.entity.UnitEntity;
import kd.bos.util.JSONUtils;

public class DictionaryParseHelper {
    private static final String FUNCTION_TEMPLATE_PATH = "unifiedmetrics/FunctionDictionary.json";
    private static final String GRAPH_DICTIONARY_PATH = "unifiedmetrics/GraphDictionary.json";
    private static final String METRIC_DICTIONARY_PATH = "unifiedmetrics/MetricDictionary.json";
    private static final String UNIT_DICTIONARY_PATH = "unifiedmetrics/UnitDictionary.json";
    private static final String METRICS_TAG_PATH = "unifiedmetrics/MetricsTag.json";

    /**
     * Built lazily on the first getUnitEntity call, null until then and never rebuilt afterwards.
     */
    private static Map<String, UnitEntity> unitMap;

    /**
     * Flattens the units of every unit type into one map keyed by unit name, so a name listed
     * under two types resolves to the one read last; an unknown name returns null.
     */
    public static UnitEntity getUnitEntity(String unit) throws IOException {
        if (unitMap == null) {
            unitMap = new HashMap<>();
            List<UnitDictionary> units = getUnitDictionary();
            for (UnitDictionary dictionary : units) {
                List<UnitEntity> entityList = dictionary.getUnits();
                entityList.forEach(u -> {
                    UnitEntity entity = unitMap.put(u.getName(), u);
                });
            }
        }
        return unitMap.get(unit);
    }

    public static List<FunctionDictionary> getFunctionTemplate() throws IOException {
        // JSONUtils.cast binds the JSON text to a list of the given element type; the unchecked
        // cast relies on the resource holding an array.
        return (List<FunctionDictionary>) JSONUtils.cast(JsonFileParser.parseDictionaryFile(FUNCTION_TEMPLATE_PATH), List.class, FunctionDictionary.class);
    }

    public static List<GraphDictionary> getGraphDictionary() throws IOException {
        return (List<GraphDictionary>) JSONUtils.cast(JsonFileParser.parseDictionaryFile(GRAPH_DICTIONARY_PATH), List.class, GraphDictionary.class);
    }

    public static List<MetricDictionary> getMetricDictionary() throws IOException {
        return (List<MetricDictionary>) JSONUtils.cast(JsonFileParser.parseDictionaryFile(METRIC_DICTIONARY_PATH), List.class, MetricDictionary.class);
    }

    public static List<UnitDictionary> getUnitDictionary() throws IOException {
        return (List<UnitDictionary>) JSONUtils.cast(JsonFileParser.parseDictionaryFile(UNIT_DICTIONARY_PATH), List.class, UnitDictionary.class);
    }

    public static List<MetricsTag> getMetricsTag() throws IOException {
        return (List<MetricsTag>) JSONUtils.cast(JsonFileParser.parseDictionaryFile(METRICS_TAG_PATH), List.class, MetricsTag.class);
    }
}
