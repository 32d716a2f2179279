/*
 * Checks that the datasource route answers with code 0 and a data array of the connection pools on
 * this JVM. The number of pools is not fixed, so only the array's presence is asserted.
 */
package kd.bos.eye.api.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;

/**
 * /goldeye/datasource: the connection pools registered on this JVM's MBeanServer.
 */
class DataSourceApiHandlerTest extends EyeTestBase {

    @Test
    void poolsOfThisNode() throws Exception {
        JSONObject rsp = get("/monitor/goldeye/datasource");
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        assertNotNull(rsp.getJSONArray("data"), rsp.toJSONString());
    }
}
