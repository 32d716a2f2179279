// Stand-in for the platform's kd.bos.dlock.DLock: a distributed lock on ZooKeeper (Curator InterProcessMutex under <root>/dlock).
package kd.bos.dlock;

import java.util.concurrent.TimeUnit;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.GovZKFactory;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;

public class DLock {

    private final InterProcessMutex mutex;

    private DLock(String path) {
        String url = GovZKFactory.getZKUrl();
        String key = path.startsWith("/") ? path : "/" + path;
        mutex = new InterProcessMutex(ZKFactory.getZKClient(url), ZKFactory.getZkRootPath(url) + "dlock" + key);
    }

    public static DLock create(String path) {
        return new DLock(path);
    }

    public boolean tryLock() {
        try {
            return mutex.acquire(0, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    /** releases the lock if this thread holds it */
    public void unlock() {
        if (mutex.isOwnedByCurrentThread()) {
            try {
                mutex.release();
            } catch (Exception e) {
                throw new KDException(BosErrorCode.bOS, e);
            }
        }
    }
}
