/*
 * Callback that returns config key/value pairs from the database for a given scene label.
 */
package kd.bos.eye.config.service;

import java.util.Map;

public interface DbExecuteService {

    /**
     * 查询数据库中数据
     */
    Map<String, String> queryData(String scene);
}
