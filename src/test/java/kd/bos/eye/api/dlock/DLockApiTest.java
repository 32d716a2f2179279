/*
 * Holds a distributed lock in the test JVM and checks that the eye lists its key. It then
 * force-releases the lock through the eye and locks the same key again to prove the release freed
 * it.
 */
package kd.bos.eye.api.dlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dlock.DLock;
import kd.bos.eye.EyeTestBase;

/**
 * Distributed locks (kd.bos.dlock.DLock on ZooKeeper): a lock held is listed and can be released by force.
 */
public class DLockApiTest extends EyeTestBase {

    @Test
    void heldLockIsListedAndReleased() throws Exception {
        DLock lock = DLock.create("/test/bill/1001");
        assertTrue(lock.tryLock());
        String locks = get("/monitor/eye/dlock/list").getString("data");
        assertTrue(locks.contains("\"key\":\"/test/bill/1001\""), locks);

        JSONObject rsp = get("/monitor/eye/dlock/release?key=/test/bill/1001");
        // Exactly one lock is held on the key, so the release count must be 1.
        assertEquals(1, rsp.getJSONObject("data").getIntValue("released"), rsp.toJSONString());
        assertTrue(!get("/monitor/eye/dlock").getString("data").contains("/test/bill/1001"));
        DLock again = DLock.create("/test/bill/1001");
        assertTrue(again.tryLock());
        again.unlock();

        // With no key parameter the release call fails with code -1.
        assertEquals(-1, get("/monitor/eye/dlock/release").getIntValue("code"));
    }
}
